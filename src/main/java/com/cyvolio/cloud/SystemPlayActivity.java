/*
 * Plays a video through Android's MediaPlayer, which opens a local proxy URL that a MediaServer
 * instance builds from the selected stream's address. Startup runs in stages. onCreate creates the
 * MediaServer and a background looper thread, then asks an EpisodeManager for stream addresses,
 * and the reply reaches tvGetVodUrlHandler, which calls init and tryToLaunchPlayer. Playback
 * starts only once the URL state is URL_READY and the surface exists; whichever of the two comes
 * last calls startPlayerIfNecessary. MediaPlayer callbacks drive the buffering statistics, the
 * loading overlay and the move to the next episode, while a once-per-second timer task copies the
 * play position into mPlayingTime and the seek bar. Switching resolution, episode or playlist
 * resets shared counters and either prepares the player again or rebuilds the EpisodeManager.
 */
package com.cyvolio.cloud;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvolio.cloud.action.login.LoginActivity;
import com.cyvolio.cloud.manager.EpisodeManager;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.IntentUrlParser;
import com.cyvolio.cloud.model.PlaySourceListSources;
import com.cyvolio.cloud.player.ExtraData;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlayErrorToast;
import com.cyvolio.cloud.player.PlaybackChoice;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.player.StreamInfo;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.mediaserver.MediaServer;
import com.cyvolio.mediaserver.SpeedInfo;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Deprecation warnings are suppressed for the whole activity; SurfaceHolder.setType with
 * SURFACE_TYPE_PUSH_BUFFERS in initSurfaceHolder is one deprecated call it makes.
 */
@SuppressWarnings("deprecation")
public class SystemPlayActivity extends BasePlayActivity
{
	public static final String TAG = SystemPlayActivity.class.getName();
	private ClassLogger log = new ClassLogger(SystemPlayActivity.class);

	private ProgressBarDialog mDialog;

	/**
	 * Video size as reported by the MediaPlayer. Both stay 0 until onPrepared or
	 * onVideoSizeChanged fills them, and changeScreenSize returns early without resizing while
	 * either one is 0.
	 */
	private int mVideoWidth;
	private int mVideoHeight;
	/**
	 * Holder of mSurfaceView, taken in initSurfaceHolder. startPlayer hands it to the player as
	 * the display, and onPrepared sets its buffer to the video size.
	 */
	private SurfaceHolder mSurfaceHolder;

	/**
	 * Runs PlayProgressTask every second. startTimer creates it lazily, and stopTimer cancels it
	 * and sets it to null, so a later startTimer builds a fresh Timer; a cancelled java.util.Timer
	 * cannot schedule new tasks.
	 */
	private Timer mTimer;
	/**
	 * Proxy URL returned by MediaServer.getProxyUrl. The MediaPlayer opens this URL, not the
	 * stream address from getVodUrl.
	 */
	private String mUrl;
	
	/**
	 * States of mUrl. READY means a proxy URL exists but the player has not started. PLAYING is
	 * set by startPlayerIfNecessary. WAIT is set while addresses are pending (onCreate,
	 * saveAndInit). STOP is set after exit or a failed proxy request.
	 */
	private static final int URL_READY = 0;
	private static final int URL_PLAYING = 1;
	private static final int URL_WAIT = -1;
	private static final int URL_STOP = -2;

	private int mUrlStatus = URL_STOP;  
	/**
	 * The starting values come from Settings and are overwritten with the real screen size in
	 * onCreate; calScaleSizeForMygica may also change mScreenHeight in place.
	 */
	private int mScreenWidth = Settings.counterP;   // 横屏状态下的长度
	private int mScreenHeight = Settings.counterO; // 横屏状态下的高度

	/**
	 * Kept in step with the surface by the holder callbacks. startPlayerIfNecessary and onResume
	 * touch the player only while it is true.
	 */
	private boolean mIsSurfaceViewCreated = false;

	/**
	 * Used by the speed callback: after at least MAX_WAIT_TIME seconds of buffering at zero speed
	 * with peers present, playback jumps ADJUST_TIME seconds ahead.
	 */
	private static final int ADJUST_TIME = 3;
	private static final int MAX_WAIT_TIME = 6;
	
	/**
	 * Uptime stamps, in seconds, of ordinary stall ends. helpBuffer trims entries older than 10 s
	 * and forces a pause when three recent entries remain.
	 */
	private ArrayList<Long> helpBufferArrayList = new ArrayList<Long>();

	/**
	 * True from switchVideoResolution until the following continuePlay. While set, continuePlay
	 * seeks back to mPlayingTime, startBuffer ignores stalls, and onCompletion does not treat the
	 * end of the old stream as the end of the episode.
	 */
	private boolean mIsSwithch = false;
	/**
	 * Together with the selected ratio, lets changeScreenSize skip a repeat call for the ratio
	 * already applied. It is cleared wherever the layout must be applied again, such as a new
	 * episode or a resolution switch in ratio type 0.
	 */
	private boolean mIsSwitchSize = false;

	private long mLoadingStart = 0; 	//记录开始缓存的时间(ms)
	/**
	 * Uptime of the last stall end seen by bufferOperate; a stall end that comes less than one
	 * second after the previous one is not counted.
	 */
	private long mLastBufferTime = 0;

	/**
	 * Message codes for asyncThreadHandler, handled on the background looper thread.
	 */
	private static final int MSG_DESTROYPLAYER = 1000;
	private static final int CALCULATE_NETWORK = 1001;

	/**
	 * Created inside AsyncLooperThread.run after Looper.prepare, so its messages run on that
	 * thread. onDestroy quits that looper through it.
	 */
	private Handler asyncThreadHandler;
	private SystemPlayActivity.AsyncLooperThread mAsyncThread;
	
	/**
	 * Created in onCreate, then released and set to null in exit; tryToLaunchPlayer does nothing
	 * while it is null.
	 */
	private MediaServer mMediaServer = null;
	
	/**
	 * Set by preEixt and saveAndInit. While true, the next startPlayer keeps the existing
	 * MediaPlayer and its listeners instead of building a new one, and continuePlay skips
	 * setVideoBeginTime. onResume clears it.
	 */
	private boolean willPlayNextEpisode = false;
	
	/**
	 * Set in onPause and onStop, and checked in onResume to decide whether a paused player should
	 * be restarted.
	 */
	private boolean isBackground = false;
	/**
	 * Marks that onCreate opened the login screen. The first onResume after that consumes the flag
	 * and leaves the player alone, because onActivityResult requests the addresses on this path.
	 */
	private boolean isGoToLogin = false;
	
	/**
	 * Source label passed to buffer records and speed reports. It is assigned only here, so it
	 * stays "vod".
	 */
	private String mCurrentSource = "vod"; 
	
	/**
	 * Handles EpisodeManager replies on the main thread. Codes 1011 and 5003 carry a status in
	 * arg1 and go to onGetVodUrlFinished. The exception is code 1011 with status -10 while not
	 * logged in: that opens LoginActivity with request code 0, and onActivityResult retries the
	 * request. Code 5009 with arg1 0 reloads the addresses and launches the player; any other arg1
	 * shows an error toast and exits.
	 */
	public Handler tvGetVodUrlHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case 1011:
				case 5003:
					int result = msg.arg1;
					if(msg.what == 1011 && result == -10
							&& UserManager.getInstance().isLogined() == false)
					{
						Intent intent = new Intent(SystemPlayActivity.this,LoginActivity.class);
						intent.putExtra("login_tips", "云点播需要登录才能使用");
						startActivityForResult(intent, 0);
						break;
					}
					LogUtil.logDebug("handleMessage", "what:"+msg.what);
					onGetVodUrlFinished(result);
					break;
				case 5009:
					int code = msg.arg1;
					if(code == 0)
					{
						mVodUrls = episodeManager.getVodUrls();
						init();
						tryToLaunchPlayer();
					}
					else
					{
						ToastUtil.showToast(SystemPlayActivity.this, "获取播放地址失败", Toast.LENGTH_LONG);
						exit(true);
					}
					break;
				default: break;
			}	
		}
	};

	/**
	 * Main-thread handler for UI updates. Code 101, sent once a second by PlayProgressTask, moves
	 * the captions, seek bar and elapsed-time text to mPlayingTime. Code 8 adds a speed sample
	 * when the play mode is a special type. Code 4 ends the activity with a task-creation error.
	 */
	private Handler mCallBackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what)
			{
				case 8:
					if(mCurPlayMode.isSpecialType())
					{
						total_speed += msg.arg1;
						total_num ++;
						mPlaySpeed.setText(convertNetSpeed(msg.arg1,1));
					}
					break;
				case 4:
					log.logDebug("KankanTaskInfo.FAILED");
					ToastUtil.dismissDialog(mDialog);
					ToastUtil.showToast(SystemPlayActivity.this, getString(R.string.info_for_kankan_create_task_error), Toast.LENGTH_LONG);
					exit(true);
					finish();
					break;
				case 101:
					mCaptionTextView.updateCaption(mPlayingTime);
					if (mSystemPlayer != null) {
						mSeekBar.setProgress(mPlayingTime);
					}
					// 同步播放时间和时间滚动条
					mPlayedTime.setText(ToastUtil.formatTime(mPlayingTime));
					break;
				default: break;
			}
		}
	};
	
	/**
	 * Sum of speed samples and their count, fed by the MediaServer speed callback and by message
	 * 8. reportSpeed averages them as total_speed/1024/total_num and resets both. For example,
	 * samples 204800 and 409600 give 614400/1024/2 = 300.
	 */
	private float total_speed = 0;
	private int  total_num = 0;
	/**
	 * False until the first stall end after each load. startBuffer, endBuffer and
	 * getBufferReportType use it to tell the first buffering from later ones, and seekToBySecond
	 * counts a seek as a drag only once it is true.
	 */
	private boolean has_first_bufferd = false;
	
	/**
	 * Returning from any screen while still logged out closes the player. Request code 0 comes
	 * from the login screens opened by onCreate and tvGetVodUrlHandler. After a successful login
	 * it asks EpisodeManager again for the current index's addresses and drops the old player
	 * reference, so playback restarts through tvGetVodUrlHandler.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		LogUtil.logDebug("xxx", "state:"+UserManager.getInstance().isLogined());
		if(UserManager.getInstance().isLogined() == false)
		{
			destroyPlayer();
			finish();
			return;
		}
		if(requestCode == 0)
		{
			showLoadingState();
			// 再去发一下请求
			this.mObtainVodurl = true;
			this.episodeManager.setIndex(this.episodeManager.getIndex());
			this.episodeManager.next(tvGetVodUrlHandler);
			showActionTip(getString(R.string.player_obtaining_video), -1);
			this.mDialogTip.setEnabled(true);
			this.mDialogTip.dismissDialog();
			this.mSystemPlayer = null;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Records the load start, asks MediaServer for a proxy URL of the selected stream and marks it
	 * ready. A null or empty proxy URL ends the activity with an error toast. Nothing happens
	 * while mMediaServer is null, for example after exit has released it.
	 */
	@Override
	public void tryToLaunchPlayer() {
		this.startloadingtime = System.currentTimeMillis(); //开始加载时间
		LogUtil.logDebug("tryToLaunchPlayer", "vodurl:"+getVodUrl()+",mMedia:"+mMediaServer);
		if(this.mMediaServer != null)
		{
			mUrl = this.mMediaServer.getProxyUrl(getVodUrl(),mCookie,null,null,0);
			LogUtil.logDebug("tryToLaunchPlayer","proxy url:"+mUrl);
			if (mUrl == null || mUrl.equals("")) {
				mUrlStatus = URL_STOP;
				ToastUtil.dismissDialog(mDialog);
				ToastUtil.showToast(this, getString(R.string.info_for_kankan_create_task_error), Toast.LENGTH_LONG);
				exit(true);
			} else {
				mUrlStatus = URL_READY;
				LogUtil.logDebug("test", "bufferrl visibility:"+this.mBufferingRL.getVisibility()+mUrlStatus);
				// Playback starts here only if the surface already exists; otherwise
				// surfaceCreated starts it later.
				startPlayerIfNecessary();
			}
		}
		
	}

	/**
	 * Cancelling and setting the timer to null lets startTimer schedule a new Timer after a switch
	 * or a reinit.
	 */
	private void stopTimer() {
		log.logDebug("stopTimer begin (null != mTimer) : " + (null != mTimer));
		if (null != mTimer) {
			mTimer.cancel();
			mTimer = null;
		}
		if (null != mCurPlayMode && 0 != mCurPlayMode.getType()) {
			log.logDebug("End stopTimer mPlayMode : " + mCurPlayMode.getType());
		}
	}

	/**
	 * Saves statistics and the play position first, while mMovieDuration and mPlayingTime still
	 * hold the current video's values. It then detaches the display, stops the timer, releases the
	 * player and the MediaServer. With switchActivity false the activity stays open, which reInit
	 * needs before it starts another activity.
	 */
	@Override
	synchronized public void exit(boolean switchActivity) {
		vodPerformance.collectStats(this.mMediaServer);
		this.playData.setPlayTime((int)mMovieDuration,mPlayingTime);
		this.saveVideoPlayInfo(null);
		
		if(mSystemPlayer != null)
		{
			this.mSystemPlayer.setDisplay(null);
		}
		stopTimer();
		destroyPlayer();
		mUrlStatus = URL_STOP; 
		log.logDebug(" exit end");
		if(this.mMediaServer != null)
		{
			this.mMediaServer.release();
			this.mMediaServer = null;
		}
		
		if (switchActivity) {
			finish();
		}
	}
	
	/**
	 * Meeting point of the two asynchronous preconditions, surface creation and proxy URL.
	 * Switching the state to URL_PLAYING before startPlayer means a second caller finds
	 * URL_PLAYING and does not start the player twice.
	 */
	private void startPlayerIfNecessary(){
		if (mIsSurfaceViewCreated && mUrlStatus == URL_READY) {
			mUrlStatus = URL_PLAYING;
			LogUtil.logDebug("start", "start player");
			startPlayer();
		}
	}
	
	/**
	 * Order matters here. The MediaServer and the async thread are created before the URL request,
	 * and the surface callback is registered before it as well, so either the surface or the
	 * addresses may arrive first. There are two launch paths: an intent carrying a video URL, read
	 * through IntentUrlParser, which requires login; or an intent with a movie_list extra and an
	 * index.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UmengTag="SystemPlayActivity";
		LogUtil.logDebug("SystemPlayActivity", "SystemPlayActivity oncreate");

		this.mMediaServer = MediaServer.create(this,Settings.mediaServerConnections,mEtmManager.buildCookieHeader(1));
		
		mAsyncThread = new SystemPlayActivity.AsyncLooperThread();
		mAsyncThread.start();
		
		this.mScreenWidth  = ToastUtil.getScreenWidth(this);
		this.mScreenHeight = ToastUtil.getScreenHeight(this);
		
		this.playerType = 1;
		
		mStatus = 1;
		
		// Stays URL_WAIT until tvGetVodUrlHandler delivers the addresses and tryToLaunchPlayer
		// sets URL_READY.
		mUrlStatus = URL_WAIT;
		
		initSurfaceHolder();

		Intent intent = getIntent();
		IntentUrlParser urlParser = new IntentUrlParser(intent);
		if(urlParser.hasVideoInfo())
		{
			fromType = StatisticsReporter.ModuleId.CloudSpace.getId();
			String url = urlParser.getVerifiedUrl();
			// A null verified URL ends the activity before any EpisodeManager exists.
			if(url == null)
			{
				ToastUtil.showToast(this, "非法调用迅雷影音或播放链接为空", Toast.LENGTH_LONG);
				this.destroyPlayer();
				finish();
				return;
			}
			episodeManager = new EpisodeManager(this,url,fromType);
			// When the user is not logged in, the address request is deferred to onActivityResult,
			// and isGoToLogin makes the next onResume skip the restart.
			if(UserManager.getInstance().isLogined() == false)
			{
				this.isGoToLogin = true;
				Intent intent2 = new Intent(SystemPlayActivity.this,LoginActivity.class);
				intent2.putExtra("login_tips", "云点播需要登录才能使用");
				startActivityForResult(intent2, 0);
				return;
			}
		}
		else
		{
			// from_type defaults to the cloud space id and current_index defaults to 0.
			fromType = intent.getIntExtra("from_type",
					StatisticsReporter.ModuleId.CloudSpace.getId());
			this.currIndex = intent.getIntExtra("current_index", 0);
			LogUtil.logDebug("SystemPlayActivity", "fromType:"+fromType+",index:"+currIndex);
			episodeManager = new EpisodeManager(this,
					(ArrayList<MovieDetail>) intent.getExtras()
							.getSerializable("movie_list"),
					currIndex, fromType);
			// For these types a movie_extra parcelable may come with the list; a missing one is
			// only logged.
			if(PlaybackLauncher.isYunBoType(fromType))
			{
				this.cordinationExtraData = (ExtraData) intent.getExtras().getParcelable("movie_extra");
				if(this.cordinationExtraData == null)
				{
					LogUtil.logDebug("cordinationExtraData", "cordinationExtraData null");
				}
				else
				{
					LogUtil.logDebug("cordinationExtraData", "cordinationExtraData userid:"+this.cordinationExtraData.userId);
				}
				ToastUtil.showToast(this.getApplicationContext(), "接收到迅雷影音手机版的视频信息", Toast.LENGTH_LONG);
			}
		}

		// 向下载模块获取vodurl
		mObtainVodurl = true;
		// The reply comes back through tvGetVodUrlHandler, which then launches the player.
		episodeManager.next(tvGetVodUrlHandler);
		showLoadingState();
		// A pending menu hint is shown once for 5000 ms and the flag is cleared. Otherwise the
		// obtaining message is shown, except for launches from the introduction page.
		if (needDisplayMenu) {
			LogUtil.logDebug("show", "show menu");
			mLeftTimes = -3;
			needDisplayMenu= false;
			showActionTip(getString(R.string.player_menu_tip), 5000);
		} else if(!PlaybackLauncher.isIntroductionType(fromType)){//简介页过来，不用显示缓冲效果
			showActionTip(getString(R.string.player_obtaining_video), -1);
		}
		this.mDialogTip.dismissDialog();
		mSystemPlayer = null;
		LogUtil.logDebug("test", "2222:"+this.mBufferingRL.getVisibility());
	}
	
	/**
	 * Registers surface callbacks that keep mIsSurfaceViewCreated in step with the surface.
	 * surfaceCreated may be the event that starts playback, if the proxy URL was ready first.
	 */
	public void initSurfaceHolder()
	{
		LogUtil.logDebug("surface", "init surfaceHolder");
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder arg0) {
				LogUtil.logDebug("surface", "surfaceDestroyed");
				mIsSurfaceViewCreated = false;
			}

			@Override
			public void surfaceCreated(SurfaceHolder arg0) {
				LogUtil.logDebug("surface", "surfaceCreated");
				mIsSurfaceViewCreated = true;
				startPlayerIfNecessary();
			}  
		});
		// MediaPlayer video output on old Android versions needs a push-buffers surface; later
		// versions set the type automatically and ignore this call.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * pause throws IllegalStateException in states where pausing is not allowed, such as before
	 * prepare. The exception is ignored so the activity still pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.isBackground = true;
		if(this.mSystemPlayer != null)
		{
			try {
				this.mSystemPlayer.pause();
			} catch (IllegalStateException e) {
			}
		}
		LogUtil.logError("onPause","player onPause");
	}

	/**
	 * Stores the current second in mBeginTime so that a later continuePlay can seek back to it if
	 * it is past the 10 s threshold.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		this.isBackground = true;
		LogUtil.logError("onstop","player onStop");
		this.mPlayerAssistant.releaseWakeLock();
		mBeginTime = mPlayingTime;
	}

	/**
	 * Acts only after onPause or onStop. The first return from login is skipped once. Otherwise it
	 * marks the URL ready, clears willPlayNextEpisode and, when the surface exists, restarts a
	 * player that is not playing; mStatus becomes 4 only if start was actually called.
	 */
	@Override
	public void onResume()
	{
		LogUtil.logError("onResume","onResume begin mbStartSystemPlayer mIsSurfaceViewCreated: "
				+ mIsSurfaceViewCreated);
		super.onResume();

		this.mPlayerAssistant.keepScreenOn(this);
		if(this.isBackground)
		{
			LogUtil.logDebug("onResume", "isBackground:"+this.isBackground);
			if(this.isGoToLogin)
			{
				this.isGoToLogin = false;
				return;
			}
			this.mUrlStatus = URL_READY;
			this.mStatus = 5;
			this.willPlayNextEpisode = false;
			this.isBackground = false;
			if (mIsSurfaceViewCreated && null != mSystemPlayer) {
				try {
					if(mSystemPlayer.isPlaying() == false)
					{
						mSystemPlayer.start();
						this.mStatus = 4;
					}
					LogUtil.logDebug("onResume","onResume start,surfaceViewHasCreated");
				} catch (IllegalStateException e) {
				}
			}
		}
	}

	/**
	 * Quitting the async thread's looper makes its Looper.loop return, so that thread finishes.
	 * reportSpeed then sends the averaged speed, the vod play report and the heartbeat end.
	 */
	@Override
	public void onDestroy() {
		ToastUtil.logDebug("onDestroy.......");
		super.onDestroy();
		log.logDebug("onDestroy=销毁Looper");
		//销毁异步线程队列
		asyncThreadHandler.getLooper().quit();
		log.logDebug("onDestroy=销毁Looper成功");
		
		if (null != mDialog) {
			ToastUtil.dismissDialog(mDialog);
		}
		
		this.mPlayerAssistant.abandonAudioFocus(this);
		
		this.reportSpeed();
		
		LogUtil.logDebug("onDestory","End onDestroy ");
	}
    
	/**
	 * When not moving to the next episode, it destroys any old player and builds a new MediaPlayer
	 * with every listener; otherwise it reuses the current player and its listeners. In both cases
	 * it attaches the surface, resets, sets the proxy URL, registers the speed callback and calls
	 * prepareAsync, and onPrepared continues with continuePlay. Any exception is only printed,
	 * which leaves the player unprepared.
	 */
	private void startPlayer() {
		mIsExited = false;
		if(this.willPlayNextEpisode != true)
		{
			LogUtil.logDebug("destroy", "mSystemplayer1:"+mSystemPlayer);
			destroyPlayer();
			this.mSystemPlayer = new MediaPlayer();
			// Turns the buffered percentage into seconds and shows it as secondary progress only
			// when it lies within 5 minutes of the play position. For example, a 3600 s movie at
			// 10% gives 360 s; at position 200 s the gap is 160 s, so the bar shows 360. A
			// percentage of 0 is ignored.
			mSystemPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer player, int percent) {
					if(0!=percent){
						int bufferTime = (int) (mMovieDuration * percent / 100.0);
						int playingTime = player.getCurrentPosition()/1000;
						int diffTime = bufferTime - playingTime;
						int bufferLimit = 5*60;
						if(Math.abs(diffTime) <= bufferLimit)
						{
							mSeekBar.setSecondaryProgress((int) (mMovieDuration * percent / 100.0));
						}
					}
				}
			});
			// The buffering start and end constants, and the raw codes 1005 and 1006, go to
			// startBuffer and endBuffer. Code 703 calls showLoadingState(false, 0) only while the
			// player is not playing. Returning true marks every info code as handled.
			mSystemPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					LogUtil.logDebug("player","onInfo <what,extra> = <"+what+","+extra+">");  
					switch (what) {
					case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					case 1005:
						startBuffer(what, extra);
						break;
					case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					case 1006:
						endBuffer(what, extra);
						break;
					case 703:
						if(!mSystemPlayer.isPlaying())
						{
							LogUtil.logDebug("cache", "buffer dosn't gone");
							showLoadingState(false,0);
						}
						break;
					default:
						break;
					}

					return true; 
				}  
				
			});
			// Stores extra as errorCode, sets mStatus to -1 and marks the play data as failed.
			// Only unknown errors and server deaths exit the activity, and an unknown error whose
			// extra is 0 is recorded as code 1. Returning true tells MediaPlayer the error was
			// handled, so OnCompletionListener is not called afterwards.
			mSystemPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					errorCode = extra;
					mStatus = -1;

					LogUtil.logError("error","Player Error:<" + what + ", "+ extra + ">");

					playData.markError();
					
					switch (what) {
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						ToastUtil.showToast(SystemPlayActivity.this, "未知错误(" + extra
								+ ")", Toast.LENGTH_SHORT);
						errorCode = (extra == 0) ? 1 : extra;
						exit(true);
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						ToastUtil.showToast(SystemPlayActivity.this, "播放服务终止("
								+ extra + ")", Toast.LENGTH_SHORT);
						exit(true);
						break;
					default:
						break;
					}

					return true;
				}
			});
			// Clears the drag flag, keeps the loading overlay while a stall is still in progress,
			// and otherwise schedules the overlay to close.
			mSystemPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

				@Override
				public void onSeekComplete(MediaPlayer mp) {
					has_draged = false;
					LogUtil.logError("onseek","bufferx onSeekComplete");
					if(mIsLoading)
					{
						showLoadingState();
					}
					else
					{
						delayCloseLoadingState();
					}
				}

			}); 
			// During a resolution switch the old stream's completion is not the end of the
			// episode. Otherwise status 519 and preEixt(-1) either move to the next episode or
			// finish.
			mSystemPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					LogUtil.logDebug("onCompletion","fuckxxxxxxxxxxxx");
					if(mIsSwithch)
					{
						if(mIsLoading)
						{
							showLoadingState(false,0);
						}
					}
					else
					{
						mStatus = 519;
						preEixt(-1);
					}
				}
				
			});

			// Stores the first-load end time once per load, sizes the surface buffer to the video,
			// then continuePlay reads the duration and starts playback. If reading the size throws
			// IllegalStateException, the method returns before continuePlay, and the player is
			// left prepared but not started.
			mSystemPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					LogUtil.logDebug("start", "end load");
					has_draged = false;
					mStatus = 3;
					mSystemPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

					mSystemPlayer.setScreenOnWhilePlaying(true);

					if (!hasloaded) {
						endloadingtime = System.currentTimeMillis();
						hasloaded = true;
					}
					try{
						mVideoWidth = mp.getVideoWidth();
						mVideoHeight = mp.getVideoHeight();
						LogUtil.logDebug("prepared", "onPrepared mVideoWidth="+ mVideoWidth + ",mVideoHeight=" + mVideoHeight);

						if (mVideoWidth != 0 && mVideoHeight != 0) {
							mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
							mSurfaceView.requestLayout();
						}
					} catch (IllegalStateException e){
						return;
					}
					
					mLayoutOperationHandler.sendEmptyMessage(40);

					showLoadingState();  //开始preload时的状态   
					
					continuePlay();
					mDialogTip.setEnabled(true); 
				}
			});
			// Reapplies the current ratio when the video size changes. changeScreenSize returns
			// early on its own if that ratio was already applied and mIsSwitchSize is set.
			mSystemPlayer
					.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

						@Override
						public void onVideoSizeChanged(final MediaPlayer mp,
								final int width, final int height) {
							try {
								mVideoWidth = mp.getVideoWidth();
								mVideoHeight = mp.getVideoHeight();
								if (mVideoWidth != 0 && mVideoHeight != 0) {
									changeScreenSize(mCurPlayMode.getSourceType(), false);
								}
							} catch (IllegalStateException e) {
							}
						}
					});
		}
		mSystemPlayer.setDisplay(mSurfaceHolder);

		try {
			MovieDetail movie = this.episodeManager.getCurrentMovie();
			this.vodPerformance.reset(getUrl());
			this.vodPerformance.startLoading();
			has_first_bufferd = false;
			if(this.episodeManager != null && this.mCurPlayMode != null)
			{
				this.playData.setPlayInfo(movie.gcid,this.mCurPlayMode.getSelectedStream(), getVodUrl());
			}
			// reset puts the player back in the idle state, which setDataSource requires. The data
			// source is the local proxy URL, not the stream address.
			mSystemPlayer.reset();
			mSystemPlayer.setDataSource(this, Uri.parse(this.mUrl));
			mStatus = 11;
			// The speed callback is registered before prepare, so speed samples during the initial
			// load are counted as well.
			registerPlaySpeedCallback();
			mSystemPlayer.prepareAsync();
			showLoadingState();
			LogUtil.logDebug("start", "start load");
			mStatisticalReport.reportPlayStart("yunbo", "mine", movie.gcid, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stalls are ignored during a resolution switch, in status 3 (set by onPrepared before
	 * continuePlay), or while not playing; the not-playing case still sets mIsLoading so the
	 * overlay logic and the auto-seek see it. Only a real stall records its start time, closes the
	 * first-load measurement on the first stall, and shows the overlay.
	 */
	private void startBuffer(int what,int extra){
		LogUtil.logDebug("onInfo", "start bufferx:"+what);
		try {
			if(mIsSwithch || mStatus == 3 || mSystemPlayer.isPlaying() == false)
			{
				if(!mSystemPlayer.isPlaying())
				{
					mIsLoading = true;
				}
				return;
			}
		} catch (IllegalStateException e) {
			return;
		}

		mIsLoading = true;
		lastBufferStartTime = bufferStartTime;
		bufferStartTime = SystemClock.uptimeMillis();
		
		if(!has_first_bufferd)
		{
			this.vodPerformance.onLoadEnd();
			this.vodPerformance.onFirstBufferStart();
		}

		// A stall that starts less than a second after the previous one cancels that stall's
		// still-pending delayed record (what 1 for the first buffer, what 2 for a normal one) and
		// flags which was cancelled, so endBuffer sends a merged record instead. For example,
		// starts at 10000 ms and 10600 ms are 600 ms apart and merge.
		if(bufferStartTime - lastBufferStartTime < 1000)
		{
			if(this.mStatisticalHandler.hasMessages(1))
			{
				HAVE_FIRST_BUFFER_MSG = true;
				this.mStatisticalHandler.removeMessages(1);
			}
			else if(this.mStatisticalHandler.hasMessages(2)){
				HAVE_NORMAL_BUFFER_MSG = true;
				this.mStatisticalHandler.removeMessages(2);
			}
		}
			
		LogUtil.logDebug("buffer", "bufferx times:"+bufferTimes+"mLoadingStart:"+mLoadingStart);
		showLoadingState();

	}
	
	/**
	 * Closes a stall: it counts it, schedules the overlay to close, passes it to bufferOperate and
	 * reports it. The first stall's record carries its length and is posted 1 s later, so a quick
	 * follow-up stall can still cancel it. A later stall either replaces a cancelled record
	 * immediately, or adds to the drag or normal counters and posts its own delayed record.
	 */
	private void endBuffer(int what,int extra){
		mIsLoading = false;
		bufferTimes ++;   //loading次数加1    
		LogUtil.logDebug("buffer", "end bufferx:"+what);
		delayCloseLoadingState();
		bufferEndTime = SystemClock.uptimeMillis();  // buffer结束时间    
		long betweenTime = bufferEndTime - bufferStartTime; //buffer时间
		bufferOperate();

		if(!has_first_bufferd)
		{
			has_first_bufferd = true;
			this.vodPerformance.onFirstBufferEnd();
			BufferRecord data = new BufferRecord(mCurPlayMode.getSelectedStream(),mCurPlayMode.getFileUrl(),betweenTime,this.vodPerformance.getFirstBufferTime(),"yunbo","mine",this.mCurrentSource);
			Message msg = this.mStatisticalHandler.obtainMessage(1,data);
			this.mStatisticalHandler.sendMessageDelayed(msg, 1*1000);
		}
		else
		{
			LogUtil.logDebug(TAG, "interval:"+(bufferStartTime-lastBufferStartTime)+",first:"+this.HAVE_FIRST_BUFFER_MSG+",normal:"+this.HAVE_NORMAL_BUFFER_MSG);
			if((bufferStartTime-lastBufferStartTime)<1*1000)
			{
				if(this.HAVE_FIRST_BUFFER_MSG)
				{
					this.mStatisticalHandler.removeMessages(1);
					this.vodPerformance.onFirstBufferEnd();
					// The merged length runs from the earlier stall's start to this end; for
					// example, a start at 10000 ms and an end at 12500 ms give 2500.
					BufferRecord data = new BufferRecord(mCurPlayMode.getSelectedStream(),mCurPlayMode.getFileUrl(),bufferEndTime-lastBufferStartTime, this.vodPerformance.getFirstBufferTime(),"yunbo","mine",this.mCurrentSource);
					Message msg = this.mStatisticalHandler.obtainMessage(1,data);
					this.mStatisticalHandler.sendMessage(msg);
				}
				else if(this.HAVE_NORMAL_BUFFER_MSG)
				{
					this.mStatisticalHandler.removeMessages(2);
					int type = this.getBufferReportType();
					BufferRecord data = new BufferRecord(mCurPlayMode.getSelectedStream(),mCurPlayMode.getFileUrl(),mPlayingTime, type, "yunbo","mine",this.mCurrentSource);
					Message msg = this.mStatisticalHandler.obtainMessage(2, data);
					this.mStatisticalHandler.sendMessage(msg);
				}
			}
			else
			{
				if(mIsDragBuffer)
				{
					vodPerformance.dragBufferCount++;
					// betweenTime/1000 truncates, so a 1999 ms stall adds 1 second.
					this.vodPerformance.addDragBufferTime((int) (betweenTime/1000));
				}
				else
				{
					vodPerformance.bufferCount++;
					this.vodPerformance.addBufferTime((int) (betweenTime/1000));
				}
				int type = this.getBufferReportType();
				BufferRecord data = new BufferRecord(mCurPlayMode.getSelectedStream(),mCurPlayMode.getFileUrl(),mPlayingTime, type, "yunbo","mine",mCurrentSource);
				Message msg = this.mStatisticalHandler.obtainMessage(2, data);
				this.mStatisticalHandler.sendMessageDelayed(msg, 1*1000);
			}
		}
		
		// Only positive intervals are added to the total buffering time and to the after-drag
		// time.
		if(betweenTime > 0)
		{
			bufferDuration += betweenTime;
			if(mIsDragBuffer)
			{
				bufferDurationAfterDrag += betweenTime;
			}
		}
		
		this.mLayoutOperationHandler.sendEmptyMessage(102);
		has_draged = false;
	}
	
	/**
	 * Runs from onPrepared. It reads the duration in seconds, starts the progress timer and picks
	 * the start point. After a resolution switch it seeks back to mPlayingTime. Otherwise it seeks
	 * to mBeginTime only when that is over 10 s and inside the movie, and starts at 0 in every
	 * other case.
	 */
	@Override
	protected void continuePlay(){
		mMovieDuration = mSystemPlayer.getDuration() / 1000;
		mCurPlayMode.setPageSize((int)mMovieDuration);
		if(this.willPlayNextEpisode != true)
		{
			this.setVideoBeginTime();
		}
		mSeekBar.setMax((int) mMovieDuration);
		mDurationTime.setText(ToastUtil.formatTime((int)mMovieDuration));
		mStatus = 4;
		startTimer();
		
    	mObtainVodurl = false;   
		
		// A position from onGotLastPlayPos that arrived before status 4 overrides mBeginTime once.
		// For example, shouldBeginTime 120 in a 3000 s movie becomes mBeginTime 120 and is
		// cleared; playback starts, then seeks to 120.
		if(shouldBeginTime > 0)
		{
			mBeginTime = shouldBeginTime;
			shouldBeginTime = 0;
		}
		
        log.logDebug("onGotLastPlayPos mBeginTime = " + mBeginTime + " mStatus = " + mStatus);
		disappearInSeconds(3*1000);
		if (mIsSwithch)
		{
			if(mCurPlayMode.getSourceType()==0)
			{
				this.mIsSwitchSize = false;
				changeScreenSize(0, false);
			}
			mPlayerAssistant.dismissDialog(mLoadingDialog);
			mSeekBar.setProgress(mPlayingTime);
            
            mPlayedTime.setText(ToastUtil.formatTime(mPlayingTime));
            
            mCallBackHandler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				showActionTip(getString(R.string.player_resolution_has_switch) + " " + (getResources().getString(mResolutionMenu.getResolutionText(mCurPlayMode.getSelectedStream()))), -1);
    			}
    		}, 2000);
            
			// The seek uses mPlayingTime, which still holds the old stream's position because the
			// timer task updates it only in status 4.
			seekToBySecond(mPlayingTime);
			this.mSystemPlayer.start();
			mIsSwithch = false;
		}
		else
		{
			if(this.willPlayNextEpisode)
			{
				this.mIsSwitchSize = false;
			}
			changeScreenSize(mCurPlayMode.getSourceType(), false);
			
			if (mBeginTime > 10 && mBeginTime < mMovieDuration) {

				mSeekBar.setProgress(mBeginTime);
				mPlayedTime.setText(ToastUtil.formatTime(mBeginTime));
				mPlayingTime = mBeginTime;
				this.mSystemPlayer.start();
				seekToBySecond(mBeginTime);
				startWaitReplayTimer();
			} else {
				mPlayingTime = 0;
				mBeginTime = 0;
				mLayoutOperationHandler.sendEmptyMessage(43);
				this.mSystemPlayer.start();
			}
		}
        isNeedAutoLoadCaption();
	}
	
	/**
	 * 开始定时器
	 */
	private void startTimer() {
		// Only one timer runs at a time; its first run is immediate and it repeats every 1000 ms.
		if (null == mTimer) {
			mTimer = new Timer();
			mTimer.schedule(new PlayProgressTask(), 0, 1*1000); 
		}
	}

	/**
	 * Works out the surface size for a ratio type: 1 fills the screen, 0 keeps the video's own
	 * aspect ratio, 3 is 4:3 and any other value is 16:9. Results are rounded by adding 0.5 before
	 * truncating.
	 */
	private ScaledSize calScaleSize(int screenType)
	{
		int videoWidth = mVideoWidth;
		int videoHeight = mVideoHeight;
		int screenWidth = mScreenWidth;
		int screenHeight = mScreenHeight;
		int scaleWidth = 0;
		int scaleHeight = 0;

		LogUtil.logDebug("xxx", "build model:"+Build.MODEL+",org size:"+videoWidth +"x"+videoHeight+",screen size:"+screenWidth + "X"+screenHeight);
		LogUtil.logDebug("changesize", "changeScreenSize mScreenType="+ screenType);
		log.logDebug("changeScreenSize mScreenType=" + screenType);
		if (1 == screenType) {
			// 全屏模式
			scaleWidth = screenWidth;
			scaleHeight = screenHeight;
		} else if (0 == screenType) {
			// 原始视频比例
			// 如果原始比例小于等于屏幕比例，就按照原始比例播放视频，全程不铺满整个屏幕，
			if (videoWidth <= screenWidth && videoHeight <= screenHeight) {
				float wRatio = (float) screenWidth / (float) videoWidth;
				float hRatio = (float) screenHeight / (float) videoHeight;
				float bRatio = wRatio > hRatio ? hRatio : wRatio;
				scaleWidth = (int) (videoWidth * bRatio + 0.5);// 四舍五入
				scaleHeight = (int) (videoHeight * bRatio + 0.5);
			} else {
				// 如果原始比例大于屏幕比例，使其在屏幕中能够最大的显示。
				float wRatio = (float) videoWidth / (float) screenWidth;
				float hRatio = (float) videoHeight / (float) screenHeight;
				float bRatio = wRatio > hRatio ? wRatio : hRatio;
				scaleWidth = (int) (videoWidth / bRatio + 0.5);
				scaleHeight = (int) (videoHeight / bRatio + 0.5);
			}
			LogUtil.logDebug("size", "scal ori size:"+scaleWidth+"x"+scaleHeight);
		} else if (3 == screenType) {
			// 4:3
			scaleWidth = screenWidth;
			// For example, on 1280x720 the 4:3 height is 960, which is more than 720, so the width
			// becomes 1280*720/960 = 960 and the size is 960x720.
			scaleHeight = (int) ((screenWidth * 3.0f / 4.0f) + 0.5);
			// 如果处理过后，也就是说在屏幕窄的情况下，宽的长度不够长，这时候就要以高为参照来重新设置宽。
			if (scaleHeight > screenHeight) {
				scaleWidth = (int) (((float) scaleWidth * screenHeight / scaleHeight) + 0.5);
				scaleHeight = screenHeight;
			}
		} else {
			LogUtil.logDebug("size", "16:9");
			// 默认其他模式，即16：9。
			scaleWidth = screenWidth;
			// For example, on 1280x720 the 16:9 height is 720 and fits, so no adjustment is made.
			scaleHeight = (int) ((screenWidth * 9.0f / 16.0f) + 0.5);
			// 如果处理过后，也就是说在屏幕窄的情况下，宽的长度不够长，这时候就要以高为参照来重新设置宽。
			if (scaleHeight > screenHeight) {
				LogUtil.logDebug("size", "adjust");
				scaleWidth = (int) (((float) scaleWidth * screenHeight / scaleHeight) + 0.5);
				scaleHeight = screenHeight;
			}
		}
		return new ScaledSize(scaleWidth, scaleHeight);
	}
	
	/**
	 * If the screen is wider than 16:9, mScreenHeight is set to width*9/16 permanently, and
	 * calScaleSize runs with that height. For example, 2560x1080 becomes 2560x1440; a 1920x1080
	 * screen is left unchanged.
	 */
	private ScaledSize calScaleSizeForMygica(int screenType)
	{
		if ((float)mScreenWidth / (float)mScreenHeight > (16.0 / 9)){
			mScreenHeight = mScreenWidth * 9 / 16;
		}
	    LogUtil.logDebug("adjust", "size: mScreenHeight:"+mScreenHeight);
		return calScaleSize(screenType);
	}

	/**
	 * With init false, it skips a repeat of the ratio already applied, waits until the video size
	 * is known, and records the ratio in both the menu and the play mode. With init true, none of
	 * these checks run. Device models whose lowercase name contains one of the listed substrings
	 * use the clamped screen height. The result is written into the surface view's layout params.
	 */
	@Override
	public void changeScreenSize(int screenType, boolean init)
	{
		int width, height;
		SystemPlayActivity.ScaledSize scaledSize = null;
		if (!init) {
			if (mRatioMenu.getSelectedRatio() == screenType && this.mIsSwitchSize) {
				return;
			}
            this.mIsSwitchSize = true;
			width = mVideoWidth;
			height = mVideoHeight;
			if (width == 0 || height == 0) {
				return;
			}
			log.logDebug("changeScreenSize mScreenType=" + screenType);
			mRatioMenu.setSelectedRatio(screenType);
			mCurPlayMode.setSourceType(screenType);
		}
		
		//这个是用来调整mygica的,主要用于调整横屏和竖屏的状态下的缩放
		String model = Build.MODEL.toLowerCase();
		if(model.contains("mygica") || model.contains("inphic") || model.contains("icntv") || model.contains("moons_elf"))
		{
			scaledSize = calScaleSizeForMygica(screenType);
		}
		else
		{
			scaledSize = calScaleSize(screenType);
		}
		ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
		layoutParams.width = scaledSize.width;
		layoutParams.height = scaledSize.height;
		LogUtil.logDebug("screen", "screen size:"+scaledSize.width + "x"+ scaledSize.height);
		mSurfaceView.setLayoutParams(layoutParams);
	}
	

	
	@Override
	public void resumePlayer() {
		hideActionTip();
		// Starts only a player that exists and is not playing; status 4 is set only when start did
		// not throw.
		if(mSystemPlayer != null && mSystemPlayer.isPlaying() == false)
		{
			LogUtil.logDebug("resumepalyer", "resumePlayer");
			try {
				this.mSystemPlayer.start();
				LogUtil.logDebug("resumepalyer", "resumePlayer has start");
				mStatus = 4;
			} catch (Exception e) {
				log.logError("catch a Exception when resume player");
				e.printStackTrace();
			}
		}
	}

	@Override
	public void pausePlayer() {
		log.logDebug("pausePlayer mStatus="+mStatus);
		if (mSystemPlayer != null) {
			try {
				this.mSystemPlayer.pause();
				// Status 5 is set only when pause did not throw.
				mStatus = 5;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 销毁播放器
	 */
	private void destroyPlayer() {
		if (null != mSystemPlayer) {
			try {
				mSystemPlayer.stop();
			} catch (IllegalStateException e) {
			}
			LogUtil.logDebug("destroyPlayer", "destroy player;"+ mSystemPlayer.toString());
			try {
				mSystemPlayer.release();
			} catch (IllegalArgumentException e) {
				
			}
		}
		mSystemPlayer = null;
	}

	/**
	 * 拖到指定某一秒
	 */
	@Override
	public void seekToBySecond(int time) {
		mLayoutOperationHandler.removeMessages(102);
		if (null != mSystemPlayer) {
			showLoadingState();
			try {
				LogUtil.logDebug("seek", "currPos:"+mSystemPlayer.getCurrentPosition()+",seekToBySecond time = "+ time);
				mSystemPlayer.seekTo(time * 1000);
				if(this.has_first_bufferd)
				{
					this.mIsDragBuffer = true;
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
    /**
     * 当前影片切换到其他清晰度的上继续播放
     */
    private void continuePlayAfterSwitch() {
		LogUtil.logDebug("continuE", "continuePlayAfterSwitch");
		try {
			this.vodPerformance.reset(getUrl());
			this.vodPerformance.startLoading();
			has_first_bufferd = false;
			if(this.episodeManager != null && this.mCurPlayMode != null)
			{
				this.playData.setPlayInfo(this.episodeManager.getCurrentMovie().gcid,this.mCurPlayMode.getSelectedStream(), getVodUrl());
			}
			mSystemPlayer.reset();
			mSystemPlayer.setDataSource(this, Uri.parse(mUrl));
			mStatus = 11;
			registerPlaySpeedCallback();
			mSystemPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			log.logError("SystemPlayer continuePlayAfterSwitch Exception");
		}
    }
    
    /**
     * Binds speed and peer-count callbacks to the current stream URL. Each speed sample adds to
     * the averaging totals and stores the downloaded size. If a stall has lasted MAX_WAIT_TIME
     * seconds or more at zero speed with peers present, it jumps ADJUST_TIME seconds ahead. For
     * example, a stall that began 7 s ago at position 100 with speed 0 and 2 peers seeks to 103.
     */
    private void registerPlaySpeedCallback()
    {
		this.mMediaServer.setSpeedCallback(new MediaServer.SpeedCallback(){
			
			@Override
			public void onSpeedInfo(SpeedInfo info) {
				total_speed += info.getSpeed();
				total_num ++;
				playData.downloadedSize = info.getDownloadedSize();
				playData.lastDownloadedSize = playData.downloadedSize;

				if(mPlaySpeed.getVisibility() == View.VISIBLE)
				{
					mPlaySpeed.setText(convertNetSpeed(info.getSpeed(),1));
				}
				
				int peers = info.getPeerCount();
				int waitTime = (int)((SystemClock.uptimeMillis() - bufferStartTime)/1000);
				// 缓冲太久且没有速度时，向后跳几秒
				if(mSystemPlayer != null && mIsLoading == true && waitTime >= MAX_WAIT_TIME && info.getSpeed() == 0 && peers > 0)
				{
					mPlayingTime += ADJUST_TIME;
					LogUtil.logDebug("autoSeek", "autoSeek:" + mPlayingTime);
					seekToBySecond(mPlayingTime);
				}
			}
		}, getVodUrl());
		this.mMediaServer.setCountCallback(getVodUrl(),new MediaServer.CountCallback(){
			@Override
			public void onCount(int count) {
				playData.count = count;
			}	
		});
    }

	/**
	 * Saves the old stream's statistics, stops the player, selects the new stream index in the
	 * play mode and the menus, fetches a proxy URL for it and prepares again with mIsSwithch set,
	 * so continuePlay resumes at mPlayingTime.
	 */
	@Override
	protected void switchVideoResolution(PlaybackChoice playbackChoice) {
		//预先设置分辨率,用于后续使用
		mPlayerMenuWindow.setResolutionIndex(playbackChoice.index);
		
		hideActionTip();
		mLayoutOperationHandler.sendEmptyMessage(41);
		showLoadingState();
		
		this.vodPerformance.collectStats(this.mMediaServer);
		this.playData.setPlayTime((int)mMovieDuration,mPlayingTime);
		
		mStatus = 1;
		this.mSystemPlayer.stop();
		
		this.reportSpeed();
		
		mCurPlayMode.setState(playbackChoice.index);
		mCurPlayMode.setSelectedStream(playbackChoice.index);
		
		mResolutionMenu.setSelectedResolution(playbackChoice.index);
		final String url = getVodUrl();
		mIsSwithch = true;
		mUrl = this.mMediaServer.getProxyUrl(url,mCookie,null,null,0);
		mStatus = 11;
		continuePlayAfterSwitch();
	}
	
    /**
     * Returns -3 before the first stall end, -5 after a seek, and -2 for ordinary stalls;
     * helpBuffer and checkBufferTimes act only on -2.
     */
    private int getBufferReportType(){
    	if(!has_first_bufferd)
    	{
    		return -3;
    	}
    	return mIsDragBuffer ? -5 : -2;
    }
    
    /**
     * Assumes the stream has subtitles when the play mode has no info for the selected index,
     * hides the current captions, and asks the caption manager to load captions only when
     * auto-loading is on.
     */
    public void isNeedAutoLoadCaption(){
        int index = mCurPlayMode.getSelectedStream();
        boolean has_subtitle = true;
        StreamInfo info = mCurPlayMode.getStream(index);
        if(null != info){
        	has_subtitle = info.hasSubtitle;
        }
        mCaptionTextView.hideCaption();
        LogUtil.logDebug("caption", "autoLoad:"+this.mAutoLoadCaption+",has_subtitle:"+ has_subtitle);
        if(mAutoLoadCaption){
        	this.mVideoCaptionManager.autoLoadCaption(mCurPlayMode == null?null:mCurPlayMode.getFileUrl(), has_subtitle);
        }
    }
    
    /**
     * A stored position equal to the duration is ignored. In status 4 (set by continuePlay) the
     * seek is posted to the main thread; before that, the position is kept in shouldBeginTime for
     * continuePlay.
     */
    @Override
    public void onGotLastPlayPos(final int last_play_pos) {
        LogUtil.logDebug("onGotLast", "onGotLastPlayPos last_play_pos = " + last_play_pos + " mStatus = " + mStatus);
        if(last_play_pos != mMovieDuration)
        {
            if(mStatus == 4)
            {
                mCallBackHandler.post(new Runnable() {
                	
                	@Override
                	public void run() {
                		seekToBySecond(last_play_pos);
                	}
                });
            }
            else
            {
				shouldBeginTime = last_play_pos;
				LogUtil.logDebug("SystemPlay", "shouldBeginTime:" + shouldBeginTime);
            }
        }
    }
    
    /**
     * Reports the selected stream index as 1-based. The vod play report and the heartbeat end run
     * even when there are no speed samples.
     */
    private void reportSpeed(){
		if(total_speed != 0 && total_num != 0 && this.mCurPlayMode != null)
		{
			float speed = total_speed/1024.0f/((float)total_num);
			mStatisticalReport.reportAverageSpeed(speed,this.mCurPlayMode.getSelectedStream()+1,mCurrentSource);
			playData.setAverageSpeed(speed);
			total_speed = 0;
			total_num = 0;
		}
		this.reportVodPlay(mCurrentSource);
		this.endHeartBeat();
    }

	/**
	 * The address comes from the stream currently selected in mCurPlayMode, so this must be called
	 * only after mCurPlayMode exists.
	 */
	private String getVodUrl() {
		int currIndex = mCurPlayMode.getSelectedStream();
		return mCurPlayMode.getStreamUrl(currIndex);
	}
	
	/**
	 * Filters out rapid stall ends. An end that comes within 1000 ms of the previous one only
	 * moves the timestamp forward, so ends 500 ms apart keep suppressing each other. Only the
	 * other ends reach the network count and the forced-pause check.
	 */
	private void bufferOperate() {
		long now = SystemClock.uptimeMillis();
		LogUtil.logDebug("buffer", "currTime:"+ now+",lastTime:"+mLastBufferTime);
		if ((now - mLastBufferTime) < 1000) {
			LogUtil.logDebug("buffer", "interval:"+(now - mLastBufferTime));
			mLastBufferTime = now;
			return;
		}
		mLastBufferTime = now;
		
		checkBufferTimes();
		helpBuffer();
	}
	
	/**
	 * For ordinary stalls, collects uptime-second stamps. Once three or more are held, stamps
	 * older than 10 s are dropped. If at least three remain while playing, the list is cleared,
	 * the player pauses, and a runnable that restarts playback is posted right away and again
	 * after 5 s. Otherwise the current stamp is added.
	 */
	private void helpBuffer(){
		  if (-2 == getBufferReportType()) {
				long currentTime = SystemClock.uptimeMillis()/1000;
				long beforeTime = currentTime - 10;
				if(helpBufferArrayList.size() >= 3)
				{
					int index = 0;
					for(int i = 0; i < helpBufferArrayList.size(); i++){
						Long time = helpBufferArrayList.get(i);
						if(time >= beforeTime)
						{
							break;
						}
						index ++;
					}
					// 没有找到10秒内的记录时从头开始
					if(index >= helpBufferArrayList.size())
					{
						index = 0;
					}
					// 去掉10秒之前的记录
					if(index != 0 && index != helpBufferArrayList.size() -1)
					{
						ArrayList<Long> tempList = new ArrayList<Long>();
						for(int i=index; i<helpBufferArrayList.size();i++){
							tempList.add(helpBufferArrayList.get(i));
						}
						helpBufferArrayList = tempList;
					}
					
					if(mSystemPlayer != null && mSystemPlayer.isPlaying() && helpBufferArrayList.size() >= 3)
					{
						helpBufferArrayList.clear();
						showLoadingState();
						mSystemPlayer.pause();
						if(runnable == null)
						{
							runnable = new Runnable(){

								@Override
								public void run() {
									LogUtil.logDebug("help", "help buffer end");
									showLoadingState(false,100);
									isHelpBufferStatus = false;
									if(mSystemPlayer != null && mSystemPlayer.isPlaying() == false)
									{
										if(mSystemPlayer.isPlaying() == false)
										{
											mSystemPlayer.start();
										}
									}
								}
							}; 
						}
						LogUtil.logDebug("help", "help buffer start");
						helpHandler.post(runnable);
						helpHandler.postDelayed(runnable, 5*1000);
						isHelpBufferStatus = true;
					}
					else
					{
						helpBufferArrayList.add(currentTime);
					}
				}
				else
				{
					helpBufferArrayList.add(currentTime);
				}
		  }
	}
	
	/**
	 * Acts only when friendly recommendation is on, tips are not muted, and the stall is an
	 * ordinary one; the counting runs on the async thread.
	 */
	private void checkBufferTimes() {
		if (!friendlyRecommandOn || noMoreTip) {
			return;
		}
		if (-2 == getBufferReportType()) {
			asyncThreadHandler.obtainMessage(CALCULATE_NETWORK).sendToTarget();
		}
	}
	
	/**
	 * On success with at least one address, it initializes, launches the player and then loads the
	 * episode list through the same handler. Any other outcome shows a cloud or general error,
	 * chosen by fromType, and exits.
	 */
	private void onGetVodUrlFinished(int status) {
		if (status == 0) {
			mVodUrls = episodeManager.getVodUrls();
			episodeManager.setRequesting(false);
			if (mVodUrls.size() > 0) {
				LogUtil.logDebug("test", "1111:"+mBufferingRL.getVisibility());
				init();

				tryToLaunchPlayer();
				this.episodeManager.loadEpisodes(tvGetVodUrlHandler);
				return;
			}
		}
		if(StatisticsReporter.ModuleId.CloudSpace.getId() == fromType || StatisticsReporter.ModuleId.Coordination_YunBo.getId() == fromType)
		{
			PlayErrorToast.showCloudError(SystemPlayActivity.this, status);
		}
		else {
			PlayErrorToast.showPlayError(SystemPlayActivity.this, status);
		}
		exit(true);
	}
	
	/**
	 * A negative index means advance after completion, and with no next episode the activity
	 * exits. Otherwise it saves the old video's data, resets every per-video counter, shows a
	 * switching message and requests the next addresses; willPlayNextEpisode makes startPlayer
	 * reuse the player. For example, a teleplay at episode index 2 with index -1 gives i = 3, and
	 * the tip names episode 4.
	 */
	@Override
	protected void preEixt(int index) {

		this.vodPerformance.collectStats(this.mMediaServer);
		hideActionTip();
		if (index < 0 && episodeManager.hasNext() == false) {
			ToastUtil.showToast(SystemPlayActivity.this, "播放完成", Toast.LENGTH_LONG);
			exit(true);
		} else {
			this.mDialogTip.dismissDialog();
			saveVideoPlayInfo(null);
			this.reportSpeed();
			this.playData.setPlayTime((int) mMovieDuration,mPlayingTime);
			
			mPlayerLayout.setVisibility(View.GONE);
			showLoadingState(false, 0);
			String vodType = this.episodeManager.getCurrentMovie().type;
			if (vodType.equals("teleplay") || vodType.equals("anime")) {
				int i = 0;
				if (index < 0) {
					i = this.episodeManager.getIndex() + 1;
				} else {
					i = index;
				}
				showActionTip("正在为您切换至第" + (i + 1) + "集", -1);
			} else {
				if (index >= 0) {
					showActionTip("正在为你切换", -1);
				} else {
					showActionTip("正在为您切换到下一集", -1);
				}
			}
			mStatus = 1;
			mUrlStatus = URL_STOP;
			shouldBeginTime = 0;
			mIsLoading = false;
			isHelpBufferStatus = false;
			bufferTimes = 0;
			bufferDuration = 0;
			bufferStartTime = 0;
			bufferEndTime = 0;
			dragBufferStartTime = 0;
			dragBufferEndTime = 0;
			isBuffering = false;
			isDragBuffering = false;
			dragTimes = 0;
			bufferDurationAfterDrag = 0;
			firstLoadingTime = 0;
			startloadingtime = 0; //开始加载时间
			endloadingtime = 0; //开始播放时间
			hasloaded = false;
			isNowPlaying = false;
			mHasPlayedTime = 0;
			mNowPlayUrl = null;
			has_draged = false;
			total_speed = 0;
			total_num = 0;
			has_first_bufferd = false;
			
			mSeekBar.setProgress(0);
			mSeekBar.setSecondaryProgress(0);
			this.willPlayNextEpisode = true;
			 
			shouldBeginTime = 0;
			mBeginTime = 0;
			mPlayingTime = 0;
			
			this.mObtainVodurl = true;
			this.lastZeroTimeMills = 0;
			this.episodeManager.next(this.tvGetVodUrlHandler);
			
			HaboReporter.getInstance().reportPlayVideo();
		}
	}
	
	/**
	 * If the cloud type changed, it exits without finishing, hands the single movie to
	 * MergePlayActivity in a new intent, and then finishes. Otherwise it resets the state through
	 * saveAndInit and builds a one-item EpisodeManager for the same activity, whose reply
	 * relaunches the player.
	 */
	@Override
	protected void reInit(int type,MovieDetail movie,ExtraData data)
	{
		if(PlaybackLauncher.isCloudTypeChanged(BasePlayActivity.fromType, type))
		{
			this.exit(false);
			Intent intent = new Intent();
			intent.setClass(this, MergePlayActivity.class);
			intent.putExtra("from_type", type);
			intent.putExtra("current_index", 0);
			if(movie != null && movie.source != null && !movie.source.equals(""))
			{
				intent.putExtra("source", movie.source);
			}

			Bundle bundle = new Bundle();
			ArrayList<MovieDetail> playList = new ArrayList<MovieDetail>();
			playList.add(movie);
			bundle.putParcelableArrayList("movie_list",playList);
			bundle.putParcelable("movie_extra", data);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
		else
		{
			//停止定时器
			this.stopTimer();
			saveAndInit();
			if(this.mCurPlayMode != null)
			{
				this.mCurPlayMode.markFinished();
			}
			
			BasePlayActivity.fromType = type;
			this.currIndex = 0;
			LogUtil.logDebug("SystemPlayActivity", "fromType:"+type+",index:"+currIndex);
			ArrayList<MovieDetail> playList = new ArrayList<MovieDetail>();
			playList.add(movie);
			
			episodeManager = new EpisodeManager(this,playList, currIndex, type);
			
			// 向下载模块获取vodurl
			mObtainVodurl = true;
			
			cordinationExtraData = data;
			
			episodeManager.next(tvGetVodUrlHandler);
			showLoadingState();
		}
	}
	/**
	 * Same per-video reset as preEixt, but it pauses instead of moving on, clears the time texts
	 * and leaves the URL state at URL_WAIT until new addresses arrive.
	 */
	private void saveAndInit()
	{
		this.vodPerformance.collectStats(this.mMediaServer);
		this.playData.setPlayTime((int)mMovieDuration,mPlayingTime);
		this.saveVideoPlayInfo(null);
		
		this.reportSpeed();
		
		mStatus = 1;
		
		if(mSystemPlayer != null)
		{
			mSystemPlayer.pause();
		}
		hideActionTip();
		mUrlStatus = URL_WAIT;
		
		shouldBeginTime = 0;
		mIsLoading = false;
		isHelpBufferStatus = false;
		bufferTimes = 0;
		bufferDuration = 0;
		bufferStartTime = 0;
		bufferEndTime = 0;
		dragBufferStartTime = 0;
		dragBufferEndTime = 0;
		isBuffering = false;
		isDragBuffering = false;
		dragTimes = 0;
		bufferDurationAfterDrag = 0;
		firstLoadingTime = 0;
		startloadingtime = 0; //开始加载时间
		endloadingtime = 0; //开始播放时间
		hasloaded = false;
		isNowPlaying = false;
		mHasPlayedTime = 0;
		mNowPlayUrl = null;
		has_draged = false;
		total_speed = 0;
		total_num = 0;
		has_first_bufferd = false;
		
		mSeekBar.setProgress(0);
		mSeekBar.setSecondaryProgress(0);
		mPlayedTime.setText(ToastUtil.formatTime(0));
		mDurationTime.setText(ToastUtil.formatTime(0));
		this.willPlayNextEpisode = true;
		shouldBeginTime = 0;
		mBeginTime = 0;
		mPlayingTime = 0;
		
		this.mObtainVodurl = true;
		this.lastZeroTimeMills = 0;
		
		HaboReporter.getInstance().reportPlayVideo();
	}
	
	@Override
	protected void changeSource(PlaySourceListSources source) {
		
	}

	@Override
	protected void pureExit() {
		
	}

	/*
	 * msg in AsyncLooperThread
	 */
	class AsyncLooperThread extends Thread {
		@Override
		public void run() {
			Looper.prepare();
			asyncThreadHandler = new Handler()
			{
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what)
					{
						case MSG_DESTROYPLAYER:
							destroyPlayer();
							break;
						// Keeps uptime-second stamps of ordinary stalls. Until six exist, each
						// call only appends. After that, stamps older than 60 s are trimmed by the
						// same rule as in helpBuffer. If six or more remain while in status 4,
						// with no switch tip showing and tips not muted, the list is cleared and
						// badNetworkHandler gets message 103. The current stamp is then appended.
						case CALCULATE_NETWORK:
							long currentTime = SystemClock.uptimeMillis()/1000;
							long beforeTime = currentTime - (5 * 12);
							if(bufferTimeRecordArrayList.size() < 6)
							{
								bufferTimeRecordArrayList.add(currentTime);
								return;
							}
							// 计算缓冲次数
							int index = 0;
							for(int i = 0; i < bufferTimeRecordArrayList.size(); i++){
								Long time = bufferTimeRecordArrayList.get(i);
								if(time >= beforeTime){
									break;
								}
								index ++;
							}
							// 没有找到一分钟内的记录时从头开始
							if(index >= bufferTimeRecordArrayList.size()){
								index = 0;
							}
							// 去掉一分钟之前的记录
							if(index != 0 && index != bufferTimeRecordArrayList.size() -1){
								ArrayList<Long> tempList = new ArrayList<Long>();
								for(int i=index; i<bufferTimeRecordArrayList.size();i++){
									tempList.add(bufferTimeRecordArrayList.get(i));
								}
								bufferTimeRecordArrayList = tempList;
							}
							
							LogUtil.logDebug("buffer", "buffer times size:"+bufferTimeRecordArrayList.size());
					    	if(bufferTimeRecordArrayList.size() >= 6)
							{
								if(mStatus == 4 && isTipSwitchUiShow == false){
									if(!noMoreTip )
									{
										bufferTimeRecordArrayList.clear();
										badNetworkHandler.sendEmptyMessage(103);
									}
								}
							}
							bufferTimeRecordArrayList.add(currentTime);
							break;
						default:
							break;
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * 更新播放点进度任务
	 */
	private class PlayProgressTask extends TimerTask {
		@Override
		public void run() {
			if (mSystemPlayer != null) {
				try {
					if(mSystemPlayer.isPlaying() == true){
						mHasPlayedTime ++;
					}
				} catch (Exception e) {
					log.logError("mPlayer.isPlaying() Exception");
				}
				if (mStatus == 4) {
					if (has_draged) {
						LogUtil.logDebug("timer", "drag return");
						return;
					}
					int position = 0;
					try {
						position = mSystemPlayer.getCurrentPosition();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}
					final int seconds = position / 1000;

					// When the position reads 0 but the last known time was later, or a seek is
					// pending, the captions are refreshed to the new second on the main thread.
					if((seconds == 0 && seconds < mPlayingTime) || mLayoutOperationHandler.hasMessages(MSG_WILL_SEEK))
					{
						if(mCallBackHandler != null)
						{
							mCallBackHandler.post(new Runnable(){
								@Override
								public void run() {
									mCaptionTextView.updateCaption(seconds);
								}
								
							});
						}
					}

					mPlayingTime = seconds;
					// Without a duration the seek bar has no maximum yet, so no 101 update is
					// sent.
					if (0 == mMovieDuration) {
						return;
					}
					mCallBackHandler.sendEmptyMessage(101);
				}
			}
		}
	}

	/**
	 * Width and height in pixels that changeScreenSize writes into the surface view's layout
	 * params.
	 */
	private class ScaledSize
	{
		public int width = 0;
		public int height = 0;

		public ScaledSize(int w, int h)
		{
			width = w;
			height = h;
		}
	}
	
}
