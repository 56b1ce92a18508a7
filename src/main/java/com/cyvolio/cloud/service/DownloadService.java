/*
 * Bound service that makes itself a foreground service when created. It uses reflection to choose
 * startForeground and stopForeground, or the older setForeground when those are absent. When it is
 * started, it registers a connectivity receiver. The receiver updates the static netAvailable
 * flag, passes the current network type to DownloadEngine once the engine exists, and asks
 * DownloadManager to handle a lost connection. onDestroy unregisters the receiver and leaves the
 * foreground state, and LocalBinder hands this instance to clients in the same process.
 */
package com.cyvolio.cloud.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.cyvolio.cloud.manager.DownloadManager;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DownloadService extends Service {
	ClassLogger logger = new ClassLogger(DownloadService.class);
	/**
	 * Resolved once in onCreate; null means the method is not available on this platform.
	 */
	private Method setForegroundMethod;
	private Method startForegroundMethod;
	private Method stopForegroundMethod;
	private final static Class<?>[] setForegroundSignature = new Class[] { boolean.class };
	private final static Class<?>[] startForegroundSignature = new Class[] { int.class, Notification.class };
	private final static Class<?>[] stopForegroundSignature = new Class[] { boolean.class };
	private final Binder binder = new LocalBinder();
	private boolean engineRunning = false;
	private int foregroundId = 111;
	/**
	 * Reused on each foreground call instead of allocating new argument arrays.
	 */
	private Object[] setForegroundArgs = new Object[1];
	private Object[] startForegroundArgs = new Object[2];
	private Object[] stopForegroundArgs = new Object[1];

	/**
	 * Static, so these survive service restarts within the process; netFailureCount counts
	 * consecutive broadcasts that were not connected.
	 */
	private static boolean netConnected = false;
	private static int netFailureCount = 0;

	private IntentFilter connectivityFilter;

	/**
	 * Starts true and changes only when a connectivity broadcast arrives.
	 */
	public static boolean netAvailable = true;

	public class LocalBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		resolveForegroundMethods();

		// Uses id 111 with an empty Notification, which is enough to enter the foreground state.
		startForegroundCompat(foregroundId, new Notification());
	}

	/**
	 * Failures inside or access to the invoked method are swallowed and reported only as false,
	 * and callers just skip their debug log.
	 */
	private boolean invokeForegroundMethod(Method method, Object[] args) {
		try {
			method.invoke(this, args);
			return true;
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		}
		return false;
	}

	/**
	 * Both newer methods must be found; if either is missing, both are cleared and setForeground
	 * is looked up instead. getMethod also finds public methods inherited from Service.
	 */
	private void resolveForegroundMethods() {
		try {
			startForegroundMethod = getClass().getMethod("startForeground", startForegroundSignature);
			stopForegroundMethod = getClass().getMethod("stopForeground", stopForegroundSignature);
			return;
		} catch (NoSuchMethodException e) {
			// Running on an older platform.
			startForegroundMethod = null;
			stopForegroundMethod = null;
		}
		try {
			setForegroundMethod = getClass().getMethod("setForeground", setForegroundSignature);
		} catch (NoSuchMethodException e) {
			setForegroundMethod = null;
		}
	}

	private void startForegroundCompat(int id, Notification notification) {
		// If we have the new startForeground API, then use it.
		if (startForegroundMethod != null) {
			startForegroundArgs[0] = Integer.valueOf(id);
			startForegroundArgs[1] = notification;
			if (invokeForegroundMethod(startForegroundMethod, startForegroundArgs)) {
				logger.logDebug("startForegroundCompat<startForeground>");
			}
			return;
		} else {
			setForegroundArgs[0] = Boolean.TRUE;
			if (invokeForegroundMethod(setForegroundMethod, setForegroundArgs)) {
				logger.logDebug("startForegroundCompat<setForeground:true>");
			}
		}

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Registering here rather than in onCreate means the receiver only runs once the service
		// is started, not when it is merely bound.
		connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, connectivityFilter);
	}

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				// Set on every connectivity broadcast, before any state is checked.
				ToastUtil.networkChanged = true;

				// If it is false, that means network is connected.
				Boolean net_not_avilible = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				// A missing extra defaults to false, which leaves netAvailable true.
				netAvailable = !net_not_avilible;
				logger.logDebug("net_avilible=" + netAvailable);
				NetworkInfo info = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
				logger.logDebug(info.toString() + " {isConnected = " + info.isConnected() + "}");

				// 将网络状态通知jni
				if (DownloadEngine.engineReady) {
					int net_type = ToastUtil.getNetType(context);
					int set_ret = DownloadEngine.getInstance().setNetType(net_type);
					logger.logDebug("netType=" + net_type + " and set ret = " + set_ret);
					logger.logDebug("net detail state:" + info.getDetailedState());
					// For example, CONNECTED resets the count to 0; the next disconnected
					// broadcast makes it 1 and calls handleNetworkLost, and a second one makes it
					// 2 and is skipped.
					if (info.getDetailedState() == DetailedState.CONNECTED) {
						netConnected = true;
						netFailureCount = 0;
					} else {
						netConnected = false;
						netFailureCount++;
					}
					if (!netConnected && netFailureCount < 2) {
						logger.logDebug("isMobileNet is:" + ToastUtil.isMobileNet(context));
						DownloadManager.getInstance().handleNetworkLost();
						return;
					}
				}
			}
		}
	};

	private void stopForegroundCompat(int id) {
		// If we have the new stopForeground API, then use it.
		if (stopForegroundMethod != null) {
			// Passing true also removes the foreground notification.
			stopForegroundArgs[0] = Boolean.TRUE;
			if (invokeForegroundMethod(stopForegroundMethod, stopForegroundArgs)) {
				logger.logDebug("stopForegroundCompat<stopForeground>");
			}
			return;
		} else {
			setForegroundArgs[0] = Boolean.FALSE;
			if (invokeForegroundMethod(setForegroundMethod, setForegroundArgs)) {
				logger.logDebug("stopForegroundCompat<setForeground:false>");
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// This throws IllegalArgumentException if onStart never ran, for example when the
			// service was only bound, so the exception is caught.
			unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		stopForegroundCompat(foregroundId);
	}

	/**
	 * Only clears engineRunning, under this service's lock, so that concurrent callers see a
	 * consistent flag.
	 */
	public void stopEngine(Handler stopHandler, int msgId) {
		logger.logDebug("stopDownloadEngine");
		synchronized (this) {
			if (engineRunning) {
				logger.logDebug("stopDownloadEngine: stopEngine");
				engineRunning = false;
			}
		}
		logger.logDebug("end of stopDownloadEngine");
	}
}
