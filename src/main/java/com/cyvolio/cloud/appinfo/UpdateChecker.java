/*
 * Checks a server for a newer build, offers it in a dialog, downloads the APK into the cache
 * directory and hands it to the system installer. checkUpdate runs requestUpdateInfo on a worker
 * thread, which stores the reply in fields and posts message 0 to a main-looper Handler that shows
 * the update dialog or a toast. Choosing to upgrade starts downloadApk on another thread, while a
 * Timer posts message 1000 each second with a percentage worked out from mCurrent and mTotal. The
 * downloaded file goes to the installer only when its package name and signer set match the
 * installed app; otherwise it is deleted and a failure message is posted.
 */
package com.cyvolio.cloud.appinfo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.tvcloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UpdateChecker {
	ClassLogger logger = new ClassLogger(UpdateChecker.class);
	private Context mContext = null;
	
	private String mCurrentVersion   = null;
	/**
	 * These fields are written by requestUpdateInfo on the worker thread before message 0 is
	 * posted, and are read by the handler and the dialog on the main thread.
	 */
	private String mLatestVersion    = null;
	private int    mUpdateType;
	private String mLatestUrl        = null;
	private String mIntroduction     = null;
	private Handler mHandler = null;
	private ProgressBarDialog mProgressDialog = null;
	/**
	 * Controls the loading dialog, the result toasts, and whether a non-forced update dialog is
	 * shown; it starts false.
	 */
	private boolean mInitiativeRefresh = false;
	/**
	 * Bytes written so far by the download loop; together with mTotal it gives the progress
	 * percentage.
	 */
	private int mCurrent = 0;
	private Timer mTimer;
	private File apkFile;
	/**
	 * Content length of the download response, which is -1 when the response gives no length.
	 */
	private long mTotal = 0;
	private ProgressBarDialog mLoadingProgress; 
	public UpdateChecker(Context context) {
		mContext = context;
		mLoadingProgress = new ProgressBarDialog(context);
		// Bound to the context's main looper so the worker and Timer threads can update dialogs
		// and toasts through it.
		mHandler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // For what 0, arg1 holds the outcome: 0 means a result was received, 1 means
                // failure, and 2 means an I/O error during the download. What 1000 carries a
                // progress percentage in its data bundle.
                switch(msg.what){
                case 0:
                	switch(msg.arg1){
                	case 0:
	  					mCurrentVersion = DeviceInfo.getVersionName(mContext);
	  					LogUtil.logDebug("updateinfo","value = "+mUpdateType+" mThisVersion  = "+ mCurrentVersion + "mLatestVersion ="+ mLatestVersion + " mLatestUrl = " + mLatestUrl);
	  					// A positive update type means the server offers a newer build;
	  					// showUpdateDialog then decides by type whether the dialog actually
	  					// appears.
	  					if (mUpdateType > 0) {
					   		Settings.updateOffered = true;
	   						showUpdateDialog(mUpdateType);
	   			   		}else {
	   			   			if(mInitiativeRefresh){
	   			   				String message = "";
	   			   				// With an empty version name the bracketed suffix is left out; for
	   			   				// example, version 2.1 appends "(云播2.1)".
	   			   				if(mCurrentVersion == null || "".equals(mCurrentVersion)){
	   			   				}else{
	   			   					message = "(云播"+ mCurrentVersion+")";
	   			   				}
	   			   				showToast("您已经安装了最新版本"+message);
	   			   			}
	   			   		}
	   					break;                	
                	case 1:
                		if(mInitiativeRefresh){
                			showToast("获取更新信息失败");
                		}
                		break;
                	case 2:
                		if(mInitiativeRefresh){
                			showToast("sd卡没有加载！");
                		}
                		break;
                	}
                	// falls through: the progress text is refreshed as well
                case 1000://更新进度条
                	// Null until downloadApk runs, so progress messages that arrive before a
                	// download change nothing.
                	if(mProgressDialog != null){
	                	Bundle bundle = msg.getData();
	                    int progress = bundle.getInt("progress");
	                    logger.logDebug("progress="+progress);
	                    mProgressDialog.setMessage("正在升级中 ("+ progress +"%)");
                	}
                	break;
                }
            }
        };
        
	}
	
	
	/**
	 * Closes the loading dialog shown by checkUpdate before any toast; a null or empty message
	 * only closes it, which showUpdateDialog relies on.
	 */
	private void showToast(String message){
		if(mLoadingProgress != null){
			ToastUtil.dismissDialog(mLoadingProgress);
		}
		if(!TextUtils.isEmpty(message)){
			ToastUtil.showToast(mContext, message, Toast.LENGTH_SHORT);
		}
	}
	
	
  	
  	/**
  	 * Returns at once because the request runs on a new thread; any exception it throws, including
  	 * timeouts and JSON errors, becomes a failure message with arg1 1.
  	 */
  	public void checkUpdate(){
  		if(mInitiativeRefresh){
	  		ToastUtil.showLoading(mLoadingProgress,"正在获取更新信息,请稍后...");
  		}
  		Thread thread = new Thread() {
  			@Override
			public void run() {
  				try {
  					requestUpdateInfo();
				} catch (Exception e) {
  					e.printStackTrace();
					mHandler.obtainMessage(0,1,0).sendToTarget();
				}  
			}
		};
		thread.start();
  	}
  	
  	/**
  	 * 更新提示对话框
  	 */
  	private void showUpdateDialog(final int type) {
  		showToast(null);
  		
  		StringBuffer stringBuffer = new StringBuffer();
  		stringBuffer.append("当前版本:").append(DeviceInfo.getVersionName(mContext));
  		stringBuffer.append(", 发现新版本:").append(mLatestVersion);
  		// Type 3 is handled as a forced update and gets a must-upgrade line instead of the
  		// question.
  		if(type == 3){
  			stringBuffer.append("\n您必须升级到新版后才能正常使用！\n");
  		}else{
  			stringBuffer.append(", 是否更新?");
  		}
  		stringBuffer.append("\n更新内容：").append(mIntroduction);
  		
  		final Dialog dialog = new Dialog(mContext,R.style.alertdialog);
  		View view = LayoutInflater.from(mContext).inflate(R.layout.more_update_info, null);
		TextView messageView = (TextView)view.findViewById(R.id.upinfo);
		messageView.setText(stringBuffer.toString());
		TextView cancel = (TextView)view.findViewById(R.id.redbtn);
		TextView mind = (TextView)view.findViewById(R.id.orangebtn);
		TextView ensure = (TextView)view.findViewById(R.id.greenbtn);
		cancel.setText("不再提醒");
		mind.setText("稍后提醒");
		ensure.setText("立刻升级");
		// A forced update hides the "don't remind" button; the later button ends the process and
		// the upgrade button stays available.
		if(type == 3){
			cancel.setVisibility(View.INVISIBLE);
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(type == 3){
					// For a forced update, declining ends the app: the application instance is
					// cleared and the process is killed.
					XlShareApplication.instance.clearInstance();
					android.os.Process.killProcess(android.os.Process.myPid());
				}else{
					dialog.dismiss();
					// Persisted flag that suppresses later type-2 dialogs; the show condition
					// never reads it for type 3 or when mInitiativeRefresh is set.
					PrefsHelper.from(mContext).putBoolean("update_app_checkbox", true);
				}
			}
		});
		mind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(type == 3){
					XlShareApplication.instance.clearInstance();
					android.os.Process.killProcess(android.os.Process.myPid());
				}else{
					dialog.dismiss();
				}
			}
		});
		ensure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				downloadApk(mLatestUrl);
			}
		});
		dialog.setContentView(view);
  		
  		// The dialog is shown only while the activity is alive, and only when one of three things
  		// holds: type 2 without the don't-remind flag, a check with mInitiativeRefresh set, or
  		// type 3. For example, type 1 on an automatic check builds the dialog but never shows it.
  		// The cast requires mContext to be an Activity.
  		if(!((Activity)mContext).isFinishing() && ((type == 2 && !PrefsHelper.from(mContext).getBoolean("update_app_checkbox", false)) || mInitiativeRefresh || type == 3)){
  			dialog.show();
  			LogUtil.logDebug("update","you need a update");
  		}

  		// Back and Search are consumed so the dialog can only be closed through its buttons.
  		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if(KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode){
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Shows a progress dialog that Back and Search cannot close, then downloads on a new thread
	 * from the update_url stored by the last check.
	 */
	private void downloadApk(final String fileDnsUrl) {
		mProgressDialog = new ProgressBarDialog(mContext);
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if(KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_SEARCH == keyCode){
					return true;
				}
				return false;
			}
		});
		ToastUtil.showProgress(mProgressDialog, "正在下载升级文件，请稍后...");
		Thread thread = new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(fileDnsUrl);
				try {
					HttpResponse rsp = client.execute(get);
					HttpEntity ent = rsp.getEntity();
					// Read before the timer starts so the first progress tick already has a
					// divisor.
					mTotal = ent.getContentLength();
					startTimer();
					FileOutputStream fileWriter = null;
					InputStream instream = ent.getContent();  
					if (instream != null) {   
						// Uses a fixed name in the cache directory, so each download overwrites
						// the previous file; installApk rebuilds the same path if apkFile is null.
						apkFile = new File(mContext.getCacheDir().getAbsolutePath(),"TVCloudPlayer.apk");
						fileWriter = new FileOutputStream(apkFile);
						byte[] buffer = new byte[1024];
						int len = -1;
						while((len = instream.read(buffer)) != -1){
							fileWriter.write(buffer, 0, len);
							// Written by the download thread and read by the Timer thread.
							mCurrent += len;
						}
					}
					fileWriter.flush();
					if (fileWriter != null) {  
						fileWriter.close();
					}  
					// Only an archive with this app's package name and the same signers is kept;
					// anything else is deleted and reported with arg1 1.
					if (isSignedLikeInstalledApp(apkFile)) {
						// Makes the file in the private cache directory readable by other users so
						// the installer process can open it.
						Runtime.getRuntime().exec("chmod 644 " + apkFile.getAbsolutePath());
						onDownloadFinished();
					} else {
						apkFile.delete();
						stopTimer();
						if(mProgressDialog != null && mProgressDialog.isShowing()){
							mProgressDialog.dismiss();
						}
						mHandler.obtainMessage(0,1,0).sendToTarget();
					}

				} catch (IOException e) {
					// An I/O error is reported with arg1 2, which the handler shows as the
					// storage-not-mounted toast.
					e.printStackTrace();
					if(mProgressDialog != null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
					mHandler.obtainMessage(0,2,0).sendToTarget();
				}catch(Exception e){
					e.printStackTrace();
					if(mProgressDialog != null && mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
					mHandler.obtainMessage(0,1,0).sendToTarget();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Compares signer sets as HashSets, so order is ignored but both sides must hold exactly the
	 * same certificates. A null file, an unparsable archive, an empty signature list or a
	 * different package name all give false.
	 */
	private boolean isSignedLikeInstalledApp(File file) {
		if (file == null) {
			return false;
		}
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void onDownloadFinished(){
		LogUtil.logDebug("updatefinish","finish");
		// Posted to the main looper because dismissing the dialog and starting the installer
		// activity must happen on the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressDialog.dismiss();
				installApk();
				stopTimer();
			}
		});
	}
	
	
	private void installApk(){
		// Resets the flag that the handler set when the update dialog was offered.
		Settings.updateOffered = false;
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	if(apkFile == null){
    		apkFile = new File(mContext.getCacheDir().getAbsolutePath(),"TVCloudPlayer.apk");
    	}
    	// ACTION_VIEW with the APK MIME type opens the system package installer for this file URI.
    	intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
    	LogUtil.logDebug("fileurl",apkFile.getAbsolutePath());
        mContext.startActivity(intent);
	}
	
	private class ProgressTask extends TimerTask{
		@Override
		public void run() {
			Message msg = mHandler.obtainMessage(1000);
			Bundle b = new Bundle();
			// Float division avoids integer truncation to 0; for example, 512000 of 2048000 bytes
			// gives 0.25 * 100 = 25.
			int progress = (int)(((float)mCurrent / mTotal) * 100);
			b.putInt("progress",progress);
			msg.setData(b);
			mHandler.sendMessage(msg);
		}
	}
	
	private void startTimer(){
		ToastUtil.log("Update", "startTimer");
		// The guard keeps a single timer across repeated calls; it ticks at once and then every
		// 1000 ms until stopTimer runs.
		if(mTimer == null){
			mTimer = new Timer();
			mTimer.schedule(new ProgressTask(), 0, 1000);
		}
	}
	
	private void stopTimer(){
		if(mTimer != null){
			// Nulling the field lets the next download create a fresh Timer, since a cancelled
			// Timer cannot be scheduled again.
			mTimer.cancel();
			mTimer = null;
		}
	}

	
	/**
	 * 请求服务器获取更新信息
	 * 
	 * @throws Exception
	 */
	private void requestUpdateInfo() throws Exception {
		StringBuilder builder = new StringBuilder("http://updates.example/update");
		// The query carries the installed version name and the product id.
		builder.append("?version=").append(DeviceInfo.getVersionName(mContext)).append("&product_id=").append(Settings.productId);
		final String urlString = builder.toString();
		HttpGet get = new HttpGet(urlString);
		HttpParams httpParams = new BasicHttpParams();
		// Connect and read timeouts are both 5 seconds; a timeout throws out of this method and
		// becomes a failure message in checkUpdate.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000); //超时
		HttpConnectionParams.setSoTimeout(httpParams, 5000);         //响应超时
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		HttpResponse response = client.execute(get);
		int responseCode = response.getStatusLine().getStatusCode();
		logger.logDebug("response_code="+responseCode);
		if(responseCode == HttpStatus.SC_OK){
			String entity = EntityUtils.toString(response.getEntity());
			JSONObject root = new JSONObject(entity);
			int rtnCode = root.getInt("rtn_code");
			// A non-200 status or an rtn_code other than 0 leaves the fields untouched, yet the
			// result below is still posted with arg1 0. On a first check mUpdateType then stays 0
			// and the build counts as up to date.
			if(rtnCode == 0){    
				mLatestVersion = root.getString("latest_version");
				mUpdateType = root.getInt("update_type");
				// A missing key makes getString or getInt throw, which skips the message below and
				// ends up as arg1 1.
				mLatestUrl = root.getString("update_url");
				mIntroduction = root.getString("introduction");
			}
		}
		mHandler.obtainMessage(0,0,0).sendToTarget();
	}
}
