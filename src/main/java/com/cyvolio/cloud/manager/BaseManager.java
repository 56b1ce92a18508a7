/*
 * Shared base for managers that forward download-engine events to registered Handlers. The
 * constructor loads the engine singleton and its two handlers into static fields, so all instances
 * and subclasses share them and each new instance reassigns them. The register, unregister and
 * notify methods here touch observerHandlers only inside runnables posted to the observer handler,
 * which runs them one at a time in posting order. A registration posted before a notification is
 * therefore seen by it.
 */
package com.cyvolio.cloud.manager;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.cloud.manager.vod.TaskQueryListener;
import com.cyvolio.cloud.manager.vod.TaskStateListener;
import com.cyvolio.cloud.service.DownloadEngine;
import com.cyvolio.cloud.util.LogUtil;

import java.util.HashSet;

/**
 * 下载引擎Manager基类
 * 采用观察者模式维护所有需要接收下载引擎回调消息的Handler
 * 
 * 观察者通过registerObserver注册, 通过unregisterObserver注销
 */
@SuppressLint("NewApi")
public abstract class BaseManager {
	/**  下载引擎 */
	protected static DownloadEngine engine = null;
	/** 下载引擎回调Handler */
	protected static Handler uiHandler = null;
	/** 观察者维护线程的Handler */
	private static Handler observerManagerHandler = null;
	/** 保存观察者Handler的集合 */
	protected static HashSet<Handler> observerHandlers = new HashSet<Handler>();
	
	String tag = BaseManager.class.getSimpleName();	
	
	public BaseManager() {
		try {
			// If this lookup throws, the error is logged and the static handlers keep their
			// previous values, which are null before any successful construction. The posting
			// methods below need a non-null observer handler.
			engine = DownloadEngine.getInstance();
			uiHandler = engine.getCallbackHandler();
			observerManagerHandler = engine.getObserverHandler();
			LogUtil.logDebug(tag, "AbstractManager mObserverManagerHandler = "
					+ observerManagerHandler);
		} catch (Exception e) {
			LogUtil.logError(tag, "AbstractManager Exception = " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * 注册观察者方法
	 * 
	 * @param handler 要注册的观察者
	 */
	public void registerObserver(final Handler handler) {
		observerManagerHandler.post(new Runnable() {
			@Override
			public void run() {
				observerHandlers.add(handler);
			}
		});
	}
	
	/**
	 * 注销观察者方法
	 * 
	 * @param handler 要注销的观察者
	 */
	public void unregisterObserver(final Handler handler) {
		observerManagerHandler.post(new Runnable() {
			@Override
			public void run() {
				observerHandlers.remove(handler);
			}
		});
	}
	
	/**
	 * 通知所有观察者回调方法
	 * 该方法在观察者维护线程中执行
	 * 
	 * 特别注意：观察者的主消息处理方法，请不要有耗时操作
	 * 
	 * @param message
	 *            要发送给所有观察者的消息
	 */
	protected void notifyObservers(final Message message) {
		observerManagerHandler.post(new Runnable() {
			@Override
			public void run() {
				for (Handler handler : observerHandlers) {
					// Each observer gets its own copy because one Message can be queued only once.
					// The original is recycled after the loop, so callers must not touch it after
					// calling notifyObservers.
					Message observerMsg = Message.obtain(message);
					if (handler != null) {
						handler.sendMessage(observerMsg);
					}
				}
				message.recycle();
			}
		});
	}

	/**
	 * 向下载引擎设置任务状态监听
	 * 
	 * @param taskStateListener
	 *            任务状态监听
	 */
	protected void submitRequest(final TaskStateListener taskStateListener) {
		engine.setTaskListener(taskStateListener);
	}

	/**
	 * 向下载引擎设置任务查询监听
	 * 
	 * @param taskQueryListener
	 *            任务查询监听
	 */
	protected void submitRequest(final TaskQueryListener taskQueryListener) {
		engine.setTaskQueryListener(taskQueryListener);
	}
}
