/*
 * Base screen for a remote-driven video player that subclasses turn into a working player by
 * supplying the abstract playback methods (pause, resume, seek, switch resolution or source,
 * re-init, exit). onCreate inflates the player layout, saves and disables automatic brightness,
 * builds the pause, resolution, ratio, caption and episode menus, and registers a broadcast
 * receiver for network, home-key, login and cast-switch events. A subclass must set episodeManager
 * and mVodUrls and then call init(), which builds the current VideoSource and starts caption
 * loading. D-pad keys move through onKeyDown and onKeyUp: up and down step the volume, left and
 * right move a shared seek target (mPlayingTime, in seconds) that is applied on key release, and
 * center or menu pauses and opens the menu. Buffer, drag and heartbeat statistics are gathered in
 * fields and handlers and sent through StatisticsReporter and HaboReporter.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kankan.media.MediaPlayer;
import com.cyvolio.cloud.manager.CaptionLoader;
import com.cyvolio.cloud.manager.EpisodeManager;
import com.cyvolio.cloud.manager.PlaySourceManager;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VodPlayManager;
import com.cyvolio.cloud.model.MemberInfo;
import com.cyvolio.cloud.model.PlaySourceListSources;
import com.cyvolio.cloud.model.VideoCaption;
import com.cyvolio.cloud.player.ExtraData;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackChoice;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.player.PlayModeFactory;
import com.cyvolio.cloud.player.StreamInfo;
import com.cyvolio.cloud.player.VideoSource;
import com.cyvolio.cloud.player.VodPlayMode;
import com.cyvolio.cloud.player.assistant.ExitConfirmHelper;
import com.cyvolio.cloud.player.assistant.NetworkWaitDialog;
import com.cyvolio.cloud.player.assistant.PlaybackSystemHelper;
import com.cyvolio.cloud.player.menu.CaptionMenu;
import com.cyvolio.cloud.player.menu.EpisodeMenu;
import com.cyvolio.cloud.player.menu.PauseMenu;
import com.cyvolio.cloud.player.menu.PlaySourceGrid;
import com.cyvolio.cloud.player.menu.ResolutionMenu;
import com.cyvolio.cloud.player.menu.ResolutionRatioMenu;
import com.cyvolio.cloud.player.menu.SourceRatioMenu;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.PlayerController;
import com.cyvolio.cloud.provider.stats.ReportEvent;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.provider.stats.VodPerformance;
import com.cyvolio.cloud.util.AppSettings;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.widget.MySeekBar;
import com.cyvolio.tvcloud.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Abstract; concrete players supply the playback back end. mCurPlayMode, episodeManager and
 * mVodUrls are shared state that the menus, key handlers and reporters all read.
 */
public abstract class BasePlayActivity extends Activity implements VodPlayMode.PlayPosListener {
    private static final String TAG = BasePlayActivity.class.getName();
    /**
     * Debug and error logging in this class goes through this logger or through the static LogUtil
     * under a per-call tag.
     */
    private ClassLogger log = new ClassLogger(BasePlayActivity.class);

    /**
     * Message code for mLayoutOperationHandler, scheduled by delayExit; it stays clear of the
     * other codes used there (40–51, 102 and 1001–1004).
     */
    public static final int DELAY_QUIT_PLAYER = 100;
    /** Held only by apps signed as this one: the player takes its switch and login callbacks from them alone. */
    public static final String BROADCAST_PERMISSION = "com.cyvolio.cloud.permission.PLAYER_BROADCAST";

    // /////////////////////////////////////////////////////////////////////////////////////////////
    // // UI
    protected RelativeLayout mPlayerLayout;
    /**
     * Volume overlay, shown on the first up or down key and hidden again by handler message 49.
     */
    protected RelativeLayout mAdjustLayout;
    /**
     * Bottom info strip; the seek-bar listener gives it a background the first time progress
     * changes while the info bar is hidden.
     */
    private RelativeLayout mPlayinfoLayout;
    protected PauseMenu mPlayerMenuWindow; // 播放器菜单界面
    protected ResolutionMenu mResolutionMenu; // 清晰度选择菜单界面
    protected ResolutionRatioMenu mRatioMenu; // 云播播放器比例控制界面
    protected SourceRatioMenu mMoreMenu; // 连播播放器比例控制界面
    protected CaptionMenu mCaptionMenu; // 字幕菜单项
    protected PlaySourceGrid mPlaySourceView;
    protected EpisodeMenu mSelectEpisodeMenu; // 选集菜单项
    protected LinearLayout mBufferingRL;
    protected SurfaceView mSurfaceView;
    protected SeekBar mSeekBar;
    protected ProgressBar mAdjustPBVol, mVolProgressBar;
    protected TextView mPlaySpeed, mPlayedTime, mDurationTime, mPlayTitle;
    private TextView mTimeTipView;
    protected CaptionTextView mCaptionTextView;
    private RelativeLayout mPlaybackTimeLayout;
    protected ImageView mVolIv,ivCurMode;
    protected TextView mVolValTv;
    private TextView mSubtitleTv;
    private ImageView mWifiImageView;
    protected ProgressBarDialog mLoadingDialog;
    protected TextView mDownloadSpeedTv;
    protected Button mPlayerBack;

    // ///////////////////////////////////////////////////////////////////////////////////////
    // //
    // 数据
    protected EpisodeManager episodeManager; // 剧集接口
    /**
     * Static, so it outlives this instance and is shared by every player screen; initPlayMode and
     * initVideoCaptionManager use it to tell cloud-space, media and coordination launches apart,
     * and it is passed to the play report.
     */
    public static int fromType = 0;
    public static int currIndex;
    /**
     * Static coordination data: initVideoCaptionManager takes its userId for media and yunbo
     * launches, and onDestroy clears userId and sessionId.
     */
    public static ExtraData cordinationExtraData = null;
    protected MemberInfo current_memberinfo;// 用户会员信息
    // ///////////////////////////////////////////////////////////////////////////////////////
    // //
    // 播放器
    protected MediaPlayer mPlayer;
    protected String mCookie; // 默认cookie
    protected ArrayList<StreamInfo> mVodUrls; // vod地址
    protected VideoSource mCurPlayMode; // 当前播放模式
    /**
     * Copied from mCurPlayMode.getType() each time initPlayMode runs.
     */
    protected int mPlayMode; // 当前播放模式
    /**
     * Player state code; saveVideoPlayInfo only saves progress once it is above 1.
     */
    protected int mStatus; // 播放器状态
    protected PlaySourceManager mCrackManager; // 获取破解地址接口
    protected UserManager mEtmManager; // 获取用户信息接口
    protected PrefsHelper mXLSharePrefence;
    protected VodPlayManager mVodPlayManager; // 播放接口
    /**
     * mPlayingTime is in seconds and is the seek target that onKeyDown moves and onKeyUp applies;
     * mBeginTime is filled once from the mode's page index.
     */
    protected int mBeginTime, mPlayingTime; // 记录播放开始播放时间
    /**
     * In seconds, like mPlayingTime: the seek-pace thresholds compare it against 300, 600, 1800
     * and 3600, and 0 blocks left/right seeking.
     */
    protected long mMovieDuration = 0;    /*影片时长*/
    protected CaptionLoader mVideoCaptionManager; // 在线字幕选择接口
    protected boolean mAutoLoadCaption; // 自动加载标志参数
    protected boolean mAutoBrightness = false;   // 系统是否开启了自动亮度
    /**
     * Device model with every space turned into a hyphen, e.g. "ABC 1" becomes "ABC-1".
     */
    private static final String phoneMode = android.os.Build.MODEL.replace(" ", "-");
    protected int shouldBeginTime = 0;
	protected ArrayList<MovieDetail> movieDetailsList;
    /**
     * Set by the login-callback broadcast; onDestroy then rebroadcasts mExitString so the caller
     * can continue.
     */
    private boolean mIsLoginCallback = false;
    private String mExitString = null;
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////
    protected boolean mIsLoading = false;
    /**
     * Cleared by handler message 102 once mIsLoading goes false.
     */
    protected boolean mIsDragBuffer = false;
    private int originLimitSpeed = -1;
    private boolean needDisplayStart = false;
    protected Runnable runnable;

    // 音量
    private int mCurrVolume;
    /**
     * VOLUME and PLAY_BACK are display types for display_image, while DECRE, INCRE and DISP are
     * actions for setVoice; the two sets are never compared with each other, so equal values do
     * not clash.
     */
    private static final int VOLUME = 0;
    private static final int DECRE_VOLUME = 0;
    private static final int INCRE_VOLUME = 1;
    private static final int DISP_VOLUME = -1;
    private static final int PLAY_BACK = 1;

    // 广播
    private ActionReceiver mBroadcastReceiver;

    private final String MI_2 = "MI-2";
    /**
     * Length of the "play from beginning" countdown that startWaitReplayTimer starts.
     */
    private static final int WAIT_SECONDS = 6;// 等待从头播放的秒数
    private Timer waitPlayFromBeginTimer = null;
    /**
     * Volatile because CountdownTask changes it on the Timer thread while key handling reads and
     * resets it on the main thread.
     */
    private volatile int leftSeconds = WAIT_SECONDS;
    /**
     * Set by a left key press during the countdown and consumed by the next left/right key
     * release, which then seeks to 0.
     */
    private boolean replayOpInProgress = false;
    private final Object lock = new Object();

    /* System player */
    protected android.media.MediaPlayer mSystemPlayer;
    /* Tip View */
	protected View contentView;
	protected LayoutInflater inflater;

    /**
     * Requests audio focus in onCreate.
     */
    protected PlaybackSystemHelper mPlayerAssistant;

    /**
     * initPlayMode must run first, because initVideoCaptionManager reads the mCurPlayMode it
     * builds; both need episodeManager set and onCreate's views built.
     */
    protected void init() {
        this.initPlayMode();
        this.initVideoCaptionManager();
    }

    /**
     * The null check means repeated calls register only once, and onDestroy unregisters only when
     * registration happened.
     */
    private void registerBroadcast() {
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new ActionReceiver();
            IntentFilter intentFilter = new IntentFilter("android.media.AUDIO_BECOMING_NOISY");
            intentFilter.addAction("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK");
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            
            intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            intentFilter.addAction("switch_vedio_play_src");
            intentFilter.setPriority(999);
            // Passing BROADCAST_PERMISSION means the receiver only gets broadcasts from senders
            // that hold it; the priority only matters for ordered broadcasts.
            registerReceiver(mBroadcastReceiver, intentFilter, BROADCAST_PERMISSION, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Force to change to landscape on API version < 14
        if (Build.VERSION.SDK_INT < 14)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        /* Inflate parent tip view and set as content view */
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and kept in contentView, because every menu built in initViews
        // attaches to this view.
        contentView = inflater.inflate(R.layout.player, null);
        setContentView(contentView);

        // One timestamp starts both the player clock and the report startTime.
        player_start_time = System.currentTimeMillis();
        startTime = player_start_time;

        mPlayerAssistant = new PlaybackSystemHelper();
        // Audio focus is requested before any playback begins.
        mPlayerAssistant.requestAudioFocus(this);
        mStatisticalReport = StatisticsReporter.getInstance();

        // Automatic brightness is remembered here and switched to manual; onDestroy turns it back
        // on only when it was on at start.
        mAutoBrightness = isAutoBrightnesOpened(this);
        if (mAutoBrightness) {
            stopAutoBrightness(this);
        }
        mVodPlayManager = VodPlayManager.getInstance();
        mEtmManager = UserManager.getInstance();
        mXLSharePrefence = PrefsHelper.from(this);
        // The preference defaults to 1, so online captions load automatically unless the user
        // turned the setting off.
        mAutoLoadCaption = (mXLSharePrefence.getInt("setting_autosubtitle", 1) == 1) ? true : false;
        // init viewSettings
        initViews();
        // Menu-hint counter: -1 means the key was never stored, so it is seeded with
        // MENU_DISPLAY_MAX_TIMES (1) and the menu is flagged for display. A stored 1 shows it with
        // mLeftTimes 1, and 0 or anything outside 1..max hides it. onDestroy writes mLeftTimes
        // back.
        int counts = mXLSharePrefence.getInt("first_install_yunbo_tv",-1);
        LogUtil.logDebug("counts","menu counts:"+counts);
        if(counts == -1){
            counts = MENU_DISPLAY_MAX_TIMES;// 首次安装时显示菜单的次数
            mXLSharePrefence.putInt("first_install_yunbo_tv",counts);
            this.needDisplayMenu = true;
            this.mLeftTimes = counts;//剩余显示菜单的次数
            LogUtil.logDebug("menu","need display menu:"+this.needDisplayMenu);
        }else if((counts > 0) && (counts <= MENU_DISPLAY_MAX_TIMES)){//剩余次数
            needDisplayMenu = true;
            this.mLeftTimes = counts;
        }else{
            this.needDisplayMenu = false;
        }
        // Registered after the views exist, because the receiver touches them.
        registerBroadcast();
        userBehaviorColl = PlayerController.getInstance();
        playData = new ReportEvent();
        vodPerformance = new VodPerformance();
        HaboReporter.getInstance().reportPlayVideo();

        // Each new player starts with the episode-switch flag cleared.
        mXLSharePrefence.putBoolean(switchEpisodeState, false);
    }

    /**
     * Empty by default, so the paired calls in onPause and onResume run only when a subclass sets
     * a non-empty tag.
     */
    protected String UmengTag = "";

    @Override
    protected void onPause() {
        super.onPause();
        if (UmengTag != null && !"".equals(UmengTag)) {
            com.a.a.c.b(UmengTag);
            com.a.a.c.a(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (UmengTag != null && !"".equals(UmengTag)) {
            com.a.a.c.a(UmengTag);
            com.a.a.c.b(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mAutoBrightness) {
            startAutoBrightness(this);
        }
        // Clamped so a negative count is never stored; a stored value outside 1..max makes
        // onCreate hide the menu hint.
        if (mLeftTimes < 0) {
            mLeftTimes = 0;
        }
        mXLSharePrefence.putInt("first_install_yunbo_tv",mLeftTimes);
        // Dialog timeouts and the exit dialog are stopped so neither fires after the activity is
        // gone.
        if (mDialogTip != null) {
            mDialogTip.cancelTimeout();
        }
        if (mExitDialogTip != null) {
            mExitDialogTip.dismiss();
        }
        if (mBroadcastReceiver != null)
            unregisterReceiver(mBroadcastReceiver);

        if (mCaptionTextView != null) {
            mCaptionTextView.hideCaption();
        }
        // A login callback closed the player, so the saved string is sent back under the same
        // extra key it arrived with.
        if (mIsLoginCallback) {
            Intent intent = new Intent("com.cyvolio.cloud.ACTION_PLAYER_EXIT_WITH_LOGINCALLBACK");
            intent.putExtra("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK", mExitString);
            sendBroadcast(intent);
        }

        userBehaviorColl.release();

        // Removes every pending tip, including the self-reposting one started by
        // showActionTipLong.
        showHandler.removeCallbacksAndMessages(null);
        ToastUtil.release();

        // The fields are static, so they are cleared here so a later player screen does not reuse
        // this session's coordination credentials.
        if (BasePlayActivity.cordinationExtraData != null) {
            BasePlayActivity.cordinationExtraData.userId = 0;
            BasePlayActivity.cordinationExtraData.sessionId = null;
        }
    }

    /**
     * Sends one play report, then zeroes the buffer and drag counters so the next report counts
     * only new events. The buffer durations are kept in milliseconds and divided by 1000 here
     * (integer division: 4500 ms becomes 4 s). A load time of 0 or less is sent as -1, and the
     * stream index is sent one-based. Nothing is sent when mCurPlayMode is null, though endTime is
     * still updated.
     */
    protected void reportVodPlay(String browser) {
        endTime = System.currentTimeMillis();
        if (mCurPlayMode != null) {
            int selectStream = mCurPlayMode.getSelectedStream();
            firstLoadingTime = vodPerformance.getLoadTime();
            if (firstLoadingTime <= 0) firstLoadingTime = -1;
            int screenType = AppSettings.screenFlag ? 0 : 1;
            bufferDuration = bufferDuration / 1000;
            bufferDurationAfterDrag = bufferDurationAfterDrag / 1000;
            mStatisticalReport.report(errorCode, selectStream + 1, TongjifileGcid, TongjifileCid, TongjifileSize, mMovieDuration,
                    bufferTimes, bufferDuration, dragTimes, bufferDurationAfterDrag, firstLoadingTime,
                    fromType, vodPerformance.getFirstBufferTime(), screenType, playerType, browser);
            bufferTimes = 0;
            bufferDuration = 0;
            dragTimes = 0;
            bufferDurationAfterDrag = 0;
        }
    }

    private void initViews() {
        mPlayerLayout = (RelativeLayout) findViewById(R.id.play_view_info);
        mBufferingRL = (LinearLayout) findViewById(R.id.wait_bar_gnr);
        mSurfaceView = (SurfaceView) findViewById(R.id.play_surface_view);
        mSurfaceView.setVisibility(View.VISIBLE);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar_gnr);
        mTimeTipView = (TextView) findViewById(R.id.playback_time_tip);
        mPlaySpeed = (TextView) findViewById(R.id.play_speed_gnr);
        mPlayedTime = (TextView) findViewById(R.id.play_playtime_gnr);
        mDurationTime = (TextView) findViewById(R.id.play_playduration_gnr);
        mPlayTitle = (TextView) findViewById(R.id.play_title_text_gnr);
        // Starting maximum for the bar; the key handlers later set progress in seconds from
        // mPlayingTime.
        mSeekBar.setMax(SEEK_BAR_DEFAULT);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarListener);
        // Not focusable, so D-pad left/right reach onKeyDown and seek through mPlayingTime instead
        // of moving the bar directly.
        mSeekBar.setFocusable(false);

        mAdjustLayout = (RelativeLayout) findViewById(R.id.adjust_gnr);
        mVolIv = (ImageView) findViewById(R.id.iv_vol_icon);
        mVolValTv = (TextView) findViewById(R.id.vol_value);
        mVolProgressBar = (ProgressBar) findViewById(R.id.adjustPorgressBarVol);
        mAdjustLayout.setVisibility(View.GONE);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The stream's real maximum is read once; setVoice maps it onto the 0–10 scale used by the
        // progress bar.
        SYSTEM_MAX_VOLUME = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolProgressBar.setMax(MAX_VOLUME_VALUE);

        mCaptionTextView = (CaptionTextView) findViewById(R.id.captionTextView);

        mPlayinfoLayout = (RelativeLayout) findViewById(R.id.play_info);
        mPlaybackTimeLayout = (RelativeLayout) findViewById(R.id.playback_time_layout);
        mPlaybackTimeLayout.setVisibility(View.INVISIBLE);
        mWifiImageView = (ImageView) findViewById(R.id.wireless_net_icon);

        // 视频播放源
        RelativeLayout psLayout = (RelativeLayout) findViewById(R.id.play_source_frl);
        mSubtitleTv = (TextView) findViewById(R.id.source_url_tv);

        mPlaySourceView = new PlaySourceGrid(this, inflater, psLayout);

        // The system-player subclass has no play-source grid or source line.
        if (this instanceof SystemPlayActivity) {
            mSubtitleTv.setVisibility(View.GONE);
            mPlaySourceView.hide();
        }

        // Clears any tip runnables before the menus are built.
        hideActionTip();

        mPlayerMenuWindow = new PauseMenu(this, inflater, contentView);
        // Every pause-menu action ends with dismissDelayed, and the actions that open a sub-menu
        // leave the pause menu to come back through that sub-menu's dismiss callback.
        mPlayerMenuWindow.setListener(new PauseMenu.PauseMenuListener() {
            @Override
            public void onPauseClick() {
                // clearAllIcons hides the buffering indicator, so it is shown again when loading
                // is still in progress before playback resumes.
                userBehaviorColl.reportResume();
                clearAllIcons(PLAY_NONE_MASK);
                if (mIsLoading) {
                    LogUtil.logDebug("Loading","mIsLoading:"+mIsLoading);
                    showLoadingState(true, 0);
                }
                mPlayerMenuWindow.clearCurrentView();
                mPlayerMenuWindow.dismissDelayed();
                resumePlayer();
            }

            @Override
            public void onEpisodeSelected() {
                userBehaviorColl.reportEpisodeClick();
                if (mSelectEpisodeMenu != null) {
                    mSelectEpisodeMenu.setMovies(episodeManager.getMovieList());
                    mSelectEpisodeMenu.updateWindow(episodeManager.getIndex());
                    mSelectEpisodeMenu.show();
                }
                mPlayerMenuWindow.dismissDelayed();
            }

            // A dismissal without removal is handled exactly like pressing resume.
            @Override
            public void onMenuDismissed(boolean isRemoved) {
                if (!isRemoved) {
                    onPauseClick();
                }
            }

            @Override
            public void onResolutionClick() {
                userBehaviorColl.reportResolutionClick();
                if (mResolutionMenu != null) {
                    mResolutionMenu.show();
                }
                mPlayerMenuWindow.dismissDelayed();
            }

            @Override
            public void onNextClick() {
                userBehaviorColl.reportExit();
                // -1 is the index used for "next/end" exits; the episode menu passes a real
                // position instead.
                preEixt(-1);
                mPlayerMenuWindow.clearCurrentView();
                mPlayerMenuWindow.dismissDelayed();
            }

            @Override
            public void onCaptionClick() {
                userBehaviorColl.reportCaptionClick();
                if (mCaptionMenu != null) {
                    mCaptionMenu.show();
                }
                mPlayerMenuWindow.dismissDelayed();
            }

            // Exactly one of mMoreMenu and mRatioMenu is built, depending on the launch type, so
            // the else branch covers cloud launches.
            @Override
            public void onRatioClick() {
                userBehaviorColl.reportRatioClick();
                if (mMoreMenu != null) {
                    mMoreMenu.show();
                } else {
                    mRatioMenu.show();
                }
                mPlayerMenuWindow.dismissDelayed();
            }
        });

        mResolutionMenu = new ResolutionMenu(this, inflater, contentView, new ResolutionMenu.ResolutionListener() {
            @Override
            public void onResolutionSelected(PlaybackChoice playbackChoice) {
                processResolutionChange(playbackChoice);
            }

            // Backing out of the resolution menu reopens the pause menu with fresh options; a
            // removal only clears its current view.
            @Override
            public void onDismiss2(boolean removed) {
                if (!removed) {
                    showPlayerMenu();
                } else {
                    mPlayerMenuWindow.clearCurrentView();
                }
            }
        });

        // Launch type from the intent, defaulting to cloud space: cloud launches get the
        // resolution/ratio menu and all others get the source/ratio menu. initPlayMode chooses the
        // menu by the static fromType, so the two must agree.
        int type = getIntent().getIntExtra("from_type", StatisticsReporter.ModuleId.CloudSpace.getValue());
        if (!PlaybackLauncher.isNotCloudType(type)) {
            mRatioMenu = new ResolutionRatioMenu(this, inflater, contentView, onrRatioChangeListener);
        } else {
            mMoreMenu = new SourceRatioMenu(this, inflater, contentView, onMoreChangeListener);
        }

        mCaptionMenu = new CaptionMenu(this, inflater, contentView, new CaptionMenu.CaptionMenuListener() {
            @Override
            public void onCaptionSelected(VideoCaption videoCaption) {
                /* 重新设次加载字幕次数 */
                mVideoCaptionManager.resetTryTimes();

                // A caption with a non-empty URL is loaded; null or an empty URL means captions
                // off.
                if (videoCaption != null && !videoCaption.surl.equals("")) {
                    boolean needReload = mVideoCaptionManager.getCurrentCaption() == null ? false
                            : true;
                    // The tip says "switched" when a caption was already active and "opened" when
                    // none was.
                    if (needReload) {
                        showActionTip("字幕已切换,加载中,请稍等", -1);
                    }
                    else {
                        showActionTip("字幕已开启,加载中,请稍等", -1);
                    }
                    // The old caption is hidden before the new one loads, so stale text never
                    // shows over playback.
                    mCaptionTextView.hideCaption();
                    resumePlayer();
                    disappearInSeconds(3000);
                    mVideoCaptionManager.loadCaption(videoCaption, false);
                } else {
                    showActionTip("字幕已关闭", -1);
                    mCaptionTextView.hideCaption();
                    mVideoCaptionManager.clearCurrentCaption();
                    resumePlayer();
                    disappearInSeconds(3000);
                    if (episodeManager != null) {
                        MovieDetail movieDetail = episodeManager.getCurrentMovie();
                        if (movieDetail != null) {
                            // A null choice is saved against this gcid, so the "off" choice is
                            // kept for this video.
                            mVideoCaptionManager.saveCaptionChoice(movieDetail.gcid, null);
                        }
                    }
                }
            }

            @Override
            public void onDismissed(boolean removed) {
                if (!removed) {
                    showPlayerMenu();
                } else {
                    mPlayerMenuWindow.clearCurrentView();
                }
            }
        });

        mSelectEpisodeMenu = new EpisodeMenu(this, inflater, contentView);

        mSelectEpisodeMenu.setListener(new EpisodeMenu.EpisodeListener() {
            @Override
            public void onEpisodeSelected(int position) {
                // Choosing the episode already playing just closes the menu and resumes; any other
                // position updates the index and leaves through preEixt with that position.
                if (position == episodeManager.getIndex()) {
                    mSelectEpisodeMenu.hide();
                    resumePlayer();
                } else {
                    episodeManager.setIndex(position);
                    mSelectEpisodeMenu.hide();
                    preEixt(position);
                }
            }

            @Override
            public void onDismiss3(boolean removed) {
                if (!removed) {
                    // Returns straight to the pause menu without rebuilding its options.
                    mPlayerMenuWindow.show();
                } else {
                    mPlayerMenuWindow.clearCurrentView();
                }
            }
        });
    }

    /**
     * Builds the VideoSource for the current episode and syncs the title and every menu to it. The
     * cookie is fetched only when none is set. When the previous mode exists and has not finished,
     * the new mode is created with a null callback, so only a fresh start registers this activity.
     * The title drops the last extension: "show.part1.mkv" becomes "show.part1".
     */
    private void initPlayMode() {
        com.a.a.c.a(this, "play");
        if (mCookie == null || mCookie.equals("")) {
            mCookie = mVodPlayManager.getResultMessage(1);
        }
        log.logDebug("mCookie = " + mCookie);
        final MovieDetail md = episodeManager.getCurrentMovie();
        boolean bReuseMode = false;
        if (mCurPlayMode != null) {
            bReuseMode = !mCurPlayMode.isFinished();
        }
        BasePlayActivity player_callback = bReuseMode ? null : this;
        LogUtil.logDebug(TAG, "md:"+md.toString());
        mCurPlayMode = PlayModeFactory.create(this, md, mVodUrls, player_callback);
        mPlayMode = mCurPlayMode.getType();

        final String strFileName = md.fileNameDisplay;
        LogUtil.logDebug("filename", "current filename:"+strFileName);
        TongjifileName = strFileName;
        TongjifileGcid = md.gcid;
        TongjifileCid = md.cid;
        TongjifileSize = md.fileSize;

        int lastIndex = strFileName.lastIndexOf('.');
        if (lastIndex != -1) {
            String strTempFileName = strFileName.substring(0, lastIndex);
            mPlayTitle.setText(strTempFileName);
        } else {
            mPlayTitle.setText(strFileName);
        }
        // Highlights the stream the new mode selected before the item list is built from
        // streamIds.
        mResolutionMenu.setSelectedResolution(mCurPlayMode.getSelectedStream());
        int maxResolution = getHighestResolution();
        mResolutionMenu.buildItems(mCurPlayMode.streamIds, maxResolution, fromType);
        if (PlaybackLauncher.isNotCloudType(fromType)) {
            mMoreMenu.setSelectedRatio(mCurPlayMode.getSourceType());
        } else {
            mRatioMenu.setSelectedRatio(mCurPlayMode.getSourceType());
        }
        mPlayerMenuWindow.onPlayIndexChanged(mCurPlayMode.getSourceType());
        mPlayerMenuWindow.setResolutionIndex(mCurPlayMode.getSelectedStream());
    }

    /**
     * Takes the last streamIds entry, so the list must be non-empty and end with its highest id;
     * an empty list throws IndexOutOfBoundsException.
     */
    public int getHighestResolution() {
        return this.mCurPlayMode.streamIds.get(mCurPlayMode.streamIds.size() - 1);
    }

    /**
     * Starts caption loading for the current mode's gcid, URL and cache key. The user id comes
     * from UserManager unless this is a media or yunbo launch with coordination data. On re-init
     * the existing loader is reset and the shown caption hidden instead of creating a new one.
     */
    private void initVideoCaptionManager() {
        long userId = UserManager.getInstance().getUserId();
        if (PlaybackLauncher.isMediaType(fromType) || PlaybackLauncher.isYunBoType(fromType)) {
            if (cordinationExtraData != null) {
                userId = cordinationExtraData.userId;
            }
        }

        if (mVideoCaptionManager == null) {
            mVideoCaptionManager = new CaptionLoader(this);
        }
        else {
            mVideoCaptionManager.resetState();
            mCaptionTextView.hideCaption();
        }

        mVideoCaptionManager.loadVideoCaption(mCurPlayMode.getGcid(),
                mCurPlayMode.getFileUrl(),
                mCurPlayMode.getCacheKey(),
                userId,
                new CaptionLoader.CaptionListener() {
                    @Override
                    public void onCaptionListLoaded(boolean isInit) {
                    }

                    @Override
                    public void onCaptionLoaded(boolean success, String message, String path, String scid, boolean isAuto) {
                        LogUtil.logDebug("mVideoCaptionManager", "select caption,scid:" + scid);
                        // On success the caption path is applied and the choice saved for this
                        // gcid; the "loaded automatically" tip is suppressed when the gcid matches
                        // the previous load, so re-entering the same video stays quiet.
                        if (success) {
                            String placeInfo = message;
                            mCaptionTextView.setCaptionPath(path);
                            boolean showTip = true;
                            if (episodeManager != null) {
                                MovieDetail movieDetail = episodeManager.getCurrentMovie();
                                if (movieDetail != null) {
                                    mVideoCaptionManager.saveCaptionChoice(movieDetail.gcid, scid);
                                    LogUtil.logDebug("VideoCaptionManager", "lastGcid:" + lastGcid + ",curr:" + movieDetail.gcid);

                                    if (movieDetail.gcid.equals(lastGcid)) {
                                        showTip = false;
                                    }
                                    lastGcid = movieDetail.gcid;
                                }
                            }

                            if (isAuto) {
                                if (showTip)
                                    showActionTip("已自动加载在线字幕", -1);
                            }
                            else {
                                showActionTip(placeInfo, -1);
                            }
                        } else {
                            // 失败后再加载一个
                            VideoCaption videoCaption = mVideoCaptionManager.nextCaption(scid);
                            if (videoCaption == null) {
                                if (!isAuto) {
                                    showActionTip(message, -1);
                                }
                            } else {
                                if (!isAuto) {
                                    showActionTip(message + ","
                                            + "自动切换到下一个", -1);
                                }
                                mVideoCaptionManager.loadCaption(videoCaption, isAuto);
                            }
                        }
                    }
                });
        // The caption menu reads its list and state from this loader.
        mCaptionMenu.setCaptionManager(mVideoCaptionManager);
    }

    /**
     * Draws the time bubble over the seek-bar thumb while seeking.
     */
    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            LogUtil.logDebug("onStopTrackingTouch", "onStopTrackingTouch");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            LogUtil.logDebug("onStartTrackingTouch", "onStartTrackingTouch");
        }

        // Reused across callbacks for the text of the time bubble.
        String timeText = null;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            boolean isPlayerShown = false;
            if (mPlayerLayout.getVisibility() == View.VISIBLE) {
                isPlayerShown = true;
            } else {
                isPlayerShown = false;
            }
            // The bubble is shown when a key drag is in progress and the info bar is visible, or
            // it is already visible. Its left margin is the bar's left edge plus the thumb's
            // centre minus the tip width divided by 2.1, clamped at 0: left 100, centre 300 and
            // width 84 give 360.
            if ((has_draged && isPlayerShown) || mPlaybackTimeLayout.getVisibility() == View.VISIBLE) {
                timeText = ToastUtil.formatTime(progress);
                mPlaybackTimeLayout.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) mPlaybackTimeLayout.getLayoutParams();
                int left = (int) (mSeekBar.getLeft() + ((MySeekBar) seekBar).getThumb().getBounds().centerX()
                        - mTimeTipView.getWidth() / 2.1);

                l.leftMargin = (left < 0) ? 0 : left;
                mPlaybackTimeLayout.setLayoutParams(l);
                mTimeTipView.setText(timeText);
            } else {
                // When the bubble is not in use and the info bar is hidden, the info strip gets
                // its background once; after that getBackground is non-null and this is skipped.
                if (mPlayinfoLayout.getBackground() == null && !isPlayerShown) {
                    mPlayinfoLayout.setBackgroundResource(R.drawable.player_bottom_info_bg);
                }
            }
        }
    };

    /**
     * Rejects choosing the stream already playing, and rejects index 3 when the mode has no FP
     * stream; only accepted choices reach switchVideoResolution. For example, current 1 and choice
     * 3 without an FP stream shows a tip and nothing switches.
     */
    private void processResolutionChange(PlaybackChoice playbackChoice) {
        LogUtil.logDebug("ResolutionChange", "select resolution:" + playbackChoice);
        boolean isOk = true;
        if (playbackChoice.index == mCurPlayMode.getSelectedStream()) {
            isOk = false;
            showActionTip("当前即为该清晰度", -1);
        } else if (playbackChoice.index == 3) {
            if (!mCurPlayMode.hasFpStream()) {
                isOk = false;
                showActionTip("抱歉,未匹配到高清视频", -1);
            }
        }
        if (isOk) switchVideoResolution(playbackChoice);
    }

    // 设置播放信息栏显示或隐藏
    private void setPlayerViewVisiable(boolean bIsVisiable) {
        if (bIsVisiable) {
            mPlayerLayout.setVisibility(View.VISIBLE);
        } else {
            if (mPlaybackTimeLayout.getVisibility() == View.VISIBLE) {
                mPlaybackTimeLayout.setVisibility(View.INVISIBLE);
            }
            mPlayerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Starting maximum for the seek bar, set in initViews.
     */
    private final int SEEK_BAR_DEFAULT = 1000;

    /**
     * Uptime of the first press in a held left/right key, used to measure how long it has been
     * held.
     */
    private long mOnKeyTime;

    private final int SEEK_SHORT = 10;  // 快进快退正常步进值
    private final int SEEK_LONG = 30;   // 快进快退长按步进值
    private final int SEEK_LONG_LONG = 120; //快进快退长长步进值

    /**
     * Rejects a seek to 0 when another one came less than 2000 ms before. The first zero at 10000
     * ms is stamped; one at 11500 is rejected and leaves the stamp; one at 12500 is allowed and
     * re-stamps. Non-zero times are always allowed and never touch the stamp.
     */
    private boolean illegalOperation(int playingTime) {
        boolean isIllegal = false;
        if (playingTime == 0) {
            if (lastZeroTimeMills == 0) {
                lastZeroTimeMills = SystemClock.uptimeMillis();
            } else {
                if ((SystemClock.uptimeMillis() - lastZeroTimeMills) < 2000) {
                    isIllegal = true;
                } else {
                    lastZeroTimeMills = SystemClock.uptimeMillis();
                }
            }
        }
        return isIllegal;
    }

    /**
     * Volatile flag set by key-down seeking and read by the seek-bar listener to decide whether to
     * show the time bubble.
     */
    protected volatile boolean has_draged = false;

    /**
     * Applies the seek target built up in onKeyDown when left/right is released. With the source
     * grid open, only back is handled (it closes the grid and finishes). While the URL is still
     * being fetched every other key is swallowed. Any key that gets past those checks sets
     * isForceExit.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean bInProcess = false;
        LogUtil.logDebug("onkeyup", "mObtainVodUrl:" + mObtainVodurl + ",mIsExited:" + mIsExited+",shown"+mPlaySourceView.isVisible());

        if(mPlaySourceView.isVisible()){
        	if(keyCode == KeyEvent.KEYCODE_BACK){
                mPlaySourceView.hide();
                finish();
                return true;
            }
        	return  false;
        }
        
        // 取得vod地址之前
        if (mObtainVodurl && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }
        bInProcess = true;
        isForceExit = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Any pending MSG_WILL_SEEK is dropped and sent again 2000 ms later, so only the
                // last release counts.
                mLayoutOperationHandler.removeMessages(MSG_WILL_SEEK);
                if (mIsExited) {
                    clearAllIcons(PLAY_NONE_MASK);
                    break;
                }
                // The left press during the countdown marked a restart, so playback jumps to 0 and
                // the bar and time reset.
                if (replayOpInProgress) {
                    replayOpInProgress = false;
                    ToastUtil.showToast(this, "从头播放", Toast.LENGTH_LONG);
                    mPlayingTime = 0;
                    seekToBySecond(0);
                    mSeekBar.setSecondaryProgress(0);
                    mSeekBar.setProgress(0);
                    mPlayedTime.setText(ToastUtil.formatTime(0));
                    mLayoutOperationHandler.sendEmptyMessageDelayed(MSG_WILL_SEEK, 2000);
                    disappearInSeconds(2500);
                } else {
                    LogUtil.logDebug("keyup","key up counts:"+event.getRepeatCount());
                    mLayoutOperationHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showActionTip("跳转至" + ToastUtil.formatTime(mPlayingTime), -1);
                        }
                    },500);
                    mPlayedTime.setText(ToastUtil.formatTime(mPlayingTime));
                    LogUtil.logDebug("keyup","mPlayingTime:"+mPlayingTime);
                    try {
                        mLayoutOperationHandler.removeMessages(50);
                        mLayoutOperationHandler.sendEmptyMessage(50);

                        if(mSystemPlayer != null){
                            int duration = mSystemPlayer.getDuration();
                            // Seeks only with the system player, and only when the target in ms
                            // differs from the duration: 5400000 ms against a 5400 s target skips
                            // the seek. Without the system player only resumePlayer runs here.
                            if((duration != mPlayingTime * 1000)){
                                if(illegalOperation(mPlayingTime)){
                                    this.has_draged = false;
                                }else {
                                    seekToBySecond(mPlayingTime);
                                }
                            }
                        }
                        resumePlayer();
                    } catch (IllegalStateException e) {
                    }
                    mLayoutOperationHandler.sendEmptyMessageDelayed(MSG_WILL_SEEK, 2000);
                    disappearInSeconds(2500);
                    // Counted into the play report's drag total.
                    dragTimes ++;
                }
                break;
            default:
                bInProcess = super.onKeyUp(keyCode, event);
                break;
        }
        return bInProcess;
    }

    /**
     * Back always exits before anything else, after stopping the replay countdown. The source grid
     * takes all other keys, and a pending URL fetch swallows them. A pending help-buffer runnable
     * is cancelled on every key that gets this far.
     */
    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        LogUtil.logDebug("onkeydown", "keyCode" + keyCode + ",mObtainVodUrl:" + mObtainVodurl);
        if(keyCode == KeyEvent.KEYCODE_BACK){
            stopWaitReplayTimer();
            exit(true);
            return true;
        }
        if(mPlaySourceView.isVisible()){
            return false;
        }
        if (mObtainVodurl && keyCode != KeyEvent.KEYCODE_BACK) {
            return true;
        }

        if (isHelpBufferStatus && runnable != null) {
            helpHandler.removeCallbacks(runnable);
        }
        boolean bInProcess = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: // 音量调节
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isLoadingStatus()) {
                    showLoadingState(false, 0);
                }

                // The first up/down press only shows the overlay at the current level; presses
                // while it is visible step the volume.
                if (!mAdjustLayout.isShown()) {
                    this.setVoice(DISP_VOLUME, true);
                } else {
                    if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                        this.setVoice(INCRE_VOLUME, false);
                    } else {
                        this.setVoice(DECRE_VOLUME, false);
                    }
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                bInProcess = true;
                if (mIsExited) {
                    return true;
                }
                // A duration of 0 means the length is unknown, so seeking is blocked.
                if(mMovieDuration == 0){ // 影片长度不确定时不能快进快退
                    return true;
                }
                setPlayerViewVisiable(true);
                clearAllIcons(PLAY_NONE_MASK);
                // Left during the replay countdown targets 0 and leaves the actual seek to
                // onKeyUp; canPlayFromBegin has already stopped the countdown.
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && canPlayFromBegin()) {
                    has_draged = true;
                    replayOpInProgress = true;
                    mPlayingTime = 0;
                } else {
                    if (mSystemPlayer != null) {
                        // With the system player already at position 0, left does nothing.
                        if ((mSystemPlayer.getCurrentPosition() == 0)
                                && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            LogUtil.logDebug("keydown","mplayingTime,keyCode==KeyEvent.KEYCODE_DPAD_LEFT");
                        }else{
                            has_draged = true;
                            // The first press steps 10 s. Repeats use the long pace, switch to the
                            // long-long pace after 3 s held, and add twice that after more than 5
                            // s held. For a 5400 s film that is 30 s per repeat, then 90 s, then
                            // 270 s.
                            if (event.getRepeatCount() == 0) {
                                mOnKeyTime = SystemClock.uptimeMillis();
                                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    mPlayingTime = mPlayingTime + SEEK_SHORT;
                                } else {
                                    if ((mPlayingTime - SEEK_SHORT) > 0) {
                                        mPlayingTime = mPlayingTime - SEEK_SHORT;
                                    } else {
                                        mPlayingTime = 0;
                                    }
                                }
                            } else {
                                if (mIsLoading || isHelpBufferStatus) {
                                    showLoadingState(false, 0);
                                }
                                int longTime = getLongPace();
                                int stime = (int) (SystemClock.uptimeMillis() - mOnKeyTime);
                                if ((stime / 1000) >= 3) {
                                    longTime = getLongLongPace();
                                }
                                if ((stime / 1000) > 5) {   // >5s
                                    longTime += 2 * getLongLongPace();  // long long pace x 3
                                }
                                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    mPlayingTime = mPlayingTime + longTime;
                                } else {
                                    if ((mPlayingTime - longTime) > 0) {
                                        mPlayingTime = mPlayingTime - longTime;
                                    } else {
                                        mPlayingTime = 0;
                                    }
                                }
                            }

                            // Reaching or passing the end fills the bar, marks the player exited
                            // and leaves through preEixt(-1) instead of seeking.
                            if(mPlayingTime >= (int)mMovieDuration){
                                mSeekBar.setProgress((int)mMovieDuration);

                                mIsExited = true;
                                pausePlayer();
                                clearAllIcons(PLAY_NONE_MASK);
                                mPlaybackTimeLayout.setVisibility(View.INVISIBLE);
                                preEixt(-1);
                                break;
                            }
                            if (mPlayingTime <= 0) {
                                mPlayingTime = 0;
                            }
                            mSeekBar.setProgress(mPlayingTime);
                        }
                    } else {
                        // Same stepping as above, used when there is no system player and without
                        // the position-0 check.
                        has_draged = true;
                        if (event.getRepeatCount() == 0) {
                            mOnKeyTime = SystemClock.uptimeMillis();
                            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                mPlayingTime = mPlayingTime + SEEK_SHORT;
                            } else {
                                if ((mPlayingTime - SEEK_SHORT) > 0) {
                                    mPlayingTime = mPlayingTime - SEEK_SHORT;
                                } else {
                                    mPlayingTime = 0;
                                }
                            }
                        } else {
                            if (mIsLoading || isHelpBufferStatus) {
                                showLoadingState(false, 0);
                            }
                            int longTime = getLongPace();
                            int stime = (int) (SystemClock.uptimeMillis() - mOnKeyTime);
                            if ((stime / 1000) >= 3) {
                                longTime = getLongLongPace();
                            }
                            if ((stime / 1000) > 5) {   // >5s
                                longTime += 2 * getLongLongPace();  // long long pace x 3
                            }
                            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                mPlayingTime = mPlayingTime + longTime;
                            } else {
                                if ((mPlayingTime - longTime) > 0) {
                                    mPlayingTime = mPlayingTime - longTime;
                                } else {
                                    mPlayingTime = 0;
                                }
                            }
                        }

                        if (mPlayingTime >= (int) mMovieDuration) {
                            mSeekBar.setProgress((int) mMovieDuration);
                            mIsExited = true;
                            pausePlayer();
                            clearAllIcons(PLAY_NONE_MASK);
                            mPlaybackTimeLayout.setVisibility(View.INVISIBLE);
                            preEixt(-1);
                            break;
                        }
                        if (mPlayingTime <= 0) {
                            mPlayingTime = 0;
                        }
                        mSeekBar.setProgress(mPlayingTime);
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MENU:
                bInProcess = true;
                // Shows the bar, pauses with the menu open, and hides the bar again after 5 s.
                mPlayerLayout.setVisibility(View.VISIBLE);// 显示 1
                userBehaviorColl.reportPlayPause();
                manualPlayOrPause(); // 调用pausePlayer 播放 2
                disappearInSeconds(5000); // 5秒后自动消失
                break;
            case KeyEvent.KEYCODE_BACK: // 退出
                bInProcess = true;
                pausePlayer();
                clearAllIcons(PLAY_NONE_MASK);
                exit(true);
                break;
            case KeyEvent.KEYCODE_STAR:
            // These key codes are not supported; the player shows a toast and exits.
            case 184:
            case 185:
            case 186:
                Toast.makeText(this, "抱歉，系统按键不兼容，退出播放器", Toast.LENGTH_LONG).show();
                exit(true);
                return true;
            default:
                isHelpBufferStatus = false;
                return super.onKeyDown(keyCode, event);

        }
        // Any handled key ends the replay countdown and leaves help-buffer mode.
        if (bInProcess) {
            stopWaitReplayTimer();
            isHelpBufferStatus = false;
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Pace for held-key seeking, in seconds, by film length: under 1800 s it is 10, under 3600 s
     * it is 20, otherwise 30. A 2700 s film gets 20.
     */
    private int getLongPace(){
        int longTime = SEEK_LONG;
        if (mMovieDuration < 1800L) {       // < 30min
            longTime = 10;
        } else if (mMovieDuration < 3600L) { // < 60min
            longTime = 20;
        }else{
            longTime = 30;  // > 60min
        }
        return longTime;
    }

    /**
     * Used after 3 s of holding: under 300 s it is 10, under 600 s 20, under 1800 s 30, under 3600
     * s 60, otherwise 90.
     */
    private int getLongLongPace(){
        int longLongTime = SEEK_LONG_LONG;
        if (mMovieDuration < 300L) {        // < 5min
            longLongTime = 10;
        } else if (mMovieDuration < 600L) {  // < 10min
            longLongTime = 20;
        }else if (mMovieDuration < 1800L) {  //< 30min
            longLongTime = 30;
        } else if (mMovieDuration < 3600L) { // < 60min
            longLongTime = 60;
        }else{
            longLongTime = 90;  // > 60min
        }
        return longLongTime;
    }

    /**
     * Hides the buffering and volume overlays except the one whose mask equals flag. The test is
     * plain equality, not a bit test, so PLAY_NONE_MASK and PLAY_PAUSE_ICON_MASK (0) both hide
     * both.
     */
    private void clearAllIcons(int flag) {
        if (mBufferingRL.isShown() && (PLAY_BUFFER_ICON_MASK != flag)) {
            mBufferingRL.setVisibility(View.INVISIBLE);
        }
        if (mAdjustLayout.isShown() && (PLAY_VOLUME_ICON_MASK != flag)) {
            mAdjustLayout.setVisibility(View.INVISIBLE);
        }
    }

    private static final int PLAY_NONE_MASK = -1;
    private static final int PLAY_BACK_ICON_MASK = 1;
    private static final int PLAY_BUFFER_ICON_MASK = 2;
    private static final int PLAY_VOLUME_ICON_MASK = 4;
    private static final int PLAY_PAUSE_ICON_MASK = 0;

    /**
     * The pause toast comes from showActionTipLong, which keeps reposting itself until showHandler
     * is cleared.
     */
    public void manualPlayOrPause() {
        LogUtil.logDebug("pause", "manualPlayOrPause");
        pausePlayer();

        showPlayerMenu();
        clearAllIcons(PLAY_PAUSE_ICON_MASK);
        showActionTipLong("暂停");
        showLoadingState(false, 0);
    }

    // 显示播放菜单
    private void showPlayerMenu() {
        if (mPlayerMenuWindow != null) {
            int nextIndex = -1;
            int episdoneIndex = -1;
            int captionServIndex = -1;
            
            int episodeCount = episodeManager.getMovieCount();
            nextIndex = episodeCount > 1 ? 0 : 1;
            if (episodeManager.hasNext()) {
                episdoneIndex = 0;
            } else {
                episdoneIndex = 2;
            }
            
            ArrayList<VideoCaption> videoCaptionList = mVideoCaptionManager.getCaptionList();
            if (videoCaptionList != null && videoCaptionList.size() > 0) {
                captionServIndex = 0;            	
            } else {
                captionServIndex = 3;
            }
            
            mPlayerMenuWindow.setMenuOptions(nextIndex, episdoneIndex, captionServIndex, (mResolutionMenu.createPopup() != 1) ? true : false);
            mPlayerMenuWindow.show();
        }
    }

    /**
     * @param msec
     * 毫秒数
     * 定时自动淡出信息
     */
    protected void disappearInSeconds(int msec) {
        mLayoutOperationHandler.removeMessages(40);
        mLayoutOperationHandler.removeMessages(41);

        mLayoutOperationHandler.sendEmptyMessageDelayed(41, msec);
    }

    /**
     * Same restart-the-timer pattern as disappearInSeconds, ending in exit(true).
     */
    protected void delayExit(int msec) {
        mLayoutOperationHandler.removeMessages(DELAY_QUIT_PLAYER);
        mLayoutOperationHandler.sendEmptyMessageDelayed(DELAY_QUIT_PLAYER, msec);
    }

    public abstract void exit(boolean bLaunchHome);

    /**
     *保存播放信息
     */
    protected void saveVideoPlayInfo(String browser) {
        if ((1 < mStatus) && (mHasPlayedTime > 3)) {
            log.logDebug("saveVideoPlayInfo--->start to save,mPlayingTime = " + mPlayingTime);
            if (mPlayingTime >= (mMovieDuration - 5)) {
                if (BasePlayActivity.fromType == StatisticsReporter.ModuleId.CloudSpace.getValue()) {
                    mPlayingTime = 0;
                } else {
                    mPlayingTime = (int) mMovieDuration;
                }
            }
            mCurPlayMode.setPageIndex(mPlayingTime);
            mCurPlayMode.setPageSize((int)mMovieDuration);
            mCurPlayMode.setPlayUrl(ToastUtil.parseSource(browser));

            LogUtil.logDebug("save", "save:"+mPlayingTime+",dua:"+mMovieDuration+",source:"+ToastUtil.parseSource(browser));
            mCurPlayMode.loadUrl("stop");	
        }
    }

    protected void setVideoBeginTime() {
        // Only the first call takes the page index; later calls keep it.
        if (mBeginTime == 0) {
            mBeginTime = mCurPlayMode.getPageIndex();
        }
        log.logError("setVideoBeginTime, mBeginTime = " + mBeginTime);
    }

    /*传入网速,type:0 不换算,type:1 先除以1024,其他为0*/
    protected String convertNetSpeed(long netSpeed, final int type) {
        String retStr = "0KB/s";
        long tempNetSpeed = netSpeed;
        if (type == 0)
            tempNetSpeed = netSpeed;
        else if (type == 1)
            tempNetSpeed = netSpeed / 1024;
        else
            tempNetSpeed = 0;
        if (tempNetSpeed > 1024) {
            //MB/s,
            float net_speed_m = (float) tempNetSpeed / (float) 1024;
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(2);
            String tempStrNetSpeed = formatter.format(net_speed_m);
            retStr = (net_speed_m > 5) ? "0KB/s" : tempStrNetSpeed + "MB/s";
        } else {
            retStr = tempNetSpeed + "KB/s";
        }
        return retStr;
    }

    /**
     *判断自动调节亮度是否开启
     */
    public boolean isAutoBrightnesOpened(Activity activity) {
        boolean automicBrightness = false;
        try {
            automicBrightness = Settings.System.getInt(activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
        } catch (Settings.SettingNotFoundException e) {
            log.logError("catch a SettingNotFoundException");
            e.printStackTrace();
        }
        return automicBrightness;
    }

    /**
     *播放器自动调节亮度功能开启
     */
    public static void startAutoBrightness(Activity activity) {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    /**
     *播放器自动调节亮度功能关闭
     */
    public static void stopAutoBrightness(Activity activity) {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        log.logDebug("baseplayactivit onstart");
    }

    /**
     * Exits without the extra steps exit() takes; the subclass defines both.
     */
    protected abstract void pureExit();

    private AudioManager mAudioManager;
    private int SYSTEM_MAX_VOLUME;
    /**
     * Volume is shown and stepped on a 0–10 scale whatever the stream's real maximum is.
     */
    private final int MAX_VOLUME_VALUE = 10;
    protected static final int MSG_SHOW_LOADING_BAR = 1001;
    protected static final int MSG_HIDE_LOADING_BAR = 1002;
    /**
     * Sent with the remaining seconds in arg1; the handler shows it as a toast.
     */
    protected static final int MSG_DISPLAY_LEFT_SECONDS = 1003;
    protected static final int MSG_WILL_SEEK = 1004;

    /**
     * Closes every menu before reInit replaces the movie, so none shows the old video's data.
     */
    private void clearUI() {
        if (mPlayerMenuWindow != null) {
            mPlayerMenuWindow.dismissDelayed();
        }
        if (mResolutionMenu != null) {
            mResolutionMenu.dismiss();
        }
        if (mRatioMenu != null) {
            mRatioMenu.dismiss();
        }
        if (mMoreMenu != null) {
            mMoreMenu.dismiss();
        }
        if (mCaptionMenu != null) {
            mCaptionMenu.dismiss();
        }
        if (mSelectEpisodeMenu != null) {
            mSelectEpisodeMenu.hide();
        }
    }

    /**
     * Runs on the main thread. The network branch updates the link icon and pauses or resumes
     * playback; login and home-key events close the player; a switch event replaces the movie in
     * place.
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.logDebug("receive", "receive broadcast:" + intent.getAction());
            if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
                log.logDebug("headset not connect");
            } else if ((ConnectivityManager.CONNECTIVITY_ACTION).equals(intent.getAction())) {
                LogUtil.logDebug("connection","action:"+intent.getAction());
                log.logError("NetworkMonitorReceiver = " + ToastUtil.getNetworkTypeName(context));
                
                ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService (
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                if(activeNetInfo != null) {
                    LogUtil.logDebug("Connectivity_change","Connectivity/" + activeNetInfo.getState()
                            + "type" +activeNetInfo.getType());
                    if ( activeNetInfo.getState() == NetworkInfo.State.CONNECTED 
                            && activeNetInfo.getType() == 9){
                        mWifiImageView.setImageResource(R.drawable.netline_icon);
                        LogUtil.logDebug("Connectivity_change","Connectivity/TYPE_ETHERNET");
                    }else if(activeNetInfo.getState() == NetworkInfo.State.CONNECTED
                            &&activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI){
                        mWifiImageView.setImageResource(R.drawable.wifi_full_signal);
                    }
                }else{
                    mWifiImageView.setImageDrawable(getResources().getDrawable(R.drawable.wifi_no_network));
                }
                // Without a network the system player is paused behind the loading indicator; when
                // the network comes back playback resumes, unless the pause menu is open.
                if (!ToastUtil.isNetworkAvailable(context)) {
                    LogUtil.logDebug("xx","network cant use网络不可用");
                    ToastUtil.showMessage(BasePlayActivity.this,
                            getString(R.string.player_network_not_available), 1000);
                    if (mSystemPlayer != null) {
                        mSystemPlayer.pause();
                        showLoadingState();
                    }
                } else if(!mPlayerMenuWindow.isShowing()){
                    showLoadingState(false, 0);
                    resumePlayer();
                }
            } else if ("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK".equals(intent.getAction())) {
                // The string is kept so onDestroy can send it back with the exit broadcast.
                mExitString = intent.getStringExtra("com.cyvolio.cloud.ACTION_LOGIN_CALLBACK");
                mIsLoginCallback = true;
                exit(true);
            } else if(intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
    			String rea = intent.getStringExtra("reason");
				if ("homekey".equals(rea)) {
					LogUtil.logDebug("TAG","receive home key");
					exit(true);
				}
            } else if(intent.getAction().equals("switch_vedio_play_src")){
            	LogUtil.logDebug("receive", "receive switch");
            	// A movie with no movieId is treated as a yunbo cast, which also needs extra data
            	// with a non-empty sessionId and a non-zero userId; otherwise a toast is shown and
            	// the event is ignored.
            	final MovieDetail md = (MovieDetail) intent.getParcelableExtra("movie");
            	if(md==null){
            		ToastUtil.showMessage(BasePlayActivity.this, "无法播放示例播放器手机版投射过来的视频，影片信息为空", 0);
            		return;
            	}
            	LogUtil.logDebug("receive", "receive switch1111");
            	int type = StatisticsReporter.ModuleId.Coordination_Meida.getValue();
            	if(md.movieId==null||md.movieId.equals("")){
            		type = StatisticsReporter.ModuleId.Coordination_YunBo.getValue();
            	}
            	ExtraData extraData = intent.getExtras().getParcelable("movie_extra");
            	if(type == StatisticsReporter.ModuleId.Coordination_YunBo.getValue()&&(extraData==null||
            			extraData.sessionId==null||extraData.sessionId.equals("")||extraData.userId==0)){
            		ToastUtil.showMessage(BasePlayActivity.this, "无法播放示例播放器手机版投射过来的视频，参数非法", 0);
            		return;
            	}
            	LogUtil.logDebug("receive", "receive switch2222");
            	// 在调用reInit之前将当前界面清理
            	clearUI();
				ToastUtil.showMessage(BasePlayActivity.this.getApplicationContext(), 
						"接收到示例播放器手机版的视频信息", Toast.LENGTH_LONG);

				// Buffer records from the old movie are dropped before reInit starts the new one.
				bufferTimeRecordArrayList.clear();
            	reInit(type,md,extraData);
            }
        }
    }

    /**
     * Converts the stream volume to a 0–10 level by flooring current/max×10, steps one level, and
     * converts back with a ceiling. With max 15 and current 7, 4.67 gives level 4; up gives 5, so
     * 7.5 rounds up to 8; down gives 3, so 4.5 rounds up to 5. It stops at 10 and at 0.
     */
    private void setVoice(int action, boolean bShowInfo) {
        mCurrVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float result = (float) mCurrVolume / SYSTEM_MAX_VOLUME * MAX_VOLUME_VALUE;
        float flevel = (float) Math.floor(result);
        LogUtil.logDebug("volume", "volume,mCurrVolume:" + mCurrVolume + ",max:"
                + SYSTEM_MAX_VOLUME + ",flevel:" + flevel);
        int curr_level = 0;
        if(flevel > 0 && flevel < 1){
            curr_level = 1;
        }else{
            curr_level = (int)flevel;
        }
        // Show-only mode displays the current level and changes nothing.
        if (bShowInfo) {
            if (curr_level <= MAX_VOLUME_VALUE) {
                display_image(VOLUME, curr_level, 1000);
            }
            return;
        }
        if (action == INCRE_VOLUME) {
            if (++curr_level <= MAX_VOLUME_VALUE) {
            } else {
                return;
            }
        } else if (action == DECRE_VOLUME) {
            if (--curr_level >= 0) {
            } else {
                return;
            }
        } else {
            return;
        }
        result = curr_level * (float) SYSTEM_MAX_VOLUME / MAX_VOLUME_VALUE;
        LogUtil.logDebug("volume", "result:" + result);
        mCurrVolume = (int) Math.ceil(result);
        LogUtil.logDebug("volume","volume curr level:" + curr_level);
        LogUtil.logDebug("volume","volume curr vol:" + mCurrVolume);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrVolume, 0);
        display_image(VOLUME, curr_level, 1000);
        
    }

    /**
     * Chooses the volume icon (0 muted, 1–2 low, 3 and up normal), updates text and bar, and
     * restarts the 49 timer so the overlay hides after the given delay. PLAY_BACK schedules
     * message 50 only for a positive delay.
     */
    private void display_image(int type, int volume, int delay_millseconds) {
        switch (type) {
            case VOLUME:
                if (mAdjustLayout.getVisibility() != View.VISIBLE) {
                    mAdjustLayout.setVisibility(View.VISIBLE);
                }
                if (volume == 0) {
                    mVolIv.setImageResource(R.drawable.no_volume);
                } else if(volume < 3) {
                    mVolIv.setImageResource(R.drawable.little_volume);
                }else{
                    mVolIv.setImageResource(R.drawable.volume);
                }
                mVolValTv.setText(String.valueOf(volume));
                mVolProgressBar.setProgress(volume);
                mLayoutOperationHandler.removeMessages(49);
                mLayoutOperationHandler.sendEmptyMessageDelayed(49, delay_millseconds);
                break;
            case PLAY_BACK:
                if(delay_millseconds > 0) {
                    mLayoutOperationHandler.removeMessages(50);
                    mLayoutOperationHandler.sendEmptyMessageDelayed(50, delay_millseconds);
                }
                break;
        }
    }

    /**
     * @param show
     * @param way
     * 根据条件来展示播放状态
     */
    protected void showLoadingState(boolean show, int way) {
        if (show) {
            if (mBufferingRL.getVisibility() != View.VISIBLE) {
                mBufferingRL.setVisibility(View.VISIBLE);
            }
        } else {
            if (mBufferingRL.getVisibility() == View.VISIBLE) {
                mBufferingRL.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mXLSharePrefence.getBoolean("screen_pause_player", false)) {
                resumePlayer();
                mXLSharePrefence.putBoolean("screen_pause_player", false);
            }
        }
    }

    /**
     * Hides the indicator after 500 ms unless showLoadingState() cancels message 43 first, so a
     * brief stop and restart of buffering does not flicker it.
     */
    protected void delayCloseLoadingState() {
        mLayoutOperationHandler.removeMessages(43);
        mLayoutOperationHandler.sendEmptyMessageDelayed(43, 500);
    }

    /**
     * Cancelling message 43 keeps a pending delayed hide from closing the indicator just shown.
     */
    protected void showLoadingState() {
        mLayoutOperationHandler.removeMessages(43);
        if (!isLoadingStatus()) {
            LogUtil.logDebug("loading", "show loading");
            showLoadingState(true, 0);
        }
    }

    /**
     * @return
     * 缓冲图标是否显示
     */
    private boolean isLoadingStatus() {
        return (mBufferingRL.getVisibility() == View.VISIBLE);
    }

    /**
     * UI timer messages, all run on the main thread. 49 hides the volume overlay and brings back
     * the buffering indicator if loading is still going on. 102 checks again every 500 ms until
     * loading ends and then clears mIsDragBuffer. MSG_HIDE_LOADING_BAR shares the toast branch
     * with the countdown.
     */
    protected Handler mLayoutOperationHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 40: // 显示播放信息栏
                    setPlayerViewVisiable(true);
                    break;
                case 41: // 隐藏播放信息栏
                    setPlayerViewVisiable(false);
                    break;
                case 42:
                    showLoadingState(true, 0);
                    break;
                case 43:
                    showLoadingState(false, 0);
                    break;
                case 49: // 隐藏音量条
                    mAdjustLayout.setVisibility(View.INVISIBLE);
                    if(mIsLoading||isHelpBufferStatus){
                        showLoadingState(true, 0);
                    }
                    break;
                case 51:
                    mPlaybackTimeLayout.setVisibility(View.INVISIBLE);
                    break;
                case DELAY_QUIT_PLAYER:
                    exit(true);
                    break;
                case 102:
                    if(mIsLoading){
                        mLayoutOperationHandler.sendEmptyMessageDelayed(102,500);
                    }else{
                        mIsDragBuffer = false;
                    }
                    break;
                case MSG_SHOW_LOADING_BAR:
                    showLoadingState();
                    break;
                case MSG_HIDE_LOADING_BAR:
                case MSG_DISPLAY_LEFT_SECONDS:
                    ToastUtil.showToast(BasePlayActivity.this, String.valueOf(msg.arg1),Toast.LENGTH_SHORT);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * CLEAR_TOP brings the launcher activity to the front and closes the activities above it.
     */
    protected void restartApp() {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * One buffer event for mStatisticalHandler. The long-time constructor fills startTime/endTime
     * for the first buffer; the int-position constructor fills bufferStartPos/EndPos for later
     * buffers. Java picks the overload from the argument types, so int arguments choose the
     * position form.
     */
    class BufferRecord {
        public BufferRecord(int bufferIndex, String gcid, long startTime, long endTime,
                String cid, String fileName,String playSource) {
            this.bufferIndex = bufferIndex;
            this.gcid = gcid;
            this.startTime = startTime;
            this.endTime = endTime;
            this.cid = cid;
            this.fileName = fileName;
            this.playSource = playSource;
        }

        public BufferRecord(int bufferIndex, String gcid, int bufferStartPos, int bufferEndPos,
                String cid, String fileName,String playSource) {
            this.bufferIndex = bufferIndex;
            this.gcid = gcid;
            this.bufferStartPos = bufferStartPos;
            this.bufferEndPos = bufferEndPos;
            this.cid = cid;
            this.fileName = fileName;
            this.playSource = playSource;
        }

        public int bufferIndex;
        public long startTime;
        public long endTime;
        public String gcid;
        public String cid;
        public String fileName;
        public int bufferStartPos;
        public int bufferEndPos;
        public String playSource;
    }

    protected boolean mIsExited = false;
    protected Handler helpHandler = new Handler();
    protected boolean isHelpBufferStatus = false;
    /**
     * True while the play URL is being fetched; both key handlers swallow every key except back.
     */
    protected boolean mObtainVodurl = false;
    protected boolean isForceExit = false;
    protected boolean isTipSwitchUiShow = false;
    protected boolean noMoreTip = false;
    /**
     * Cleared when a cast switch replaces the movie.
     */
    protected ArrayList<Long> bufferTimeRecordArrayList = new ArrayList<Long>();
    protected boolean friendlyRecommandOn = true;
    protected int playerType = 0;
    
    protected VodPerformance vodPerformance;
    protected ReportEvent playData;
    protected StatisticsReporter mStatisticalReport;
    protected long player_start_time;
    public PlayerController userBehaviorColl;
    protected long startTime = 0;
    protected long endTime = 0;
    protected String TongjifileCid = "0";
    protected String TongjifileGcid = "0";
    protected String TongjifileName = "";
    protected long TongjifileSize = 0;
    protected int errorCode = 0;
    protected int bufferTimes = 0;
    protected int bufferDuration = 0;
    protected long lastBufferStartTime = 0;
    protected long bufferStartTime = 0;
    protected long bufferEndTime = 0;
    protected long dragBufferStartTime = 0;
    protected long dragBufferEndTime = 0;
    protected boolean isBuffering = false;
    protected boolean isDragBuffering = false;
    protected int dragTimes = 0;
    protected int bufferDurationAfterDrag = 0;
    protected long firstLoadingTime = 0;
    protected long startloadingtime = 0;
    protected long endloadingtime = 0;
    protected boolean hasloaded = false;
    protected boolean isNowPlaying = false;
    /**
     * Seconds actually played; saveVideoPlayInfo needs more than 3.
     */
    protected int mHasPlayedTime = 0;
    protected String mNowPlayUrl = null;

    private String lastGcid;

    protected boolean should_ui_notify_start_play = true;
    /**
     * -1 means no heartbeat is open; startHeartBeat stores the reporter's sequence and
     * endHeartBeat sets it back.
     */
    protected int sequence =-1; // heart beat log

    /**
     * Message codes for mStatisticalHandler, carrying a BufferRecord in obj.
     */
    public final static int FIRST_BUFFER = 1;
    public final static int NORMAL_BUFFER = 2;

    private final String FIRST_INSTALL = "first_install_yunbo_tv";
    /**
     * Starting value written to the menu-hint counter on first run.
     */
    private final int MENU_DISPLAY_MAX_TIMES = 1;
    protected boolean needDisplayMenu = false;
    protected int mLeftTimes = 0;
    protected final String switchEpisodeState = "switch_episode_state";
    /**
     * Network-wait dialog: quit closes the loading dialog and exits, and wait just closes the
     * dialog.
     */
    protected NetworkWaitDialog mDialogTip = new NetworkWaitDialog(new NetworkWaitDialog.ActionCallback() {
        @Override
        public void onQuit() {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }
            exit(true);
        }

        @Override
        public void onWait() {
            mDialogTip.dismissDialog();
        }
    }, this);
    protected ExitConfirmHelper mExitDialogTip = new ExitConfirmHelper(new ExitConfirmHelper.DialogOwner() {
    }, this);
    
    /**
     * -1 means no ratio preview is in progress; otherwise it holds the ratio selected before the
     * first preview, so dismissing the menu can restore it.
     */
    private int currentScreenSize = -1;
    /**
     * When changed is true the index is only previewed, after the starting ratio is saved. When it
     * is false it is confirmed: the same index gives a tip, and a new one is applied, announced
     * and playback resumed. With 0 selected and previews of 1 then 2, the saved value stays 0, and
     * a dismiss puts 0 back.
     */
    private SourceRatioMenu.SourceRatioListener onMoreChangeListener = new SourceRatioMenu.SourceRatioListener() {

        @Override
        public void onRatioSelected(int index, boolean changed) {
            if (changed) {
                if (currentScreenSize < 0 && mMoreMenu != null) {
                    currentScreenSize = mMoreMenu.getSelectedRatio();
                }
                changeScreenSize(index, changed);
            } else {
                if (index == mMoreMenu.getSelectedRatio()) {
                    showActionTip("当前画面比例即为" + getString(SourceRatioMenu.optionLabels[index]),
                            -1);
                    resumePlayer();
                    disappearInSeconds(3000);
                } else {
                    mPlayerMenuWindow.onPlayIndexChanged(index);
                    clearAllIcons(PLAY_NONE_MASK);
                    changeScreenSize(index, changed);
                    showActionTip(getString(R.string.player_ratio_has_switch) + " "
                            + getString(SourceRatioMenu.optionLabels[index]), -1);
                    resumePlayer();
                    disappearInSeconds(3000);
                }
            }
        }

        @Override
        public void onDismissed(boolean removed) {
            if (!removed) {
                showPlayerMenu();
                if (currentScreenSize >= 0) {
                    changeScreenSize(currentScreenSize, true);
                    currentScreenSize = -1;
                }
            } else {
                mPlayerMenuWindow.clearCurrentView();
            }
        }

        @Override
        public void onSourceSelected(final PlaySourceListSources playSourceListSources) {
            // A different source is applied through a posted runnable, so changeSource runs after
            // this menu callback has returned.
            if(playSourceListSources.source == mMoreMenu.getSelectedSource()){
                showActionTip("当前视频来源即为"+playSourceListSources.source_name, -1);
                resumePlayer();
                disappearInSeconds(3000);
            }else{
                clearAllIcons(PLAY_NONE_MASK);
                mLayoutOperationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        changeSource(playSourceListSources);
                    }
                });
            }
        }
    };

    /**
     * Same preview, confirm and restore flow as the source menu, with labels taken from the same
     * SourceRatioMenu.optionLabels table.
     */
    private ResolutionRatioMenu.RatioSelectListener onrRatioChangeListener = new ResolutionRatioMenu.RatioSelectListener() {

        @Override
        public void onRatioSelected(int index, boolean changed) {
            if (changed) {
                if (currentScreenSize < 0)
                    currentScreenSize = mRatioMenu.getSelectedRatio();
                LogUtil.logDebug("size","current.screenSize:"+currentScreenSize);
                changeScreenSize(index, changed);
            } else {
                if (index == mRatioMenu.getSelectedRatio()) {
                    showActionTip("当前画面比例即为" + getString(SourceRatioMenu.optionLabels[index]),
                            -1);
                    resumePlayer();
                    disappearInSeconds(3000);
                } else {
                    mPlayerMenuWindow.onPlayIndexChanged(index);
                    clearAllIcons(PLAY_NONE_MASK);
                    changeScreenSize(index, changed);
                    showActionTip(getString(R.string.player_ratio_has_switch) + " "
                            + getString(SourceRatioMenu.optionLabels[index]), -1);
                    resumePlayer();
                    disappearInSeconds(3000);
                }
            }

        }

        @Override
        public void onMenuDismissed(boolean removed) {
            if (!removed) {
                showPlayerMenu();
                LogUtil.logDebug("size","current.screenSize:"+currentScreenSize);
                if (currentScreenSize >= 0) {
                    changeScreenSize(currentScreenSize, true);
                    currentScreenSize = -1;
                }
            } else {
                mPlayerMenuWindow.clearCurrentView();
            }
        }
    };

    protected abstract void changeScreenSize(int type, boolean keepCurrentStatus);

    protected abstract void changeSource(PlaySourceListSources source);
    
    /**
     * Uptime of the last accepted seek to 0; 0 means none yet.
     */
    protected long lastZeroTimeMills = 0;
    protected boolean isPaused = false;
    
    /**
     * Message 103 offers to step down to the resolution before the current one. Confirming
     * switches and syncs the pause menu's index; "no more" sets noMoreTip. Every button clears
     * isTipSwitchUiShow, which holds the dialog's return value. Nothing is shown when there is no
     * previous item.
     */
    protected Handler badNetworkHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case 103: // 网速较差
                    final PlaybackChoice choice = mResolutionMenu.getPreviousItem();
                    if(choice != null){
                        int resolution = choice.index;
                        String tip = "当前网速较差，您可以尝试切换到" + getString(mResolutionMenu.getResolutionText(resolution));
                        ToastUtil toastUtil = new ToastUtil();
                        isTipSwitchUiShow = ToastUtil.showConfirmDialog(BasePlayActivity.this, tip, "我要切换"
                                , "不再提醒",
                                toastUtil.new DialogButtonListener() {
                            @Override
                            public void onClick(View v) {
                                switchVideoResolution(choice);
                                mPlayerMenuWindow.setResolutionIndex(choice.index);
                                isTipSwitchUiShow = false;
                            }
                        }, toastUtil.new DialogButtonListener() {

                            @Override
                            public void onClick(View v) {
                                isTipSwitchUiShow = false;
                                noMoreTip = true;
                            }
                        }, new ToastUtil.DialogCallback() {
                            @Override
                            public void onCancel() {
                                isTipSwitchUiShow = false;
                            }
                        });

                    }
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Eleven drawables, indices 0 to 10.
     */
    private int[] progressResIds = new int[]{
            R.drawable.progress_0,
            R.drawable.progress_1,
            R.drawable.progress_2,
            R.drawable.progress_3,
            R.drawable.progress_4,
            R.drawable.progress_5,
            R.drawable.progress_6,
            R.drawable.progress_7,
            R.drawable.progress_8,
            R.drawable.progress_9,
            R.drawable.progress_10,
            };


    /**
     * Called by the cast-switch broadcast after clearUI, with the launch type chosen there.
     */
    protected abstract void reInit(int playFrom, MovieDetail detail, final ExtraData extraData);
    
    /**
     * Receives -1 from next/end exits and the chosen position from the episode menu.
     */
    protected abstract void preEixt(int para);

    protected abstract void continuePlay();

    protected abstract void pausePlayer();

    protected abstract void resumePlayer();

    protected abstract void switchVideoResolution(PlaybackChoice playbackChoice);

    protected abstract void seekToBySecond(int seconds);

    /**
     * Holds delayed tip runnables; hideActionTip and onDestroy clear everything posted to it.
     */
    protected Handler showHandler = new Handler();


    protected void showActionTip(int res) {
        showActionTip(getString(res), -1);
    }

    protected void hideActionTip() {
        showHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Shows the toast and reposts itself every 1000 ms until showHandler is cleared.
     */
    protected void showActionTipLong(final String local) {
        ToastUtil.showToast(this, local, Toast.LENGTH_SHORT);
        showHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showActionTipLong(local);
            }
        }, 1000);
    }

    /**
     * A positive time shows the toast twice, 2000 ms apart; zero or a negative value shows it
     * once. Only the sign matters.
     */
    protected void showActionTip(final String local, int time) {
        if (time > 0) {
            ToastUtil.showToast(this, local, Toast.LENGTH_LONG);
            showHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showToast(BasePlayActivity.this, local, Toast.LENGTH_LONG);
                }
            }, 2000);
        } else {
            ToastUtil.showToast(this, local, Toast.LENGTH_LONG);
        }

    }

    /**
     * For tv, anime and child types the episode's display name follows the position, e.g. the
     * formatted time plus "/Episode 3".
     */
    protected void showContinuePlay(int from, int position) {
        MovieDetail md = episodeManager.getCurrentMovie();
        String append_string = "";
        if ("tv".equals(md.type) || "anime".equals(md.type) || "child".equals(md.type)) {
            append_string += "/" + md.displayName;
        }

        String message = String.format(
                getString(R.string.player_continue_play_from_last_position),
                ToastUtil.formatTime(position) + append_string);
        LogUtil.logDebug(TAG, "show continue:" + message);
        showActionTip(message, -1);
    }

    /**
     * Null or empty input is ignored; the source is URL-decoded before formatting, e.g. "a%20b"
     * becomes "a b", and if decoding fails the raw text is used.
     */
    protected void setSubtitle(String source) {
        if(source==null||"".equals(source))
    		return;
    	try {
			source = URLDecoder.decode(source,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String sourceTip = String.format(getString(R.string.source_title),source);
		mSubtitleTv.setText(sourceTip);
    }

    protected abstract void tryToLaunchPlayer();

    /**
     * Null when no mode exists; otherwise the stream at the selected index.
     */
    protected StreamInfo getUrl() {
        StreamInfo si = null;
        if (mCurPlayMode != null) {
            int pos = mCurPlayMode.getSelectedStream();
            si = mCurPlayMode.getStream(pos);
        }
        return si;
    }

    /**
     * Opens a play heartbeat. The first five slots hold the movie and sub-movie ids for catalog
     * titles with a movieId, or cid and gcid for stream-based plays; the rest follow in fixed
     * order. Decoding and then encoding the file name gives one encoded form: "a b" and "a%20b"
     * both become "a%20b". The reporter's sequence is stored for endHeartBeat.
     */
    protected void startHeartBeat(int order, String source) {
        ArrayList<String> parms = new ArrayList<String>();
        boolean isFromNetdisc = false;
        MovieDetail current = this.episodeManager.getCurrentMovie();
        StreamInfo curStream = this.getUrl();
        if (current != null && (current.movieId != null && !current.movieId.equals(""))) {
            isFromNetdisc = false;
            parms.add("");
            parms.add("");
            parms.add(current.movieId);
            parms.add(current.subMovieId);
            parms.add("");
        } else {
            isFromNetdisc = true;
            if (curStream != null) {
                parms.add(curStream.cid);
                parms.add(curStream.gcid);
                parms.add("");
                parms.add("");
                parms.add("");
            }
        }

        if (current != null) {
            parms.add(Uri.encode((Uri.decode(current.fileNameDisplay))));
            parms.add(String.valueOf(current.fileSize));
            parms.add(String.valueOf(this.mMovieDuration));
            parms.add(curStream.url);
            parms.add("");
            parms.add("");
            parms.add(isFromNetdisc ? "yunbo":source);
            parms.add(String.valueOf(order));
            parms.add("");
            parms.add(vodPerformance == null ? "" : String.valueOf(vodPerformance.getLoadTime()));
            sequence = HaboReporter.getInstance().reportHeartBeatStart(HaboReporter.ReportType.PLAY, true, parms);
            LogUtil.logDebug(TAG, "startHeartBeat:" + sequence);
        }
    }

    /**
     * Sends only when a heartbeat is open, then sets sequence back to -1 so a second call does
     * nothing. The error flag is "0" with an empty code when errorCode is 0, otherwise "1" with
     * the code.
     */
    protected void endHeartBeat() {
        if (sequence >= 0 && vodPerformance != null) {
            LogUtil.logDebug(TAG, "endHeartBeat:" + sequence);
            ArrayList<String> parms = new ArrayList<String>();
            parms.add(String.valueOf(mMovieDuration));
            parms.add(String.valueOf(vodPerformance.bufferTime));
            parms.add(String.valueOf(vodPerformance.getPlayTime()));
            parms.add("");
            parms.add("");
            parms.add("");
            parms.add("");
            parms.add(String.valueOf(vodPerformance.bufferCount));
            parms.add(String.valueOf(vodPerformance.bufferTime));
            parms.add(errorCode == 0 ? "0" : "1");
            parms.add(errorCode == 0 ? "" : String.valueOf(errorCode));
            HaboReporter.getInstance().reportHeartBeatEnd(sequence, HaboReporter.ReportType.PLAY, parms);
            sequence = -1;
        }
    }

    /**
     * FIRST_BUFFER reports the first load and opens the heartbeat; NORMAL_BUFFER reports the
     * buffered position range. Both send the buffer index one-based and clear their pending flag
     * when handled.
     */
    public Handler mStatisticalHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case FIRST_BUFFER: { // first buffer
                    HAVE_FIRST_BUFFER_MSG = false;
                    BasePlayActivity.BufferRecord bf = (BufferRecord) msg.obj;
                    mStatisticalReport.report(bf.bufferIndex + 1, bf.gcid, bf.startTime, bf.endTime, 1, bf.playSource);
                    playData.reportCode((int) bf.startTime);
                    startHeartBeat(bf.bufferIndex + 1, bf.playSource);
                    break;
                }
                case NORMAL_BUFFER: { // normal buffer
                    HAVE_NORMAL_BUFFER_MSG = false;
                    BasePlayActivity.BufferRecord bf = (BufferRecord) msg.obj;
                    mStatisticalReport.report(bf.bufferIndex + 1, bf.gcid, bf.bufferStartPos,
                            bf.bufferEndPos, 1, "yunbo", "mine",bf.playSource);
                    playData.reportProgress((long) bf.bufferStartPos, bf.bufferEndPos);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public boolean HAVE_FIRST_BUFFER_MSG = false;
    public boolean HAVE_NORMAL_BUFFER_MSG = false;


    /**
     * Restarts the from-beginning countdown. The first tick comes after 2000 ms and the rest every
     * 1000 ms: ticks at 2–7 s send 6 down to 1, and the tick at 8 s stops the timer.
     */
    protected final void startWaitReplayTimer(){
        if (waitPlayFromBeginTimer != null) {
            waitPlayFromBeginTimer.cancel();
            waitPlayFromBeginTimer = null;
        }
        waitPlayFromBeginTimer = new Timer();
        leftSeconds = WAIT_SECONDS;
        replayOpInProgress = false;
        waitPlayFromBeginTimer.schedule(new CountdownTask(), 2000, 1000);
    }

    /**
     * Setting leftSeconds to 0 also stops a tick already queued from sending.
     */
    public final void stopWaitReplayTimer(){
        if (waitPlayFromBeginTimer != null) {
            waitPlayFromBeginTimer.cancel();
            waitPlayFromBeginTimer = null;
        }
        leftSeconds = 0;
    }

    /**
     * True only while the countdown timer exists, and taking the offer stops the countdown, so it
     * can be used only once.
     */
    private boolean canPlayFromBegin(){
        boolean result = false;
        if (waitPlayFromBeginTimer != null && leftSeconds >= 0){
            result = true;
            stopWaitReplayTimer();
        }
        return result;
    }

    /**
     * Runs on the Timer thread, so it reaches the UI only through mLayoutOperationHandler
     * messages.
     */
    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            if(leftSeconds <= 0){
                stopWaitReplayTimer();
            }else{
                android.os.Message msg = mLayoutOperationHandler.obtainMessage();
                msg.what = MSG_DISPLAY_LEFT_SECONDS;
                msg.arg1 = leftSeconds;
                if(leftSeconds >= 0){
                    mLayoutOperationHandler.sendMessage(msg);
                }
                --leftSeconds;
            }
        }

    }

}
