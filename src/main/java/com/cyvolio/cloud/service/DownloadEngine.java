/*
 * Singleton bridge between native download libraries and Java code. Loading the class loads the
 * libraries and initialises the native side, and the first getInstance starts two handler threads.
 * Native code calls the jniCall_ methods. Task state changes are posted to the callback thread for
 * the registered listener, stored tasks are prepended to taskList, and switchThread sends message
 * 0x64, whose handler calls sendMessageHandler back into native code on that thread. It also
 * builds and caches a peer id from device identifiers.
 */
package com.cyvolio.cloud.service;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.manager.data.TaskStateEvent;
import com.cyvolio.cloud.manager.vod.TaskQueryListener;
import com.cyvolio.cloud.manager.vod.TaskStateListener;
import com.cyvolio.cloud.model.MemberInfo;
import com.cyvolio.cloud.model.TaskInfo;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;

import java.util.ArrayList;

public class DownloadEngine {
	ClassLogger logger = new ClassLogger(DownloadEngine.class);
	/**
	 * Created lazily by getInstance; building it starts both handler threads.
	 */
	private static DownloadEngine instance = null;

	private Context appContext = null;
	private HandlerThread handlerThread;
	/**
	 * Static, so every caller shares the handlers that initHandlers assigns.
	 */
	private static Handler callbackHandler;
	private static Handler observerHandler;
	private HandlerThread observerThread;
	/**
	 * Set true at the end of the constructor, so other classes can tell the engine exists without
	 * calling getInstance and creating it.
	 */
	public static boolean engineReady = false;
	private MemberInfo memberInfo = new MemberInfo();

	/**
	 * Filled newest-first by jniCall_addLocalTaskToList; getTaskList returns this same list rather
	 * than a copy.
	 */
	private ArrayList<TaskInfo> taskList = new ArrayList<TaskInfo>();
	private TaskStateListener taskListener;
	private TaskQueryListener taskQueryListener;
	private String fileName;

    private String baseDir = ToastUtil.getBaseDir();

    private String downloadDir = baseDir + "CLOUDPLAY/DOWNLOAD/";
	private long mTaskId = 0;
	public TaskInfo mSystemPlayTaskInfo = new TaskInfo();

	static {
		// The libraries load in this order, and then initJniFields runs once at class
		// initialisation; if any library fails to load, the class cannot be used at all.
		System.loadLibrary("xlcommon");
		System.loadLibrary("xlxml");
		System.loadLibrary("download_engine");
		
		System.loadLibrary("xunlei_cloud_android");
		initJniFields();
	}

	public static native String getServerCookie();

	public static native String getCheckKey(long fileSize, String sUrl, String sPeerid, int nBlocksize, int nBlockCount);

	public static native String getAccountKey();

	public native int getAllLocalTasks();

	public native String getUrlHashByUrl(String taskUrl, int nBlocksize);

	public native int getTaskInfoByTaskId(int taskId);

	public native int pauseTask(int taskId);

	public native int setNetType(int netType);

	private static native int initJniFields();

	private static native void sendMessageHandler(int callbackId, int param);

	private final int queueCapacity = 100;
	/**
	 * Both this string "null" and a real null mean the peer id has not been computed yet.
	 */
	private static String cachedPeerId = "null";

	private final String cacheDirPattern = "/data/data/{0}/Thunder/";

	/**
	 * Each HandlerThread is started before initHandlers, because a Handler needs the looper that a
	 * started thread provides.
	 */
	private DownloadEngine() {
		appContext = XlShareApplication.instance;
		handlerThread = new HandlerThread("DownloadEngine_HandlerThread");
		handlerThread.start();
		observerThread = null;
		observerThread = new HandlerThread("ObserverManager_HandlerThread");
		observerThread.start();
		initHandlers();
		engineReady = true;
	}

	/**
	 * Computed once, then served from cachedPeerId. For example, an Android id "abc" with a MAC
	 * string whose hashCode is -123 gives "abc-123".
	 */
	public String getPeerId() {

		if (cachedPeerId == null || cachedPeerId.equals("null")) {
			try {
				// Android ID, falling back to the hardware serial number
				String serialnum = android.provider.Settings.Secure.getString(appContext.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

				LogUtil.logDebug("tongji", "getPeeidImpl szAndroidID:" + serialnum);
				if (null == serialnum) {
					serialnum = android.os.Build.SERIAL;
					LogUtil.logDebug("tongji", "getPeeidImpl seralnum:" + serialnum);
				}

				// 无线MAC地址
				WifiManager wifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wInfo = wifi.getConnectionInfo();
				String szMacAddress = wInfo.getMacAddress();

				if (null != szMacAddress) {
					int hscode = szMacAddress.hashCode();
					serialnum = serialnum + String.valueOf(hscode);
				}

				LogUtil.logDebug("tongji", "getPeeidImpl szMacAddress:" + szMacAddress + ",szAndroidID:" + serialnum);
				cachedPeerId = serialnum;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached only when the Android id, the serial and the MAC are all null; if an
			// exception was thrown instead, the value stays "null" and the next call retries.
			if (cachedPeerId == null) {
				cachedPeerId = "000000000000000";
			}
		}

		return cachedPeerId;

	}

	private void initHandlers() {
		// Runs on DownloadEngine_HandlerThread. Message 0x64 carries the callBack and userData
		// keys written by jniCall_switchThread, and other codes are ignored.
		callbackHandler = new Handler(handlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0x64:
					Bundle data = msg.getData();
					int callbackId = data.getInt("callBack");
					sendMessageHandler(callbackId, data.getInt("userData"));
					break;
				default:
				}
			}
		};
		// It has no handleMessage, so it only runs Runnables posted to the observer thread.
		observerHandler = new Handler(observerThread.getLooper());
	}

	public Handler getCallbackHandler() {
		return callbackHandler;
	}

	public Handler getObserverHandler() {
		return observerHandler;
	}

	public static DownloadEngine getInstance() {
		if (null == instance) {
			instance = new DownloadEngine();
		}
		return instance;
	}

	public void setTaskListener(TaskStateListener taskListener) {
		this.taskListener = taskListener;
	}

	public void setTaskQueryListener(TaskQueryListener listener) {
		taskQueryListener = listener;
	}

	public int networkChangedNotify(int netType, int availble) {
		return 0;
	}

	/**
	 * The listener is read when native code calls in; with none set, the event is dropped.
	 * Otherwise the event is built and delivered on the callback thread, and 0 is returned in both
	 * cases.
	 */
	public int jniCall_taskStateChanged(final int taskId, final int state, final int errorCode, final String msg,
			final String url) {
		if (null != taskListener) {
			callbackHandler.post(new Runnable() {
				@Override
				public void run() {
					TaskStateEvent.TaskStateInfo taskStateInfo = new TaskStateEvent.TaskStateInfo(taskId, state, errorCode, msg, url);
					taskListener.onResult(taskStateInfo);
				}
			});
		}

		return 0;
	}

	/**
	 * setTaskQueryListener must have been called before native code invokes this.
	 */
	public void jniCall_queryShubByUrlCallBack(int taskid, String url, String hash, String gcid, long filesize) {
		taskQueryListener.onUrlCallBack(taskid, url, hash, gcid, filesize);
	}

	public ArrayList<TaskInfo> getTaskList() {
		return taskList;
	}

	/**
	 * Each call inserts at index 0, so calls for tasks 1, 2 and 3 leave the list as [3, 2, 1]; a
	 * repeated id adds another entry. mIsOperating always starts false.
	 */
	public int jniCall_addLocalTaskToList(int id, int state, String fileName, String fileDir, String url,
			long downlaodSize, long totalSize, String cid, String cookie, boolean isLXUrl, boolean isAccelerated,
			int task_type, String gcid, String o_gcid, int from, int taskfinishTime) {
		TaskInfo taskInfo = new TaskInfo();
		taskInfo.mTaskId = id;
		taskInfo.mfilePath = fileDir;
		taskInfo.mFileName = fileName;
		taskInfo.downloadedSize = downlaodSize;
		taskInfo.fileSize = totalSize;
		taskInfo.mTaskState = state;
		taskInfo.mUrl = url;
		taskInfo.cid = cid;
		taskInfo.gcid = gcid;
		taskInfo.cookie = cookie;
		taskInfo.isFromLX = isLXUrl;
		taskInfo.isAccelerated = isAccelerated;
		taskInfo.task_type = task_type;
		taskInfo.mIsOperating = false;
		taskInfo.o_gcid = o_gcid;
		taskInfo.from = from;
		taskInfo.taskFinishTime = taskfinishTime;

		taskList.add(0, taskInfo);
		return 0;
	}

	/**
	 * Moves a native callback onto the handler thread: the ids travel in a 0x64 message, and
	 * handleMessage passes them to sendMessageHandler there. If the handlers are not yet built,
	 * the call is dropped.
	 */
	public void jniCall_switchThread(int callbackId, int userData) {
		if (callbackHandler != null) {
			Message msg = callbackHandler.obtainMessage(0x64);
			Bundle data = new Bundle();

			data.putInt("callBack", callbackId);
			data.putInt("userData", userData);

			msg.setData(data);
			msg.sendToTarget();
		}

	}
}
