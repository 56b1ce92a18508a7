/*
 * Shows a splash screen while start-up work runs, then opens TVCloudActivity after three seconds
 * unless Back was pressed first. onCreate paints a background bitmap cached on disk, records the
 * display density, and starts init() on a worker thread for version tracking, statistics and box
 * info fetching. It also asks CloudDataRepository for several data sets, whose replies arrive at
 * the shared static mHandler. The handler updates Settings.liveplayEnabled and queues
 * recommendation posters on the static preloadFetcher, so those effects outlive this activity.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.appinfo.DeviceInfo;
import com.cyvolio.cloud.box.BoxUtil;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.AppConfig;
import com.cyvolio.cloud.model.Recommendation;
import com.cyvolio.cloud.model.RecommendationNode;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.DataCleaner;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.bitmap.BitmapPreloader;
import com.cyvolio.cloud.util.bitmap.DiskBitmapLoader;
import com.cyvolio.cloud.widget.FocusScaleHelper;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity{
	private final String TAG = LoadingActivity.class.getName();
	private static BitmapPreloader preloadFetcher; 
	private LoadingActivity mLoadingActivity;
	/**
	 * Set by init(): 2 when no version was stored, 1 when the stored version is older, and 0 when
	 * it is equal; it also stays 0 when the stored version is newer.
	 */
	private int intall_state = 0;	// install state, 2 means first install; 1 means update; 0 means no update
	/**
	 * Set by the Back key on the UI thread and read once by the Timer thread; when true, the timer
	 * does not launch the main screen.
	 */
	private boolean mFinishActivity = false;
	
	/**
	 * Download of this image is requested only after the disk-cached background has already been
	 * read in onCreate.
	 */
	private static final String strLoadingImgUrl = "http://media.loading.example/cms/tv/start.jpg";
	private DiskBitmapLoader mImageDownloader;
	/**
	 * Preference key holding the version code of the last run, compared against the installed
	 * version in init().
	 */
	public static final String CURRENT_VERSION = "current_version2";
	/**
	 * Local address polled by init() through BoxUtil.fetchBoxInfo.
	 */
	private static final String remoteUrl = "http://127.0.0.1:9000/getsysinfo";
	

	
	/**
	 * Compared with the partner_id string resource to decide whether the qipo logo is shown.
	 */
	private static final String qipoID = "0x6130009A";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loading);
		
		RelativeLayout ll_bg = (RelativeLayout)findViewById(R.id.loading_bg);
		ImageView qipoLogo = (ImageView) findViewById(R.id.qipo);
		
		mImageDownloader = new DiskBitmapLoader(LoadingActivity.this);
		Bitmap cachedBitmap = mImageDownloader.getDiskBitmap();
		// Without a cached bitmap, the layout's own background stays and the logo is never made
		// visible.
		if(cachedBitmap != null){
			LogUtil.logDebug("LoadingActivity", "getDiskBitmap success:" + cachedBitmap);
			Drawable cachedDrawable = new BitmapDrawable(cachedBitmap);
			ll_bg.setBackgroundDrawable(cachedDrawable);
			
			if (qipoID.equals(getString(R.string.partner_id))) {
				qipoLogo.setVisibility(View.VISIBLE);
			}
		}
			
		mLoadingActivity = this;
		
		// Static so the static mHandler can reach it; each onCreate replaces it.
		preloadFetcher = new BitmapPreloader(getApplicationContext(), 13);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;
		Settings.playbackScale = dm.density;
		LogUtil.logDebug("LoadingActivity", "width=" + screenWidth + ",height=" + screenHeight + ",density=" + Settings.playbackScale);
		// Heights above 880, such as 1080 on a full-HD panel, switch FocusScaleHelper to 1080p
		// mode, while 720 keeps its default.
		if(screenHeight > 880){
			LogUtil.logDebug("LoadingActivity", "set 1080p framerate for FocusedRelativeLayout");
			FocusScaleHelper.setScreenSize(FocusScaleHelper.ScreenSize.SCREEN_1080P);
		}
		
		// init() does preference I/O and a retried network fetch, so it runs off the UI thread.
		new Thread(new Runnable() {

			@Override
			public void run() {
				init();
			}
			
		}).start();
		
		mImageDownloader.download(strLoadingImgUrl);
		CloudDataRepository mCloudDataRepository = CloudDataRepository.getInstance();
		// Every request replies through mHandler, which acts only on the app config and
		// recommendation replies; other message codes do nothing there.
		mCloudDataRepository.requestAppConfig(mHandler);
		mCloudDataRepository.requestRecommendation(mHandler);
		mCloudDataRepository.requestChannelCategory(mHandler);
		mCloudDataRepository.requestCycleChannelClassfyInfo(mHandler);
		mCloudDataRepository.requestTVConfig(mHandler);
		
		TimerTask mTimertask = new TimerTask(){

			@Override
			public void run() {
				if (!mFinishActivity) {
					// Runs on the Timer thread about 3000 ms after onCreate, and mFinishActivity
					// is checked only at that moment.
					Intent intent = new Intent(mLoadingActivity, TVCloudActivity.class);
					startActivity(intent);
					mLoadingActivity.finish();
				}
			}
		};
		Timer mTimer= new Timer();
		mTimer.schedule(mTimertask, 3000);
		Analytics.setDebugMode(false);
		Analytics.setCrashReportEnabled(false);
		Analytics.initialize(this);
	}
	
	  @Override
	    protected void onResume() {
	        super.onResume();
	        Analytics.onPageStart("LoadingActivity");
	        Analytics.onResume(this);        
	    }
	    @Override
	    public void onPause() {
	        super.onPause();
	        Analytics.onPageEnd("LoadingActivity");
	        Analytics.onPause(this);        
	    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LogUtil.logDebug("LoadingActivity", "onkey menu");
			// Only records the flag and lets the default Back handling proceed, so the pending
			// timer will not open the main screen.
			mFinishActivity = true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("HandlerLeak")
	private static Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (msg == null)
				return;
			switch (msg.what) {
			case 18800227:
				Bundle bundle = msg.getData();
				// With no bundle or a nonzero arg1, the reply is dropped and Settings stays
				// unchanged.
				if ( bundle == null || msg.arg1 != 0) {
					return;

				}
				AppConfig appConfig = bundle.getParcelable(AppConfig.class.getName());
				if (appConfig != null && appConfig.rtn == 0) {
					// A value of -1, or any value other than 0 or 1, leaves liveplayEnabled as it
					// was.
					if (appConfig.showZhiBo != -1) {
						LogUtil.logDebug("LoadingActivity", "showZhiBo:" + appConfig.showZhiBo);
						if (appConfig.showZhiBo == 1) {
							Settings.liveplayEnabled = true;
						} else if (appConfig.showZhiBo == 0) {
							Settings.liveplayEnabled = false;
						}
					}
				}
				break;
			case 18800214:
				Bundle datas = msg.getData();
				if (datas == null || msg.arg1 != 0)
					return;
				Recommendation recommendation = datas.getParcelable(
						Recommendation.class.getName());
				if (recommendation == null)
					return;
				// Queues every node's poster on preloadFetcher; an empty nodes list preloads
				// nothing.
				for (RecommendationNode node : recommendation.nodes) {
					preloadFetcher.preload(node.poster);
				}
				break;
			
			case 18800215:
				if (msg.getData() == null || msg.arg1 != 0)
					return;
				break;
			}
		}
	};
	
	private void init() {

		PrefsHelper prefHelper = PrefsHelper.from(getApplicationContext());
		// 获取版本号
		int curVersion = DeviceInfo.getVersionCode(this.getApplicationContext());
		// A missing key reads as 0, which marks a first install. Example: stored 5 and current 6
		// gives state 1 and stores 6; stored 6 and current 6 gives state 0.
		int oldVersion = prefHelper.getInt(CURRENT_VERSION, 0);
		if (oldVersion == 0) {
			intall_state = 2;
			prefHelper.putInt(CURRENT_VERSION, curVersion);
			StatisticsReporter.getInstance().reportFirstInstall();
		} else if (oldVersion == curVersion) {
			intall_state = 0;
		} else if (oldVersion<curVersion) {
			intall_state = 1;
			prefHelper.putInt(CURRENT_VERSION, curVersion);
		}
		StatisticsReporter.getInstance().reportLaunch();
		// The cleanup and the normal-launch report run only in state 0, so they are skipped right
		// after an install or an update.
		if (intall_state < 1) {
			DataCleaner.getInstance().clean();
			StatisticsReporter.getInstance().reportNormalLaunch();
		}
		HaboReporter.getInstance().init(getApplicationContext());	    
		HaboReporter.getInstance().reportHeartBeatStart(HaboReporter.ReportType.ONLINE, true, new ArrayList<String>());
		LogUtil.logDebug("LoadingActivity", "getBoxData,remoteUrl:" + remoteUrl);
		
		UserManager.getInstance().autoLogin();
		// Makes up to four tries with no delay between them, stopping as soon as boxBindActiveKey
		// is non-null and non-empty.
		int count = 4;
		while(count-- > 0){
			BoxUtil.fetchBoxInfo(remoteUrl);
			if(BoxUtil.boxBindActiveKey != null && !BoxUtil.boxBindActiveKey.equals("")){
				break;
			}
		}
	}
}
