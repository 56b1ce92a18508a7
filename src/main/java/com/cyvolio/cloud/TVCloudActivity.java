/*
 * Runs the TV home screen: a header row of tab images, each tied to a focus-aware fragment shown
 * in one frame, plus a clock, a network icon and a popup menu. Focus landing on a tab image drives
 * switchTabs, which records gTabindex, can move focus, and swaps fragments through changeFragment
 * with a slide direction chosen by comparing the new index with the old one. The static
 * TAB_INDEX_* values, TAB_COUNT and ImageIDs are rewritten by initZhibo depending on whether live
 * play is enabled, so later index lookups depend on that call. onKeyDown routes D-pad, back and
 * menu keys between the tab row and the visible fragment, and fragments report reaching a left or
 * right edge through onKeyEndEvent to move to the neighbouring tab.
 */
package com.cyvolio.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stats.agent.Analytics;
import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.pingan.frame.util.Logger;
import com.cyvolio.sdk.user.ServiceManager;
import com.cyvolio.cloud.HotplayFragment.FullScreenListener;
import com.cyvolio.cloud.XlShareApplication.DownloadServiceHolder;
import com.cyvolio.cloud.appinfo.UpdateChecker;
import com.cyvolio.cloud.appreport.ReportUploader;
import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.UserManager.LoginState;
import com.cyvolio.cloud.manager.UserManager.LoginStateListener;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.PlayerController;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.remote.RemoteHttpHandler;
import com.cyvolio.cloud.remote.RemoteManager;
import com.cyvolio.cloud.service.PlayRecordService;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.TaskExecutor;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.OptionMenuPopup;
import com.cyvolio.cloud.widget.focus.FocusEvents;
import com.cyvolio.cloud.widget.focus.FocusEvents.KeyEndType;
import com.cyvolio.cloud.widget.focus.FocusFragment;
import com.cyvolio.cloud.widget.focus.FocusFragment.EnterDirection;
import com.cyvolio.tvcloud.R;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class TVCloudActivity extends FragmentActivity implements FullScreenListener ,LoginStateListener, FocusEvents,Runnable{
	
	 /**
	  * Tab positions are mutable statics that initZhibo reassigns; with live play off MYYUNBO
	  * becomes 2 and MORE 3, while TAB_INDEX_LIVEPLAY keeps its old value and no tab maps to it.
	  */
	 public static int TAB_INDEX_HOTPLAY = 0;
	 public static int TAB_INDEX_CHANNEL = 1;
	 public static int TAB_INDEX_LIVEPLAY = 2;
	 public static int TAB_INDEX_MYYUNBO = 3;
	 public static int TAB_INDEX_MORE = 4;
	 public static int TAB_START_INDEX = 0;
	 public static int TAB_COUNT = 5;
	 	 
	 /**
	  * The fragment currently shown in the frame; changeFragment compares against it to skip
	  * re-showing the same one and hides it when another is shown, and tabRequestFocus moves focus
	  * into its view.
	  */
	 private FocusFragment lastFragment = null;
	 private String lastFragmentId= "aa";
	 
	 /**
	  * These match View.FOCUS_LEFT, FOCUS_RIGHT, FOCUS_UP and FOCUS_DOWN, so they can be passed
	  * straight to View.focusSearch.
	  */
	 public static final int FOCUS_LEFT = 17;
	 public static final int FOCUS_RIGHT = 66;	 
	 public static final int FOCUS_UP = 33;
	 public static final int FOCUS_DOWN = 130;
	 private OptionMenuPopup mOptionsMenuWindow;
	 private LayoutInflater inflater;
	 private View contentView;
	 
	 /**
	  * Tab image ids in tab order, so entry i is the image of tab i; initZhibo replaces it with a
	  * four-entry array when live play is off.
	  */
	 public static int[] ImageIDs = {R.id.imageView1,R.id.imageView2,R.id.imageView3,R.id.imageView4,R.id.imageView5};
	 
	 private RelativeLayout mLayoutHead;
	 private final String TAG = TVCloudActivity.class.getName();
	 /**
	  * Taken when the activity object is built and reported with the destroy time as the app
	  * duration in killCurrentActivity.
	  */
	 private long app_starttime = System.currentTimeMillis();
	
	 /**
	  * Result codes that onActivityResult branches on; RETURN_CODE_STRING is the extra read for
	  * ACTIVITY_RETCODE.
	  */
	 public static final int ACTIVITY_RETCODE = 80;
	 public static final int CYCLEPLAY_RETCODE = 81;
	 public static final String RETURN_CODE_STRING = "returnCodeString";

	 /**
	  * Time of the last back press on the first tab that showed the quit toast; a second press
	  * within BackStraceKeyInterval (3000 ms) goes on to the exit steps.
	  */
	 private long mLastBackStraceKeyTime = 0;
	 private static final long BackStraceKeyInterval = 3*1000;	
	 private ImageView imageView1;
	 private ImageView imageView2;
	 private ImageView imageView3;
	 private ImageView imageView4;
	 private ImageView imageView5;

	PlayRecordService playRecordService;
	 
	 private HotplayFragment mHotplayFragment;
	 private ChannelFragment mChannelFragment;
	 
	 private LiveplayFragment mLiveplayFragment;
	 private MyYunboFragment mMyYunboFragment;
	 private MoreFragment mMoreFragment;  	
     /**
      * onResume re-runs switchTabs for the current tab when this no longer refers to the "Succeed"
      * literal, then restores it; onActivityResult overwrites it from the returned extras.
      */
     private String vodRetCode = "Succeed";
      
     private PlayingHistoryList playingHistoryList;
     private  XlShareApplication.DownloadServiceHolder mServiceHelper;
    private RelativeLayout cancelPrivatePwdRL;
     private TextView operatePwdResultTextView;
     private PrefsHelper sharePrefence;
     LinearLayout tipbgLayout;
     RelativeLayout relativeLayout;
     HistoryDao sqliteManager;
 	/**
 	 * Message code posted every five seconds by run(); sHandler hands its Date to setTimetoRead.
 	 * The value is 101 in decimal, so it never collides with handler codes 0, 5 and 10.
 	 */
 	private static final int TIME_UPDATE = 0x0065;
 	private BroadcastReceiver wifiStateBroadcastReceiver;
 	private ImageView main_syn;
 	/**
 	 * Set true on create and by handler message 10, cleared by message 0.
 	 */
 	private boolean isFirstToast = false;
 	   private Handler  sHandler;
	/**
	 * gTabindex is the current tab; gOldTabindex holds the tab of the last fragment change so
	 * changeFragment can pick a slide direction.
	 */
	public int gTabindex = 0;
	public int gOldTabindex = 0;
		/**
		 * Shared by all tab images and told apart by view id. When an image gains focus, it clears
		 * focus in the current fragment, resets the previously highlighted image and switches to
		 * its tab unless that tab is already current. The drawn image is the "selected" variant
		 * when focused without the tag flag, the "sel" variant when its tab is current, else the
		 * plain one.
		 */
		class TabFocusListener implements android.view.View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			if(hasFocus) {
				// Runs before any switchTabs below, so it clears focus in the fragment of the tab
				// being left.
				tabClearFocus();
			}

			ImageView imageView = (ImageView) v;
			// The Boolean tag is set true by setTabFocusNotSelect and onKeyEndEvent to suppress
			// the focused look; a tag that was never set reads as null and is treated as false.
			Boolean iscontentTab = (Boolean)imageView.getTag();
			log.logDebug("onFocusChange hasFocus="+hasFocus+",v="+v+",gTabindex="+gTabindex+" iscontentTab:"+iscontentTab);
			if(iscontentTab == null)
			{
				iscontentTab = false;
			}
			if (imageView.getId() == R.id.imageView1) {
                if(hasFocus) {
                	resetImgeView(lastImageView);
                	lastImageView = imageView;
                }
				log.logDebug("onFocusChange hasFocus setimaget="+hasFocus+",v="+v+",gTabindex="+gTabindex);
                // Example: focus gained with no tag gives image01_selected; focus lost while
                // hot-play is still current gives image01_sel; focus lost after another tab became
                // current gives image01.
                imageView.setImageResource(hasFocus==true&&iscontentTab==false?R.drawable.image01_selected:
					(gTabindex != TAB_INDEX_HOTPLAY ? R.drawable.image01 : R.drawable.image01_sel));
				if (hasFocus && (gTabindex != TAB_INDEX_HOTPLAY)){
					switchTabs(TAB_INDEX_HOTPLAY,false);
				}

			} else if (imageView.getId() == R.id.imageView2) {
                if(hasFocus) {
                	resetImgeView(lastImageView);
                	lastImageView = imageView;
                }
				imageView.setImageResource(hasFocus==true&&iscontentTab==false?R.drawable.image02_selected:
														(gTabindex != TAB_INDEX_CHANNEL ? R.drawable.image02 : R.drawable.image02_sel));				
				if (hasFocus == true && (gTabindex != TAB_INDEX_CHANNEL)){	
					switchTabs(TAB_INDEX_CHANNEL,false);
				}

			} else if (imageView.getId() == R.id.imageView3) {
                // For this and the following tabs the switch happens before the drawable is
                // picked, so gTabindex already equals this tab when the expression below runs.
                if(hasFocus) {
                	resetImgeView(lastImageView);
                	lastImageView = imageView;
    				if (gTabindex != TAB_INDEX_LIVEPLAY)
    					switchTabs(TAB_INDEX_LIVEPLAY,false);
                }
				imageView.setImageResource(hasFocus==true&&iscontentTab==false?R.drawable.image03_selected:
				(gTabindex != TAB_INDEX_LIVEPLAY ? R.drawable.image03 : R.drawable.image03_sel));	
			} else if (imageView.getId() == R.id.imageView4) {
                if(hasFocus)
                {
                	resetImgeView(lastImageView);
                	lastImageView = imageView;
    				if (gTabindex != TAB_INDEX_MYYUNBO)
    					switchTabs(TAB_INDEX_MYYUNBO,false);
                }
				imageView.setImageResource(hasFocus==true&&iscontentTab==false?R.drawable.image04_selected:
													(gTabindex != TAB_INDEX_MYYUNBO ? R.drawable.image04 : R.drawable.image04_sel));
			} else if (imageView.getId() == R.id.imageView5) {
                if(hasFocus) {
                	resetImgeView(lastImageView);
                	lastImageView = imageView;
    				if (gTabindex != TAB_INDEX_MORE){
    					switchTabs(TAB_INDEX_MORE,false);
    				}
                }
				imageView.setImageResource(hasFocus==true&&iscontentTab==false?R.drawable.image05_selected:
											(gTabindex != TAB_INDEX_MORE ? R.drawable.image05 : R.drawable.image05_sel));				
			}
			// Cleared after every change, so a true tag affects only one focus event.
			imageView.setTag(false);
		}
	}

	/**
	 * 将像素值转换为sp值
	 */
	  public static int px2sp(Context context,float res) {
		  // Dividing by scaledDensity and adding 0.5 before truncating rounds to the nearest sp;
		  // e.g. 40 px at 1.5 gives 26.67 + 0.5 = 27.17, returned as 27.
		  float scaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
	      return (int) (res/scaleDensity + 0.5f);
	 }
	  /**
	   * Per-class logger used by the focus, key and fragment methods.
	   */
	  ClassLogger log = new ClassLogger(TVCloudActivity.class);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tvcloud);
		long l =System.currentTimeMillis();
		isFirstToast = true;
		inflater = LayoutInflater.from(this);
		// All fragments are created once and kept for the activity's life; changeFragment adds
		// each to the frame on first show and afterwards only hides or shows it.
		mHotplayFragment = new HotplayFragment();
		mChannelFragment = new ChannelFragment();
		mLiveplayFragment = new LiveplayFragment();
		mMyYunboFragment = new MyYunboFragment();
		mMoreFragment = new MoreFragment();
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		LogUtil.logDebug("TVCloudActivity", "onCreate:"+displayMetrics+",desity:"+displayMetrics.density+",desityDpi:"+displayMetrics.densityDpi);
		LogUtil.logDebug("TVCloudActivity", "onCreate,widthPixels:"+displayMetrics.widthPixels+",heightPixels:"+displayMetrics.heightPixels);
		 // The result is only logged.
		 int res = (int)px2sp(this.getApplicationContext(), 40);
		LogUtil.logDebug("TVCloudActivity", "onCreate3,res:"+res);
		// Bound here and unbound in killCurrentActivity during onDestroy.
		mServiceHelper = new DownloadServiceHolder();
		mServiceHelper.bindDownloadService(this);
		// Created on the main thread, so its messages run there; codes 0 and 5 show the sync icon,
		// 10 hides it, and TIME_UPDATE refreshes the clock. The same handler is passed to
		// RemoteHttpHandler below.
		sHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				switch (msg.what) {
				case 0:
					if(TextUtils.isEmpty((String)msg.obj)) {
					}
					if(isFirstToast) {
						isFirstToast =false;
					}
					main_syn.setVisibility(View.VISIBLE);
					break;
				case 5:
					main_syn.setVisibility(View.VISIBLE);
					break;
				case 10:
					if(TextUtils.isEmpty( (String)msg.obj)) {
					}
					isFirstToast =true ;
					main_syn.setVisibility(View.GONE);

					break;
				}
				
				// Checked outside the switch, so TIME_UPDATE needs no case there; the cast expects
				// the java.sql.Date that run() posts.
				if(msg.what == TIME_UPDATE){
					if(msg.obj != null){
						setTimetoRead((Date) msg.obj);
					}}
				}
		};
		mLayoutHead = (RelativeLayout)findViewById(R.id.layout_head);				
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		imageView5 = (ImageView) findViewById(R.id.imageView5);
        main_syn = (ImageView)findViewById(R.id.main_syn);

	    relativeLayout = (RelativeLayout)findViewById(R.id.mainr);
        cancelPrivatePwdRL=(RelativeLayout)findViewById(R.id.cancel_yunbo_private_pwd);
		tipbgLayout = (LinearLayout)findViewById(R.id.tipbg);
		// One listener instance serves every tab image.
		TabFocusListener focusListener = new TabFocusListener();
		imageView1.setOnFocusChangeListener(focusListener);
		imageView2.setOnFocusChangeListener(focusListener);
		imageView3.setOnFocusChangeListener(focusListener);
		imageView4.setOnFocusChangeListener(focusListener);
		imageView5.setOnFocusChangeListener(focusListener);

		// Login changes then arrive through onChange.
		UserManager.getInstance().addStateListener(this);
		// Index 0 is the hot-play fragment in both tab layouts, so this call does not depend on
		// initZhibo, which runs later.
		switchTabs(0,false);
		sqliteManager = new HistoryDao(TVCloudActivity.this);
		new UpdateChecker(TVCloudActivity.this).checkUpdate();
		// Draws the clock at once instead of waiting five seconds for the first tick.
		setTimetoRead(new Date(System.currentTimeMillis()));	
		// Starts run() on its own thread as the clock ticker.
		new Thread(this).start();
		initWifiState();	
		initZhibo();
		mOptionsMenuWindow = new OptionMenuPopup(TVCloudActivity.this, inflater,getWindow().getDecorView().findViewById(android.R.id.content));


		long endt = System.currentTimeMillis();
		long p = endt -l;

		LogUtil.logDebug("TAG", "time="+p);
		RemoteManager.getInstance().setActivity(this);
		
		// Server start failures are printed and otherwise ignored, so the home screen still opens.
		try{
			new RemoteHttpHandler(sHandler);
			RemoteHttpHandler.startServer();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		CacheBitmapFetcher.init(this,null);
		
		Logger.enabled = false;
		// Reads the exit marker left by the last session and then resets it to 0, which stays
		// until the back-key exit path writes 1.
		initSharePrefence();
	
	}
	/**
	 * 获取报告信息
	 */
	private void initSharePrefence() {	
		// ISCRASH defaults to 1, so a first launch counts as a normal exit. Logging into the
		// stored report file resumes only when a start time is stored, the last session did not
		// leave through the back-key exit, and less than an hour has passed.
		sharePrefence = new PrefsHelper(TVCloudActivity.this);
		long appreport_systime = sharePrefence.getLong("appreport_systime",0);
		int ISCRASH = sharePrefence.getInt("ISCRASH",1); 
		if(appreport_systime !=0 ){
			if(ISCRASH != 1){
				// Seconds since the stored start; e.g. stored 1000 and now 2800 gives 1800, under
				// 3600, so recording resumes. A negative value means the clock went back, and the
				// stored time is reset to now.
				long l =(System.currentTimeMillis()/1000) -appreport_systime;				
				//1小时内
				if(l<(60*60)){
					if(0>l ){
						sharePrefence.putLong("appreport_systime",System.currentTimeMillis()/1000);
					}
					ReportUploader.state = ReportUploader.ReportState.RECORDING;
					String fileName = sharePrefence.getString("appreport_filename","");
					LogUtil.initLog(true,fileName);
					LogUtil.logError("bengkui", "time="+appreport_systime+"||fileName"+fileName);
					
				}				
			}			
		}
			//再将ISCRASH设为0
	    	sharePrefence.putInt("ISCRASH", 0);
	}
	// 未开启直播时隐藏直播tab
	private void initZhibo(){
		// Rewrites shared statics, so TAB_INDEX_*, TAB_COUNT and ImageIDs seen anywhere after
		// onCreate follow the layout chosen here. With live play off, imageView3 is hidden and
		// imageView2 and imageView4 are linked to each other so left and right skip the gap.
		if(!Settings.liveplayEnabled){	
			
			TAB_INDEX_HOTPLAY = 0;
			TAB_INDEX_CHANNEL = 1;
			TAB_INDEX_MYYUNBO = 2;
			TAB_INDEX_MORE = 3;
			TAB_START_INDEX = 0;
			TAB_COUNT = 4;
			// Tab 2 now resolves to imageView4, the my-yunbo image.
			int[] tempImageIDs = {R.id.imageView1,R.id.imageView2,R.id.imageView4,R.id.imageView5};
			ImageIDs = tempImageIDs;
			imageView3.setVisibility(View.GONE);
			imageView2.setNextFocusRightId(R.id.imageView4);
			imageView4.setNextFocusLeftId(R.id.imageView2);
		}else{
			TAB_INDEX_HOTPLAY = 0;
			TAB_INDEX_CHANNEL = 1;
			TAB_INDEX_LIVEPLAY = 2;
			TAB_INDEX_MYYUNBO = 3;
			TAB_INDEX_MORE = 4;
			TAB_START_INDEX = 0;
			TAB_COUNT = 5;
			int[] tempImageIDs = {R.id.imageView1,R.id.imageView2,R.id.imageView3,R.id.imageView4,R.id.imageView5};
			ImageIDs = tempImageIDs;
			// Both neighbours are linked back to imageView3.
			imageView3.setVisibility(View.VISIBLE);
			imageView2.setNextFocusRightId(R.id.imageView3);
			imageView4.setNextFocusLeftId(R.id.imageView3);
		}
		
	}

	@Override
	public void run(){
		// Loops for the life of the process; each five-second tick posts a Date to sHandler,
		// because the clock TextViews may only be changed on the main thread. Exceptions are
		// printed and the loop continues.
		while(true){
		try {

			Thread.sleep(5000);
			Date curDate=new Date(System.currentTimeMillis());//获取当前时间       

		    Message messgae =  sHandler.obtainMessage(TIME_UPDATE,curDate) ;
		    messgae.sendToTarget();
		}catch (Exception e) {
			e.printStackTrace();
		}
		}

	}


	/**
	 * The receiver is unregistered in onDestroy. Three actions are registered, but onReceive only
	 * reacts to the connectivity change.
	 */
	private void  initWifiState(){
		IntentFilter netWorkStateIntentFilter = new IntentFilter();
		wifiStateBroadcastReceiver = new wifiStateChange();

		netWorkStateIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
		netWorkStateIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		netWorkStateIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(wifiStateBroadcastReceiver, netWorkStateIntentFilter);
}
// 显示当前时间（时:分）
public void setTimetoRead(Date dateTime) {
	// Hours and minutes go to separate TextViews, with the colon kept in the hour part; e.g. 09:05
	// shows "09:" and "05". Both formatters use the default locale and time zone.
	SimpleDateFormat formatter = new SimpleDateFormat("HH:");
	SimpleDateFormat formatter1 = new SimpleDateFormat("mm");
	String timeStr = formatter.format(dateTime); 
	String timeStr1 = formatter1.format(dateTime); 
	TextView time = (TextView) findViewById(R.id.main_time_hour);
	time.setText(timeStr);
	time =  (TextView) findViewById(R.id.main_time_min);
	time.setText(timeStr1);
	
	
}

	/**
	 * Called on the main thread through onChange. It tells the my-yunbo fragment whether it is the
	 * current tab and clears the play-record cache on every change; after a login it fetches the
	 * first 50 play records and first 100 collections on TaskExecutor.
	 */
	private void notifyLoginStateChange(LoginState mLoginState,LoginState mcurrentState) {
		if (mMyYunboFragment != null) {
			mMyYunboFragment.onLoginStateChange(mLoginState,mcurrentState, gTabindex == TAB_INDEX_MYYUNBO);
		}
		// 登录成功后拉取播放记录
		if(mcurrentState == LoginState.LOGINED) {
			PlayRecordCache.clearAll();
			TaskExecutor.execute(
					new Runnable() {

						@Override
						public void run() {
							// Created lazily on the worker thread and reused on later logins.
							if(playRecordService==null)playRecordService=new PlayRecordService(TVCloudActivity.this);
							playRecordService.queryPlayRecords(null, 0, 50);
							//加载收藏
							playRecordService.queryCollections(null, 0, 100);
						}
					}
					);		
		} else {
			PlayRecordCache.clearAll();			
		}
	}
	
    /**
     * Latest states from onChange, read later by the posted Runnable; if two changes arrive before
     * it runs, both posted runs use the newer pair.
     */
    private UserManager.LoginState mlastState;
    private UserManager.LoginState mcurrentState;
	@Override
	public void onChange(LoginState lastState, final LoginState currentState,
			Object obj) {
		// The fragment update is posted to sHandler so that it runs on the main thread.
		LogUtil.logDebug("Fragment", "onChange LoginState:"+lastState+",currentState:"+currentState+",USERID:"+UserManager.getInstance().getUserId());	
		mlastState = lastState;
		mcurrentState = currentState;
		sHandler.post( new Runnable() {

			@Override
			public void run() {
				notifyLoginStateChange(mlastState,mcurrentState);
			}
		});
	}

	/**
	 * Tab image that last gained focus; TabFocusListener resets it to its plain drawable before
	 * highlighting the new one.
	 */
	public ImageView lastImageView = null;

	/**
	 * Sets the plain drawable of one tab image; null is ignored and an unknown id leaves the image
	 * unchanged.
	 */
	private void resetImgeView(ImageView imageView) {
		if(imageView!=null){
			if (imageView.getId() == R.id.imageView1) {
				imageView.setImageResource(R.drawable.image01);
			}else if (imageView.getId() == R.id.imageView2) {
				imageView.setImageResource(R.drawable.image02);
			}else if (imageView.getId() == R.id.imageView3) {
				imageView.setImageResource(R.drawable.image03);
			}else if (imageView.getId() == R.id.imageView4) {
				imageView.setImageResource(R.drawable.image04);
			}else if (imageView.getId() == R.id.imageView5) {
				imageView.setImageResource(R.drawable.image05);
			}
		}
	}

	/**
	 * Puts the plain drawable on all five tab images at once.
	 */
	private void resetImgeView() {
		imageView1.setImageResource(R.drawable.image01);
		imageView2.setImageResource(R.drawable.image02);
		imageView3.setImageResource(R.drawable.image03);
		imageView4.setImageResource(R.drawable.image04);
		imageView5.setImageResource(R.drawable.image05);		
	}

	/**
	 * Sets the "selected" variant, the look TabFocusListener gives a focused tab.
	 */
	private void setSelectView(ImageView imageView) {
		if (imageView.getId() == R.id.imageView1) {
			imageView.setImageResource(R.drawable.image01_selected);
		}else if (imageView.getId() == R.id.imageView2) {
			imageView.setImageResource(R.drawable.image02_selected);
		}else if (imageView.getId() == R.id.imageView3) {
			imageView.setImageResource(R.drawable.image03_selected);
		}else if (imageView.getId() == R.id.imageView4) {
			imageView.setImageResource(R.drawable.image04_selected);
		}else if (imageView.getId() == R.id.imageView5) {
			imageView.setImageResource(R.drawable.image05_selected);
		}
	}

	
	/**
	 * Sets the "sel" variant, the look TabFocusListener gives the current tab when it is not
	 * focused.
	 */
	private void setFocusView(ImageView imageView) {
		if (imageView.getId() == R.id.imageView1) {
			imageView.setImageResource(R.drawable.image01_sel);
		}else if (imageView.getId() == R.id.imageView2) {
			imageView.setImageResource(R.drawable.image02_sel);
		}else if (imageView.getId() == R.id.imageView3) {
			imageView.setImageResource(R.drawable.image03_sel);
		}else if (imageView.getId() == R.id.imageView4) {
			imageView.setImageResource(R.drawable.image04_sel);
		}else if (imageView.getId() == R.id.imageView5) {
			imageView.setImageResource(R.drawable.image05_sel);
		}
	}

	 
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.logDebug("Tvcloud", "onDestroy");
		ToastUtil.release();
		
		// Matches the registration in initWifiState.
		unregisterReceiver(wifiStateBroadcastReceiver);
		killCurrentActivity();
		ServiceManager.getInstance().shutdown();
		 // Ends the whole process after cleanup, which also stops the clock thread and drops every
		 // static value.
		 android.os.Process. killProcess(android.os.Process. myPid());

	}
	/**
	 * Unbinds the download service, releases reporters, clears category counts and reports run
	 * time from app_starttime to now.
	 */
	private void killCurrentActivity() {
		mServiceHelper.unbindDownloadService(this);
		HaboReporter.getInstance().release();
		CategoryLabels.typeCounts.clear();
		StatisticsReporter.getInstance().reportAppDuration(app_starttime, System.currentTimeMillis());
	}
	@Override
	protected void onStart() {
		super.onStart();
		
	    // Decoded on every start and recycled in onStop, so the bitmap is held only while the
	    // activity is visible.
	    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.main);  
	    
	    BitmapDrawable bd= new BitmapDrawable(getResources(), bitmap);
	    relativeLayout.setBackgroundDrawable(bd);
	}

	@Override
	protected void onResume() {		
		super.onResume();
		LogUtil.logDebug("TVCloudActivity", "TVCloudActivity:onResume");
		if(vodRetCode!="Succeed") {
			switchTabs(gTabindex,false);
			vodRetCode = "Succeed";
		}
		Analytics.onPageStart("TVCloudActivity"); 
		Analytics.onResume(this);
	}
	
	@Override
	public void onPause(){
	  super.onPause();
	  Analytics.onPageEnd("TVCloudActivity"); 
	  Analytics.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The drawable is detached and replaced by a transparent colour before recycling, so the
		// view never draws a recycled bitmap.
		if(relativeLayout.getBackground() instanceof BitmapDrawable){
			BitmapDrawable  bitmapDrawable = (BitmapDrawable) relativeLayout.getBackground();
			relativeLayout.setBackgroundColor(Color.TRANSPARENT);
			bitmapDrawable.setCallback(null);

			// 释放背景位图
			bitmapDrawable.getBitmap().recycle();
		}	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtil.logDebug("TVCloudActivity", "TVCloudActivity:onActivityResult,resultCode:"+resultCode);
		Bundle bundle = null;
		// Branches on resultCode, not requestCode, so any started activity that returns these
		// codes is handled here.
		switch(resultCode) {
		case ACTIVITY_RETCODE:
			bundle = data.getExtras();
			// The returned code is acted on in onResume, which runs after this method when the
			// activity comes back.
			vodRetCode = bundle.getString(RETURN_CODE_STRING);
			LogUtil.logDebug("TVCloudActivity", "TVCloudActivity:onActivityResult,vodRetCode:"+vodRetCode);
			if(data!=null) {
				// -1 means no tip was requested; other values go to showCancelPrivatePwdTip, which
				// acts only on 10000 to 10002.
				int tip_mode = data.getIntExtra("private_input_mode", -1);
				if(tip_mode!=-1) {
					showCancelPrivatePwdTip(tip_mode);
				}

			}
			break;
		case CYCLEPLAY_RETCODE:
			// The result is passed on only while hot-play is visible.
			if(mHotplayFragment.isVisible()) mHotplayFragment.onCyclePlayResult(bundle);
			
			break;
		}
	}


	/**
	 * True when the id is one of the current tab image ids; e.g. imageView3's id gives false when
	 * live play is off, since initZhibo removed it from ImageIDs.
	 */
	private boolean findFocusOnMyView(int id){
		boolean bFind = false; 
		int[] tempImageIDs = ImageIDs;
		for (int i = 0; i < tempImageIDs.length; i++) {
			if(id ==tempImageIDs[i]){
				bFind =true; 
				break;
			}
		}
		
		return bFind;
		
	}

	/**
	 * For a tab-image id, true when the key is left and the view is the previous tab, right and it
	 * is the next tab, or up or down with the index in range. Example: index 2, FOCUS_LEFT, view
	 * ImageIDs[1] gives true. The gTabindex parameter hides the field of the same name.
	 */
	private boolean isFocusOnMyView(int currentViewId,int gTabindex,int keyCode){
		boolean findFocusOnMyView = false; 
		int[] tempImageIDs = ImageIDs;
		for (int i = 0; i < tempImageIDs.length; i++) {
			if(currentViewId ==tempImageIDs[i]){
				findFocusOnMyView =true;
				break;
			}
		}
		boolean isFocusOnMyView = false;
		if(findFocusOnMyView){
			if((keyCode==FOCUS_LEFT)&&(gTabindex-1)>=TAB_START_INDEX && currentViewId==tempImageIDs[gTabindex-1]){
				isFocusOnMyView =true;

			}else if(keyCode==FOCUS_RIGHT&&(gTabindex+1)<=TAB_COUNT-1&& currentViewId==tempImageIDs[gTabindex+1]){
				isFocusOnMyView =true;
			}else if(((FOCUS_UP == keyCode)||(FOCUS_DOWN==keyCode))&&
					(gTabindex>=TAB_START_INDEX)&&(gTabindex<=TAB_COUNT-1)&&(findFocusOnMyView || currentViewId==ImageIDs[gTabindex]) ){
				isFocusOnMyView =true;
			}
		}

		return isFocusOnMyView;
	}

	
	/**
	 * Same membership test as findFocusOnMyView but on a View; null gives false.
	 */
	private boolean isMenu(View v ){

		if(v != null){
			for (int i = 0; i < ImageIDs.length; i++) {
				if(v.getId() ==ImageIDs[i]){
					return true;
				}
			}
		}
		return false;
	}
	// 如果此页面没有在第一层单独处理，就有子fragment处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with focus in content first lets hot-play leave full screen, otherwise focus goes
		// back to the current tab image. Back on a tab row other than tab 0 jumps to tab 0. On tab
		// 0 a second press within three seconds writes ISCRASH 1, stops playback and reaches
		// super.onKeyDown.
		log.logDebug("onKeyDownKeyEvent keyCode:"+keyCode+" isvisible:"+(mHotplayFragment.isVisible())+" isplaymode:"+mHotplayFragment.isFullScreen());
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			if(IsfocusOnTabs() == false){							
				boolean bfulkey = false;
				if(mHotplayFragment.isVisible()){
					bfulkey = mHotplayFragment.exitFullScreen();										
				}
				LogUtil.logDebug("hotPlay", "focus problem");
				if(bfulkey == false){
					switchTabs(gTabindex,false);
				}
				return true;
			}else{
				if(gTabindex>0){
					switchTabs(0,false);
					return true;
				}else{
					// Example: a first press at 0 ms shows the toast and stores the time; a press
					// at 2000 ms is within 3000 and goes on to the exit steps; one at 4000 ms
					// shows the toast again.
					if((System.currentTimeMillis() - mLastBackStraceKeyTime) > BackStraceKeyInterval){
						ToastUtil.show(this, getString(R.string.quit_yunbo),3);
						mLastBackStraceKeyTime = System.currentTimeMillis();
						return true;
					}
					LogUtil.logError("tuichu", "tuichu");
					sharePrefence = new PrefsHelper(this);
					sharePrefence.putInt("ISCRASH", 1);
					PlayerController.getInstance().stopPlay();
				}
			}
		}else if(keyCode == KeyEvent.KEYCODE_MENU ){	
			// The menu is held back only on the my-yunbo tab while logged in; the key is consumed
			// either way.
			if ( !(gTabindex==TAB_INDEX_MYYUNBO &&UserManager.getInstance().isLogined())){
				mOptionsMenuWindow.show();
			}
			return true;
		}
		View focusView = this.getCurrentFocus();
		
		log.logDebug("onKeyDown focusView="+focusView+",keyCode="+keyCode+",gTabindex="+gTabindex);
	
		// 如果焦点落在菜单上
		if(isMenu(focusView)){
			if(keyCode==KeyEvent.KEYCODE_DPAD_LEFT){
				View focusSearch = focusView.focusSearch(FOCUS_LEFT);
				if(null!=focusSearch && (gTabindex>=1)){
					switchTabs(gTabindex-1,false);
					return true;
				}
			}else if(keyCode==KeyEvent.KEYCODE_DPAD_RIGHT){
				View focusSearch = focusView.focusSearch(FOCUS_RIGHT);
				log.logDebug("onKeyDown next view ="+focusSearch);
				if(null!=focusSearch && (gTabindex<TAB_COUNT-1)){
					switchTabs(gTabindex+1,false);
					return true;
				}
				
			}else if(keyCode==KeyEvent.KEYCODE_DPAD_UP){// 第一层的的焦点处理
				View focusSearch = focusView.focusSearch(FOCUS_UP);
				if(null==focusSearch || findFocusOnMyView(focusSearch.getId()) ){
					RequestImageViewFocus(gTabindex);
					return true;
				}
			}else if(keyCode==KeyEvent.KEYCODE_ENTER){
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
				// 焦点移到当前tab的内容上
				tabRequestFocus();
				return true;
			}
		}else{
			// Outside the tab row only a visible my-yunbo fragment gets the key; otherwise false
			// reports it as unhandled.
			if (mMyYunboFragment!= null && mMyYunboFragment.isVisible())
			{
				return mMyYunboFragment.dispatchKey(keyCode, event,focusView);
			}
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Mode 10000 picks the "opened" text and falls through to the display steps; 10001 and 10002
	 * keep the "closed" text; any other mode does nothing. Removing a pending hide first restarts
	 * the 2-second delay when tips arrive in quick succession.
	 */
	public  void showCancelPrivatePwdTip(int mode) {
		if(cancelPrivatePwdRL==null) cancelPrivatePwdRL = (RelativeLayout)findViewById(R.id.cancel_yunbo_private_pwd);
		if(operatePwdResultTextView==null) operatePwdResultTextView = (TextView) findViewById(R.id.tv_operate_private_pwd_result);
		int tip_resid=R.string.close_private_pwd_success;
		switch(mode) {		         
		case 10000:
			tip_resid= R.string.open_private_pwd_success;
		case 10001:
		case 10002:
			operatePwdResultTextView.setText(tip_resid);
			cancelPrivatePwdRL.setVisibility(View.VISIBLE);
			privatePwdTipHandler.removeMessages(CANCEL_PRIVATE);
			privatePwdTipHandler.sendEmptyMessageDelayed(CANCEL_PRIVATE,2000);
			break;
		}
	}
	/**
	 * Message code for hiding the private-password tip.
	 */
	private final int CANCEL_PRIVATE =1000;
	/**
	 * Built with the main-thread looper when the activity object is created; its only job is
	 * hiding the tip after the delay.
	 */
	private Handler privatePwdTipHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			
			case CANCEL_PRIVATE:
				cancelPrivatePwdRL.setVisibility(View.GONE);
				break;
			}
		};
	};
	public boolean IsCurTab(int tabindex) {
		return gTabindex == tabindex;
	}
	/**
	 *  请求当前tab内容区域的焦点
	 */
	private void tabRequestFocus(){
		//获取当前的TAB contentView，让第一个可以画面获取焦点
		log.logDebug("tabRequestFocus lastFragment="+lastFragment);
			// Focus goes to the first child of the fragment's root, or to the root when it has no
			// children; nothing happens before a fragment has been shown or while its view is not
			// yet created.
			if(lastFragment !=null){				
				ViewGroup tabContentView = (ViewGroup) lastFragment.getView();
				if(tabContentView != null){
					log.logDebug("tabRequestFocus tabContentView="+tabContentView.getChildAt(0));
					if(tabContentView.getChildAt(0)!=null) {
						log.logDebug("tabRequestFocus tabContentView= getchanat  "+tabContentView.getChildAt(0));
						tabContentView.getChildAt(0).requestFocus();
					}else
					{
						log.logDebug("tabRequestFocus tabContentView= sss  "+tabContentView);
						((ViewGroup)tabContentView).requestFocus();
					}
				}
			}		
	}

	/**
	 * Looks up the fragment through gTabindex rather than lastFragment.
	 */
	private void tabClearFocus(){
		log.logDebug("tabClearFocus lastFragment="+lastFragment);		
		getFragmentTrans(gTabindex).clearFocus();	
	}

	/**
	 * Focusing the image triggers TabFocusListener, which updates drawables and switches tabs when
	 * needed.
	 */
	public  void RequestImageViewFocus(int index){
		LogUtil.logDebug("TVCloudActivity", "RequestTabFocus index="+index+",Thread.currentThread().getId():"+Thread.currentThread().getId());
		if(index>=TAB_START_INDEX && index<=TAB_COUNT){
			int[] tempImageIDs = ImageIDs;
			ImageView tempimageView = (ImageView) findViewById(tempImageIDs[index]);
			LogUtil.logDebug("TVCloudActivity:", "RequestTabFocus ImgIds[index]:"+tempImageIDs[index]+",tempimageView:"+tempimageView);
			tempimageView.requestFocus();
		}
	}
	// 设置的只是背景，并没有设置获取焦点
	public  void setSelectedView(int index){
		// Uses the "selected" drawable, the same look a focused tab gets.
		LogUtil.logDebug("TVCloudActivity", "setMyYunboSelectedView index="+index+",Thread.currentThread().getId():"+Thread.currentThread().getId());
		if(index>=TAB_START_INDEX && index<=TAB_COUNT){
			ImageView tempimageView = (ImageView) findViewById(ImageIDs[index]);
			setSelectView(tempimageView);
		}
	}
	
	// 当前焦点是否落在tabs 上
	public boolean IsfocusOnTabs(){
		// Scans the first TAB_COUNT ids, relying on initZhibo having set TAB_COUNT and ImageIDs
		// together.
		boolean bfocus = false;
		int[] tempImageIDs = ImageIDs;
		for (int i = 0; i < TAB_COUNT; i++) {
			ImageView theView = (ImageView) findViewById(tempImageIDs[i]);
			 if( theView.isFocused()){
				 bfocus = true;
				 break;
			 }
			 
		}
		
		
		return bfocus;
	}
	
	// 切换顶部tab及对应的Fragment
	public void switchTabs(int index,boolean notrequestFocus){
		LogUtil.logDebug("TVCloudActivity","switchTabs index="+index+",Thread.currentThread().getId():"+Thread.currentThread().getId());
		// Stored before requestFocus, so the focus listener, which fires during that call, sees
		// the tab already current and does not call switchTabs again.
		gTabindex = index;	
		if(index>=TAB_START_INDEX && index<TAB_COUNT){
			int[] tempImageIDs = ImageIDs;
			ImageView tempimageView = (ImageView) findViewById(tempImageIDs[index]);
			
			LogUtil.logDebug("TVCloudActivity:", "switchTabs fun ImgIds[index]:"+tempImageIDs[index]+",tempimageView:"+tempimageView);
			// Callers pass true when they place focus themselves, as onKeyEndEvent does.
			if(notrequestFocus==false){
				tempimageView.requestFocus();
			}
		}
		// Playback stops on every tab other than 0, the hot-play tab.
		if(index!=0){
			PlayerController.getInstance().stopPlay();		  
		}
		// Two tables because the same index names different fragments; e.g. index 2 is my-yunbo
		// without live play and live play with it. An out-of-range index changes no fragment.
		if (!Settings.liveplayEnabled){
			switch (index) {
			case 0:
				changeFragment(mHotplayFragment,"hotplay",null,notrequestFocus);
				break;
			case 1:
				changeFragment(mChannelFragment,"channel",null,notrequestFocus);
				break;
			case 2:
				changeFragment(mMyYunboFragment,"myyunbo",null,notrequestFocus);
				break;
			case 3:
				changeFragment(mMoreFragment,"more_setting",null,notrequestFocus);
				break;		
			default:
				break;
			}
		}else{
			switch (index) {
			case 0:
				changeFragment(mHotplayFragment,"hotplay",null,notrequestFocus);
				break;
			case 1:
				changeFragment(mChannelFragment,"channel",null,notrequestFocus);
				break;
			case 2:
				changeFragment(mLiveplayFragment,"livePlay",null,notrequestFocus);
				break;
			case 3:
				changeFragment(mMyYunboFragment,"myyunbo",null,notrequestFocus);
				break;
			case 4:
				changeFragment(mMoreFragment,"more_setting",null,notrequestFocus);
				break;		
			default:
				break;
			}
		}
		
	}
	/**
	 * Maps a tab index to its fragment through the TAB_INDEX_* values; returns null for an index
	 * with no tab.
	 */
	private FocusFragment getFragmentTrans(int index){
		LogUtil.logDebug("TVCloudActivity", "getCurFragmentTrans,tabIndex:"+index);
				
		if(!Settings.liveplayEnabled){
			if(index == TAB_INDEX_HOTPLAY){	
				return  (mHotplayFragment);				
			}else if(index == TAB_INDEX_CHANNEL){
				return (mChannelFragment);			
			}else if(index == TAB_INDEX_MYYUNBO){
				return (mMyYunboFragment);                   
			}else if(index == TAB_INDEX_MORE){
				return (mMoreFragment);
			}				
		}else{
			if(index == TAB_INDEX_HOTPLAY){	
				return  (mHotplayFragment);				
			}else if(index == TAB_INDEX_CHANNEL){
				return (mChannelFragment);			
			}else if(index == TAB_INDEX_LIVEPLAY){
				return (mLiveplayFragment);			
			}else if(index == TAB_INDEX_MYYUNBO){
				return (mMyYunboFragment);                   
			}else if(index == TAB_INDEX_MORE){
				return (mMoreFragment);
			}		
		}
		
				
		LogUtil.logDebug("TVCloudActivity", "getCurFragmentTrans,return null");
		return null;
	}	
	/**
	 * Sets tag true before focusing, so TabFocusListener draws the current-tab look instead of the
	 * focused one for this change.
	 */
	public void setTabFocusNotSelect(int index){		
		LogUtil.logDebug("TVCloudActivity", "setTabFocusNotSelect index="+index+",Thread.currentThread().getId():"+Thread.currentThread().getId());
		if(index>=TAB_START_INDEX && index<=TAB_COUNT){
			ImageView tempimageView = (ImageView) findViewById(ImageIDs[index]);
			tempimageView.setTag(true);
			tempimageView.requestFocus();
		}
	}
	
	 /**
	  * Does nothing when f is already shown. Moving to a higher index slides with
	  * move_in/move_out, to a lower one with move_in2/move_out2, and an equal index has no
	  * animation; e.g. tab 1 to 3 uses move_in/move_out and gOldTabindex becomes 3. A fragment is
	  * added on first use and shown afterwards.
	  */
	 private synchronized void changeFragment(FocusFragment f,String thisFragmentId, Fragment mInnerFragment,boolean isFirstChange) {
         if (lastFragment != f) {
        	log.logDebug("fun f="+f+" lastfragment="+lastFragment) ; 
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        	if (gTabindex > gOldTabindex) {
        		ft.setCustomAnimations(R.anim.move_in, R.anim.move_out);
        	} else if (gTabindex < gOldTabindex) {
        		ft.setCustomAnimations(R.anim.move_in2,R.anim.move_out2);
        	}
 			if(lastFragment != null  && lastFragment != f){
 				ft.hide(lastFragment);
 	        }
 			
 			if(!f.isAdded()){ 
 	        	ft.add(R.id.frame_main, f);
 			}else{
 				ft.show(f);
 			}	        
            // Allowing state loss lets the switch commit even after state has been saved, in which
            // case the change is not kept if the activity is restored.
            ft.commitAllowingStateLoss();
            gOldTabindex = gTabindex;
            lastFragment = f;   
            lastFragmentId = thisFragmentId;
          }
      }

	 /**
	  * Only CONNECTIVITY_ACTION updates the icon: connected Ethernet shows the wired icon,
	  * connected Wi-Fi picks by signal strength, any other active network state shows no signal,
	  * and no active network shows the no-network icon.
	  */
	 public class wifiStateChange extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent!=null){
				
				String action = intent.getAction();
				ImageView img = (ImageView) findViewById(R.id.main_network_token);
				if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {  
				    ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

				    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				    if(networkInfo != null)
				    {
				    	LogUtil.logDebug("Connectivity_change", "Connectivity/"+networkInfo.getState()+"type"+networkInfo.getType());
					    if(networkInfo.getState() == NetworkInfo.State.CONNECTED && networkInfo.getType()== ConnectivityManager.TYPE_ETHERNET){
					    	img.setImageDrawable(TVCloudActivity.this.getResources().getDrawable(R.drawable.netline_icon));
					    	LogUtil.logDebug("Connectivity_change", "Connectivity/"  + "TYPE_ETHERNET");
					    }else if(networkInfo.getState() == NetworkInfo.State.CONNECTED&&networkInfo.getType() == ConnectivityManager.TYPE_WIFI){
					    	WifiManager wifiManager = (WifiManager) TVCloudActivity.this.getSystemService(WIFI_SERVICE);    
			            	WifiInfo info = wifiManager.getConnectionInfo();	
			            	// When no connection info is returned the icon is left as it was.
			            	if(info != null)
			            	{
			            		int rssi = info.getRssi();
						    	// 信号强度在-50到-100之间显示弱信号，其余显示满信号
			            		LogUtil.logDebug("Connectivity_change", "Connectivity/"+networkInfo.getState()+"type"+networkInfo.getType()+" wifi signal level="+rssi );
								    	// RSSI is in dBm; e.g. -65 falls in the range and shows
								    	// low, while -45 shows full.
								    	if (rssi <= -50 && rssi >= -100) {//低信号
				                            	img.setImageDrawable(TVCloudActivity.this.getResources().getDrawable(R.drawable.wifi_signal_low));
								    	} else {
								    		img.setImageDrawable(TVCloudActivity.this.getResources().getDrawable(R.drawable.wifi_full_signal));
								    	}	
						    	}		    		
					    }else {					    	
					    	img.setImageDrawable(TVCloudActivity.this.getResources().getDrawable(R.drawable.wifi_no_signal));
					    }			    	
				    }
				    else
				    {
				    	img.setImageDrawable(TVCloudActivity.this.getResources().getDrawable(R.drawable.wifi_no_network));
				    }				    	
				}
			}
		}
	}

	/**
	 * Called when a fragment's focus reaches its left or right edge. It moves to the neighbouring
	 * tab if one exists, tells that fragment which side focus enters from, switches without the
	 * switch's own focus request, then focuses the tab image with tag true. Example: right end on
	 * tab 2 of 5 goes to tab 3; on the last tab it does nothing.
	 */
	@Override
	public void onKeyEndEvent(KeyEndType Keyend) {
		LogUtil.logWarn("TVCloudActivity", "onKeyEndEvent:" + Keyend);
		if (Keyend == KeyEndType.KEY_RIGHT_END) {
				if((gTabindex +1)<TAB_COUNT){
					// switchTabs stores the same value again, and changeFragment compares it with
					// gOldTabindex to choose the rightward slide.
					gTabindex = gTabindex + 1;
					getFragmentTrans(gTabindex).setEnterDirection(EnterDirection.ENTER_FLAGMENT_RIGHT);
					switchTabs(gTabindex,true);		
					LogUtil.logDebug("TVCloudActivity", "onKeyEndEvent gTabindex:"+gTabindex);
					int[] tempImageIDs = ImageIDs;
					ImageView tempimageView = (ImageView) findViewById(tempImageIDs[gTabindex]);
					tempimageView.setTag(true);
					tempimageView.requestFocus();
					LogUtil.logDebug("TVCloudActivity:", "onKeyEndEvent switchTabs ImgIds[index]:"+tempImageIDs[gTabindex]+",tempimageView:"+tempimageView);
				}		
		} else if (Keyend == KeyEndType.KEY_LEFT_END) {	

			LogUtil.logWarn("TVCloudActivity", "onkeyend left :"+Keyend+" gtabindex=="+gTabindex+" mmState=");
				if((gTabindex -1)>= TAB_START_INDEX){
					gTabindex = gTabindex - 1;
					getFragmentTrans(gTabindex).setEnterDirection(EnterDirection.ENTER_FLAGMENT_LEFT);
					switchTabs(gTabindex,true);
					ImageView tempimageView = (ImageView) findViewById(ImageIDs[gTabindex]);
					tempimageView.setTag(true);
					tempimageView.requestFocus();
			}
		}

	}

	@Override
	public void onOpenFullScreen(boolean isopen) {
		// INVISIBLE hides the header while hot-play is full screen but keeps its space in the
		// layout.
		log.logDebug("onOpenFullScreen isopen:"+isopen);
		if(isopen) {
			mLayoutHead.setVisibility(View.INVISIBLE);
		}else {
			mLayoutHead.setVisibility(View.VISIBLE);
		}
	}

}
