/*
 * Records login callbacks from UserManager into an appended text file while this bound service is
 * alive. onCreate registers loginHandler with UserManager and opens the log, so each later
 * callback goes through handleMessage to writeLog. onDestroy clears the handler and then calls
 * stopLog, which writes a closing separator and closes the file. The binder exposes nothing beyond
 * the Binder base.
 */
package com.cyvolio.cloud.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.util.AppLogger;
import com.cyvolio.cloud.util.StorageUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class CloudPlayTestService extends Service {
	AppLogger logger=new AppLogger(CloudPlayTestService.class);
	private final Binder binder = new LocalBinder();
	private Writer logWriter;
	private File logFile;
	public class LocalBinder extends Binder {
			
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the service, so
	 * callbacks are handled there one at a time.
	 */
	private Handler loginHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			logger.log("handleMessage="+msg);
			switch (msg.what) {
			// login callback
			case 10000:
				// Username and user id are read from UserManager when the message is handled, not
				// carried in the message; arg1 and arg2 hold the event and error code.
				writeLog("LOGIN_CALL_BACK event="+msg.arg1+",errorCode="+msg.arg2+",username="+UserManager.getInstance().getSavedAccount()+",userid="+UserManager.getInstance().getUserId());
				break;
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		logger.log("onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		logger.log("onCreate");
		UserManager.getInstance().setHandler(loginHandler);
		startLog(StorageUtil.getStoragePath()+"CLOUDPLAY/LOG/");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		logger.log("onStart");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		logger.log("onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		logger.log("onDestroy");
		// Clearing the handler stops UserManager from delivering further callbacks to this
		// destroyed service.
		UserManager.getInstance().setHandler(null);
		stopLog();
	}
	
	public void startLog(String storeFolder){
		logFile = new File (storeFolder , "测试日志问题.txt" );
		try {
			// Append mode keeps earlier sessions in the same file, and writeLog flushes every line
			// so the buffer never holds unwritten entries.
			logWriter = new BufferedWriter (new FileWriter(logFile , true), 8192);
			logWriter.append("------------------------------------------我是分割线，开始--------------------------------------------------------\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeLog(String logStr){
		// the writer is missing when the log file could not be opened
		if (logWriter == null) {
			return;
		}
		try {
			logWriter.append(logStr+"\n");
			logWriter.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void stopLog(){
		if (logWriter == null) {
			return;
		}
		try {
			logWriter.append("------------------------------------------我是分割线，结束--------------------------------------------------------\n");
			logWriter.flush();
			logWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
