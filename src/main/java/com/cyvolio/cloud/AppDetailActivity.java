/*
 * Shows one app passed in as an AppObject extra, downloads its APK to external storage and hands
 * the file to the system package installer. onCreate registers a connectivity receiver and calls
 * init, which fills the labels, parses the size text into mAppSize and switches straight to the
 * install button when a large enough file already exists. A download click opens a non-cancelable
 * progress dialog and starts a FinalHttp download. Its callbacks post DOWNLOAD_ING and DOWNLOAD_OK
 * messages to handler, which updates the dialog on the thread that created it. Leaving the screen,
 * losing the network or confirming the exit prompt all go through stopDownload, which stops
 * mHttpHandler and dismisses the dialog.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stats.agent.Analytics;
import com.cyvolio.cloud.app.AppObject;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.tvcloud.R;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.HttpHandler;

public class AppDetailActivity extends Activity implements OnClickListener {
	private String TAG = AppDetailActivity.class.getName();

	private View mView ;
	private ProgressBar mProgressBar;
	private TextView  tv_title,download_state , download_speed;
	private long initTime = 0;
	
	private Dialog mProgressDialog;
	/**
	 * App size in megabytes, parsed from the size text in init; it is 0 when parsing fails, which
	 * lets both file-length checks accept any existing file.
	 */
	private double mAppSize;
	PrefsHelper sharePrefence;
    /**
     * Message codes for handler: DOWNLOAD_ING carries an Integer percent, and DOWNLOAD_OK carries
     * an optional String that is passed to reportInstall.
     */
    private static final int DOWNLOAD_ING = 0;
    private static final int DOWNLOAD_OK  = 1;
	private TextView tv_app_name,tv_app_ver,tv_app_space,tv_app_detail;
	
	private Button app_install,app_download;
	
	private String path = "http://dldir1.qq.com/foxmail/weixin530android420.apk";
	/**
	 * File name under the external storage root; init replaces it with the app name, and the
	 * download, the already-downloaded check and the install button all build the same path from
	 * it.
	 */
	private String apkName = "temp.apk";
	private HttpHandler mHttpHandler;
	private ConnectionChangeReceiver mConnectionChangeReceiver;

	private BaseImageLoader mImageFetcher;
    /**
     * Created with the activity, so messages are handled on that thread; the download callbacks
     * only post messages and leave all view updates to handleMessage.
     */
    Handler handler = new Handler(){
        StatisticsReporter.ModuleId   module = StatisticsReporter.ModuleId.AppDownload;
    	public void handleMessage(android.os.Message msg) {
    		switch (msg.what) {
			case DOWNLOAD_ING:
				 int progress = (Integer) msg.obj;
				 mProgressBar.setProgress(progress);
				 download_state.setText((progress+"")+"%");
			// Milliseconds since initTime was set just before the download began; this is the
			// divisor of the speed estimate.
			long current = System.currentTimeMillis() - initTime;
			// kb/s
			int speed = (int) ((mAppSize*10240.0)*progress/current);
			// The estimate is mAppSize*10240*progress/elapsedMs. For a 20 MB app at 50% after
			// 10000 ms that is 20*10240*50/10000 = 1024, which is not above 1024 and shows as
			// 1024kb/s; larger values are divided by 1024.
			if (speed > 1024) {
				// M/s, cut to at most four characters
				String Mspeed = String.valueOf(speed/1024.0);
				// 1536 gives "1.5" and 2000 gives "1.953125", cut to "1.95"; Math.min keeps
				// substring within range for shorter texts.
				String speed2 = Mspeed.substring(0, Math.min(4, Mspeed.length()));
				download_speed.setText("正在下载("+speed2+"mb/s)");
			}else{
				download_speed.setText("正在下载("+speed+"kb/s)");
			}
				break;
			case DOWNLOAD_OK:
				// The DOWNLOAD_OK sent by onSuccess carries apkName; a missing obj falls back to
				// an empty string. The report sends the time since startTime, which onClick resets
				// on every click.
				String extra = "";
				if(null!=msg.obj) extra = (String) msg.obj;
				/**统计上报**/
                StatisticsReporter.getInstance().report(0, System.currentTimeMillis() - startTime , module);
                StatisticsReporter.getInstance().reportInstall(extra);
                
                
				download_speed.setText("下载完成");
				showInstall();
				// The dialog may already be gone if stopDownload ran, hence the null check;
				// clearing the field makes later stopDownload calls skip it.
				if(null!=mProgressDialog){
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				
				break;
			}
    	};
    };
    /**
     * Set on every click in onClick and read in DOWNLOAD_OK as the duration sent to the statistics
     * report.
     */
    long startTime = 0 ;
	/**
	 * Written only by ConnectionChangeReceiver; true after a broadcast reported no network, and
	 * while true a download click only shows a toast.
	 */
	boolean noIntentConnect = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);
        app_install = (Button)findViewById(R.id.bt_app_install);
        app_install.setOnClickListener(this);
        
        app_download = (Button)findViewById(R.id.bt_app_download);
        app_download.setOnClickListener(this);
        sharePrefence = new PrefsHelper(this);
		// The receiver is registered before init and unregistered only in onDestroy, so it follows
		// network changes for the whole life of the activity.
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		mConnectionChangeReceiver = new ConnectionChangeReceiver();
		registerReceiver(mConnectionChangeReceiver, intentFilter);
        init();
        
    }
    
	public void init() {
		Intent intent = getIntent();
		// Precondition: the starting intent carries an AppObject under "appobj", as
		// AppRecommendActivity sends it; without it the code below cannot fill any view.
		AppObject obj = (AppObject) intent.getExtras().get("appobj");
		tv_app_name = (TextView)findViewById(R.id.tv_app_name);
		tv_app_name.setText(obj.name);
		apkName = obj.name;
		tv_app_ver = (TextView)findViewById(R.id.tv_app_ver);
		tv_app_ver.setText("版本:"+obj.version);
		tv_app_space = (TextView)findViewById(R.id.tv_app_space);
		tv_app_space.setText("大小:"+obj.size);
		//解析aoo大小
		 String s = obj.size;
		        String[] ss  = null;
				// Takes the number before "MB" or "M": "25.3MB" gives 25.3, "12M" gives 12, and
				// text with neither gives 10. Any exception from indexing or parsing leaves 0.
				if (s.contains("MB")) {
					ss = s.split("MB");
				}else if(s.contains("M")){
					ss = s.split("M");
				}else{
					ss = new String[]{"10"};
				}
				
				try {
					mAppSize = Double.parseDouble(ss[0]);
				} catch (Exception e) {
					mAppSize = 0;
				}
		
		
		
		tv_app_detail = (TextView)findViewById(R.id.tv_app_detail);
		tv_app_detail.setText(obj.intro);
		
		// The download URL comes from the AppObject and replaces the field's starting value before
		// any click can use it.
		path = obj.url;
		
		//load icon
		mImageFetcher = new BitmapImageLoader(this);
		mImageFetcher.setDefaultImage(R.drawable.default_list_item);
		mImageFetcher.display(obj.poster, (ImageView)this.findViewById(R.id.iv_app_bgholder));
		
         // Must run after mAppSize is parsed, because isDownload compares the file length against
         // it.
         if (isDownload(apkName)) {
        	 showInstall();
        	 
		}
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
        if (mConnectionChangeReceiver != null) {
            unregisterReceiver(mConnectionChangeReceiver);
        }
	}
    
    /**
     * Swaps the download button for the install button and moves focus to it, so a remote or D-pad
     * press lands on install.
     */
    private void showInstall() {
    	app_download.setVisibility(View.GONE);
		app_download.clearFocus();
		app_install.setVisibility(View.VISIBLE);
		app_install.requestFocus();
	}
    
    /**
     * Saves the absolute path under "app_download_path" and opens the file with a package-archive
     * VIEW intent. It then finishes, so leaving the installer does not return to this screen.
     */
    private void installApk(File file){
		// 下载完后，自动安装
		String absolutePath = file.getAbsolutePath();
		sharePrefence.putString("app_download_path", absolutePath);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
		startActivity(intent);
        finish();
    }
    
	/**
	 * True when the file exists and holds at least 95% of mAppSize in bytes; for 20 MB the bound
	 * is 20*1024*1024*0.95 = 19922944 bytes.
	 */
	private boolean isDownload(String fileName) {
		String path2 = Environment.getExternalStorageDirectory() + "/" + fileName;
		File file = new File(path2);
		LogUtil.logInfo(TAG,"file length"+file.length()+"mAppSize"+mAppSize);
		
		if (file.exists()&&(file.length()>=(mAppSize*1024.0*1024.0*0.95))) {
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// Recorded for both buttons, but only the DOWNLOAD_OK report reads it.
		startTime = System.currentTimeMillis();
		switch (v.getId()) {
		case R.id.bt_app_download:
			//如果网络不可用，则提示
			if (noIntentConnect) {
				Toast.makeText(this, "当前无可用网络!", Toast.LENGTH_SHORT).show();
				
			}else{
				// A new dialog and new views are built on each click, and the handler writes to
				// these fields, so progress always goes to the latest dialog.
				mProgressDialog = new Dialog(this, R.style.processDialog);
				mView = LayoutInflater.from(this).inflate(R.layout.progress_download_dialog, null);
				mProgressBar =(ProgressBar) mView.findViewById(R.id.pgb_download);
				download_state = (TextView)mView.findViewById(R.id.tv_download_state);
				download_speed = (TextView)mView.findViewById(R.id.tv_download_speed);
				// Not cancelable, so back presses reach the key listener below instead of closing
				// the dialog.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setContentView(mView);
				mProgressDialog.show();
				mProgressDialog.setOnKeyListener(new OnKeyListener() {
					int a;

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// The counter lets only every second key event act, so one back press,
						// reported as down then up, opens the exit prompt once; returning true
						// consumes every key.
						a++;
						if (a%2==0) {
							if (keyCode == KeyEvent.KEYCODE_BACK&&mProgressDialog.isShowing()) {
								exitDialog();
							}
						}
						
						return true;
					}
				});

				// Downloads only when external storage is mounted, since the target file sits in
				// its root.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					FinalHttp fh = new FinalHttp();
					File file = new File(Environment.getExternalStorageDirectory(),
							apkName);
					initTime = System.currentTimeMillis();
					try {
						// The returned handler is kept so stopDownload and the exit prompt can
						// stop the transfer.
						mHttpHandler = fh.download(path, file.getAbsolutePath(),
								false, new AjaxCallBack<File>() {


							@Override
							public void onLoading(long rate, long count) {
								// total
								super.onLoading(rate, count);
								// With rate as the total and count as the amount so far, count
								// 5000 of rate 20000 gives 500000/20000 = 25. A zero total throws,
								// and the empty catch skips that update.
								long percent = 100L * count;
								int i;
								try {
									i = (int) (percent / rate);
									handler.obtainMessage(DOWNLOAD_ING,i).sendToTarget();
								} catch (Exception e) {
								}
								
							}

							@Override
							public void onSuccess(File t) {
								super.onSuccess(t);
								// DOWNLOAD_OK is queued before installApk starts the installer and
								// finishes the activity.
								handler.obtainMessage(DOWNLOAD_OK, apkName).sendToTarget();
								installApk(t);
								
							}

						});
					} catch (Exception e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(getApplicationContext(), "sd卡不可用", Toast.LENGTH_SHORT)
							.show();
				}
				
			}
			break;

		case R.id.bt_app_install:
			String path2 = Environment.getExternalStorageDirectory() + "/" + apkName;
			File file = new File(path2);
			// Looser than isDownload: at least 90% of mAppSize is required here, e.g. 18874368
			// bytes for 20 MB; otherwise a file-error toast is shown.
			if (file.exists()&&(file.length()>=(mAppSize*1024.0*1024.0*0.9))) {
				installApk(file);
			}else{
				Toast.makeText(getApplicationContext(), "文件有误", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}
	
	//关闭弹窗事件
    protected void exitDialog() {
		// Confirm stops the download and closes the progress dialog, and the second button does
		// nothing. The cancel callback only stops the transfer and leaves the dialog open.
		ToastUtil toastUtil = new ToastUtil();
		ToastUtil.showConfirmDialog(this, "退出将会终止下载,确认退出?", "确认", "取消",
				toastUtil.new DialogButtonListener() {
					@Override
					public void onClick(View view) {
						stopDownload();
					}
				}, toastUtil.new DialogButtonListener() {
					@Override
					public void onClick(View view) {
					}
				}, new ToastUtil.DialogCallback() {
					@Override
					public void onCancel() {
						if(null!=mHttpHandler){
							mHttpHandler.stop();
						}
						
					}
				});
	}
    
	@Override
	protected void onStop() {
		super.onStop();
		// Any running download is stopped whenever the activity stops, including when the
		// installer is opened.
		stopDownload();
	}
	
	/**
	 * Both steps are null-guarded, so repeated calls from onStop, the receiver and the exit prompt
	 * do nothing extra.
	 */
	public void stopDownload(){
		if(null!=mHttpHandler){
			mHttpHandler.stop();
		}
		if(null!=mProgressDialog){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
    class ConnectionChangeReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
    			// A lost connection also stops a running download; the flag is cleared again once
    			// connectivity returns.
    			boolean conn = ToastUtil.isNetworkConnected(context);
    			if (!conn) {
    				stopDownload();
    				noIntentConnect = true;
    			}else{
    				noIntentConnect = false;
    			}
    		}
    	}
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Page start and end are paired between onResume and onPause under the same page name.
		Analytics.onPageStart("AppDetailActivity");
		Analytics.onResume(this);
	}
	
    @Override
    public void onPause() {
    	super.onPause();
		Analytics.onPageEnd("AppDetailActivity");
		Analytics.onPause(this);
    }
	
}
