/*
 * Plays a movie or episode that can come from several play sources and switches between those
 * sources. It asks mCrackManager for the source list, lets the user pick a source from a grid (or
 * picks one directly), resolves the chosen source into stream URLs and plays them in a
 * TaggedMediaPlayer on a SurfaceView. Requests and replies meet in tvGetVodUrlHandler, where a
 * rising sequence number and the current source key drop late replies; a good reply fills mVodUrls
 * and runs through tryToLaunchPlayer, startPlayer or continuePlayAfterSwitch, onPrepared and
 * continuePlay. Failures go through processError and autoSwitchSource to the next source. Source,
 * resolution and episode switches reuse the same player and are tracked by mIsSwithSource,
 * mIsSwithch and willPlayNextEpisode. Buffering callbacks feed performance and statistics reports,
 * a one-second TimerTask tracks progress and speed, and a worker looper thread counts frequent
 * stalls.
 */
package com.cyvolio.cloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.cyvolio.cloud.action.login.LoginActivity;
import com.cyvolio.cloud.manager.EpisodeManager;
import com.cyvolio.cloud.manager.PlaySourceManager;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.PlayInfoItem;
import com.cyvolio.cloud.model.PlayLink;
import com.cyvolio.cloud.model.PlaySourceListSources;
import com.cyvolio.cloud.player.ExtraData;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackChoice;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.player.PlaySourceSelector;
import com.cyvolio.cloud.player.StreamInfo;
import com.cyvolio.cloud.player.TaggedMediaPlayer;
import com.cyvolio.cloud.player.assistant.NetworkWaitDialog;
import com.cyvolio.cloud.player.menu.PlaySourceGrid;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.view.BaseDialog;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.view.WaitDialog;
import com.cyvolio.mediaserver.MediaServer;
import com.cyvolio.tvcloud.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MergePlayActivity extends BasePlayActivity {
    public static final String TAG = MergePlayActivity.class.getName();
    private ClassLogger log = new ClassLogger(MergePlayActivity.class);

    /**
     * Key of the source being requested or played. It is set before the reply arrives, so the
     * late-reply checks compare against it, and it becomes the tag stamped on the player.
     */
    private String mCurrentSource;
    /**
     * Rebuilt from mCrackManager.sourceList each time a source list arrives. autoSwitchSource,
     * resolution switching, getHighestResolution and nextEpisodeInit search it for other sources,
     * so it stays null until the first good list.
     */
    private PlaySourceSelector playSourceUtil;

    /**
     * Readiness of the play address. URL_WAIT is set while a new address is fetched, URL_READY
     * once tryToLaunchPlayer has a non-empty URL, URL_PLAYING once a load was started for it, and
     * URL_STOP after exit or an empty URL.
     */
    private static final int URL_WAIT = -1;
    private static final int URL_STOP = -2;
    private static final int URL_READY = 0;
    private static final int URL_PLAYING = 1;
    /**
     * startPlayerIfNecessary is the only reader that acts on this field. It starts the player
     * once, when both the surface exists and the state is URL_READY, then moves the state to
     * URL_PLAYING so a second trigger does nothing.
     */
    private int mUrlStatus = URL_STOP;

    /**
     * Seconds of loading without incoming data after which the media-server stats callback moves
     * playback three seconds ahead.
     */
    private static final int MAX_WAIT_TIME = 6;
    private static final int ADJUST_TIME = 3;

    /**
     * Phase strings passed to reportDeathUrl and on to mCrackManager.sendPlayRecord. DEADLINK is
     * sent on player errors, ERROR on failed address requests, TIMEOUT when the network wait
     * dialog appears, and SUCCESS from reportSpeed.
     */
    static final String DEADLINK = "deadlink";
    static final String ERROR = "error";
    static final String SUCCESS = "success";
    static final String TIMEOUT = "timeout";

    private static final int MSG_DESTROYPLAYER = 1000; // 异步线程destroyplayer
    private static final int CALCULATE_NETWORK = 1001; // 异步线程计算网速
    /**
     * Start as the Settings defaults and are replaced by the measured screen size in onCreate. The
     * device-model variant of the scaler may later overwrite mScreenHeight for the rest of the
     * session.
     */
    private int mScreenWidth = Settings.screenWidth;
    private int mScreenHeight = Settings.screenHeight;

    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Tracked by the SurfaceHolder callbacks. The player may only be started while this is true,
     * because startPlayer hands mSurfaceHolder to setDisplay.
     */
    private boolean mIsSurfaceViewCreated = false;
    private SurfaceHolder mSurfaceHolder;

    private ProgressBarDialog mDialog;

    /**
     * Uptime seconds of recent mid-play stalls. helpBuffer keeps about a ten-second window of them
     * and pauses playback once three stalls fall into it.
     */
    private ArrayList<Long> helpBufferArrayList = new ArrayList<Long>();

    private WaitDialog waitDialog;
    /**
     * True during a resolution switch on the same source. While it is set, startBuffer and
     * onCompletion ignore the callbacks caused by the reload, and continuePlay clears it after
     * seeking back.
     */
    private boolean mIsSwithch = false;
    private String mLastSource; // 上一个源
    private String mUrl;
    private Timer mTimer;

    private boolean mIsSwitchSize = false;// 标记是否正在切换大小
    /**
     * True from changeSource or autoSwitchSource until continuePlay or switchSourceFail clears it.
     * It makes tryToLaunchPlayer reuse the current player and makes a failed address reply roll
     * back to the old source instead of exiting.
     */
    private boolean mIsSwithSource = false;
    private boolean mIsSwitchEpisode = false; // 正在切换剧集的标记
    private boolean mIsResolutionSwitchSource = false; // 清晰度切换源标记

    private long mLoadingStart = 0;
    /**
     * Uptime of the last end of buffering, so that bufferOperate can skip the stall checks for
     * events less than one second apart.
     */
    private long mLastBufferTime = 0;

    private MediaServer mMediaServer = null;
    /**
     * Set by nextEpisodeInit so that the next tryToLaunchPlayer reloads the existing player and
     * continuePlay starts the new episode at once. It is cleared on resume from background and in
     * saveAndInit.
     */
    private boolean willPlayNextEpisode = false;

    private boolean isBackground = false;
    /**
     * Current and previous source entries. changeSource keeps the old entry so switchSourceFail
     * can restore it; the current entry names the source in tips and in dead-link records.
     */
    private PlaySourceListSources mCurrentPlaySource, mLastPlaySource;

    /**
     * Request counter, bumped before every address request. Replies carry it back in arg2, and
     * only a reply that matches the latest value is processed. It is also the key into
     * sourceHashMap.
     */
    private int sequence = 1;
    /**
     * Set by continuePlay once the prepared stream is ready, and after the seek when resuming. The
     * waitForPlay poll starts the player only while this is true and then clears it; every new
     * address request resets it to false.
     */
    private boolean canPlay = false;
    /**
     * Passed to waitForPlay as the postDelayed delay, so 10 * 60 = 600 makes the poll run every
     * 600 milliseconds.
     */
    private int time = 10 * 60;
    /**
     * Set when the list holds a single "vod" source that is played without the source grid.
     * continuePlay then starts playback itself, because no grid callback will start the wait loop.
     */
    private boolean onlyYunBoHasResource = false;

    private long lastSecondReadBytes = 0;// 最主要是用来标记getDownloadSpeed()方法第一次被调用时候值应该为零
    /**
     * Request headers from mCrackManager for the next setDataSource. They are cleared right after
     * each load and on failed replies, so they apply to one load only.
     */
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Number of source switches in this play. exit and saveAndInit each report it once, when it is
     * above zero.
     */
    private int switchSourceCountInPlay = 0;
    /**
     * Set by the player error listener. A later waitForPlay call sees it and tries
     * autoSwitchSource instead of polling; sendReqForVodUrl clears it for each new request.
     */
    private boolean playError = false;

    private BaseImageLoader mImageFetcher;
    /**
     * Set when the network wait dialog shows. Together with isSwitchError it keeps reportSpeed
     * from sending a SUCCESS record.
     */
    private boolean isTimeOut = false;
    /**
     * Set when an address request during a source switch fails.
     */
    private boolean isSwitchError = false;
    private String miTv = "MiTV";

    /**
     * Request state per sequence number. Each SourceState starts at -1 and becomes 0 or 1 when the
     * matching reply arrives; isLoaded and waitForPlay read the entry for the current sequence.
     */
    private HashMap<Integer, SourceState> sourceHashMap = new HashMap<Integer, SourceState>();

    /**
     * Receives source lists, address results and episode loads from episodeManager and
     * mCrackManager on the main thread, sorted by msg.what.
     */
    public Handler tvGetVodUrlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Address results. arg1 is the result code, arg2 the request sequence and obj the
            // source key, passed as they are to onGetVodUrlFinished.
            case 1011:
            case 5003: {
                int result = msg.arg1;
                // 需要登录
                if (msg.what == 1011 && result == -10 && !UserManager.getInstance().isLogined()) {
                    Intent it2 = new Intent(MergePlayActivity.this, LoginActivity.class);
                    it2.putExtra("login_tips", "云点播需要登录才能使用");
                    MergePlayActivity.this.startActivity(it2);
                    break;
                }
                LogUtil.logDebug("handleMessage", "what:" + msg.what);
                onGetVodUrlFinished(result, msg.arg2, (String) msg.obj);
                break;
            }
            // Source-list reply. arg1 == 0 means mCrackManager.sourceList is filled, and arg2 is
            // the index of the entry shown or requested first.
            case 5005:
                // 按基类对话框的重载关闭等待框
                ToastUtil.dismissDialog((BaseDialog) waitDialog);
                ToastUtil.hideLoadingToast();
                if (msg.arg1 == 0) {
                    final int showIndex = msg.arg2;
                    // Both the selector and the menu are rebuilt from the new list, so later
                    // lookups only see the sources of the current movie or episode.
                    playSourceUtil = new PlaySourceSelector(mCrackManager.sourceList);
                    mMoreMenu.setSources(mCrackManager.sourceList);

                    // 检测是否为切换剧集的请求
                    if (mIsSwitchEpisode) {
                        // During an episode change the grid is skipped; nextEpisodeInit picks a
                        // source from the new list and requests its address.
                        showLoadingState(false, 0);
                        nextEpisodeInit(true);
                        return;
                    }
                    // A normal entry shows the source grid. Entries from the last-play list or
                    // from a media-type launch skip the grid and request the entry at showIndex
                    // directly.
                    if ((StatisticsReporter.ModuleId.LAST_PLAY.getValue() != fromType && !PlaybackLauncher.isMediaType(fromType))) {
                        // A list that holds only the "vod" source bypasses the grid and is
                        // requested at once.
                        if (mCrackManager.sourceList.size() == 1) { // 点播的话直接走点播接口
                            PlaySourceListSources playSource = mCrackManager.sourceList.get(showIndex);
                            if (playSource.source.equals("vod")) {
                                mPlaySourceView.hide();
                                mDialogTip.startTimeout(); // 进行超时设置
                                onlyYunBoHasResource = true;
                                showLoadingState();
                                sendReqForVodUrl(playSource);
                                break;
                            }
                        }
                        // The grid drives the requests. onLoadSource starts a request while the
                        // grid stays open, onPlaySource hides the grid and waits for the player,
                        // and onLoadTimeout handles a grid timeout.
                        mPlaySourceView.setSources(mCrackManager.sourceList, msg.arg2, new PlaySourceGrid.SourceListListener() {

                            @Override
                            public void onLoadTimeout() {
                                LogUtil.logDebug("onDismiss", "onDismiss");
                                // isLoaded() returns 1 only when the reply for the current
                                // sequence failed, so the error stays on the grid. Otherwise the
                                // request is still pending or has succeeded, and the activity
                                // waits for playback.
                                if (isLoaded() == 1) {
                                    mPlaySourceView.showError("获取点播地址失败", mCurrentSource);
                                } else {
                                    mPlaySourceView.hide();
                                    mDialogTip.startTimeout(); // 进行超时设置
                                    mLayoutOperationHandler.sendEmptyMessage(40);
                                    waitForPlay(time);
                                }
                            }

                            @Override
                            public void onSourceSelected(String source) {
                                mCurrentSource = source;
                            }

                            @Override
                            public void onPlaySource(PlaySourceListSources currentPlay, int mState) {
                                LogUtil.logDebug("onSelect", "status:" + mState);
                                // STATE_IDLE means no request exists yet for this source, so one
                                // is sent now. Any other state reuses the request that
                                // onLoadSource already started and only waits, unless that request
                                // failed.
                                if (mState == PlaySourceGrid.STATE_IDLE) {
                                    mPlaySourceView.hide();

                                    mDialogTip.startTimeout(); // 进行超时设置
                                    canPlay = false;

                                    showLoadingState();
                                    mLayoutOperationHandler.sendEmptyMessage(40);
                                    sendReqForVodUrl(currentPlay);

                                    waitForPlay(time);
                                } else {
                                    if (isLoaded() == 1) {
                                        mPlaySourceView.showError("获取点播地址失败", mCurrentSource);
                                    } else {
                                        mPlaySourceView.hide();
                                        mDialogTip.startTimeout(); // 进行超时设置
                                        showLoadingState();
                                        mLayoutOperationHandler.sendEmptyMessage(40);
                                        waitForPlay(time);
                                    }
                                }

                            }

                            @Override
                            public void onLoadSource(PlaySourceListSources currentPlay) {
                                canPlay = false;
                                sendReqForVodUrl(currentPlay);
                            }
                        });
                        mPlaySourceView.show();
                        mPlaySourceView.requestFocus();
                        showLoadingState(false, 0);
                    } else {
                        mPlaySourceView.hide();
                        mDialogTip.startTimeout(); // 进行超时设置

                        showLoadingState();
                        // Reads from mMoreMenu, which was given this same list a few steps above.
                        PlaySourceListSources source = (PlaySourceListSources) mMoreMenu.getSources().get(showIndex);
                        sendReqForVodUrl(source);

                    }
                } else {
                    // A failed list during an episode change ends in nextEpisodeInit(false), which
                    // toasts and exits. Otherwise the activity toasts and finishes.
                    if (mIsSwitchEpisode) {
                        nextEpisodeInit(false);
                    } else {
                        mPlaySourceView.hide();
                        LogUtil.logDebug("source", "no sources");
                        ToastUtil.showToast(MergePlayActivity.this, "抱歉，获取视频来源失败", 1);
                        finish();
                    }

                }

                break;
            // Address reply from mCrackManager.requestCrack. arg1 is the result, arg2 the sequence
            // and obj the source key.
            case 5006: {
                int sequence = msg.arg2;
                String source = (String) msg.obj;

                LogUtil.logDebug("crack", "seq:" + MergePlayActivity.this.sequence + ",rtn_sequence:" + sequence + ",currSource:" + MergePlayActivity.this.mCurrentSource + ",rtn_source:" + source);
                // 检测是否加载的源为最新源，如果不是丢弃
                if (sequence == MergePlayActivity.this.sequence && mCurrentSource.equals(source)) {
                    SourceState state = sourceHashMap.get(sequence);
                    if (state != null) {
                        state.status = msg.arg1 == 0 ? 0 : 1;
                    }

                    if (msg.arg1 == 0) {
                        if (mVodUrls != null) {
                            mVodUrls.clear();
                        } else {
                            mVodUrls = new ArrayList<StreamInfo>();
                        }
                        // Entries without url or hd are skipped. hd values "normal", "high" and
                        // "super" become specIds 1, 2 and 3; any other hd value is dropped.
                        for (int i = 0; i < mCrackManager.playInfoList.size(); i++) {
                            PlayInfoItem item = mCrackManager.playInfoList.get(i);
                            if (item.url == null || item.hd == null || "".equals(item.hd) || "".equals(item.url)) {
                                continue;
                            }
                            StreamInfo stream = new StreamInfo();
                            if (item.hd.equals("normal")) {
                                stream.specId = 1;
                            } else if (item.hd.equals("high")) {
                                stream.specId = 2;
                            } else if (item.hd.equals("super")) {
                                stream.specId = 3;
                            } else {
                                continue;
                            }

                            stream.url = item.url;
                            mVodUrls.add(stream);
                        }

                        // Headers from the same reply go with the next setDataSource.
                        headers = mCrackManager.headers;
                        // init() runs with the rebuilt mVodUrls before tryToLaunchPlayer reads the
                        // URL back through getVodUrl.
                        init();
                        tryToLaunchPlayer();
                    } else {
                        // On failure the dead link is reported first. During a source switch the
                        // old source is restored; otherwise processError shows the error or moves
                        // on to the next source.
                        headers = null;
                        if (mCurPlayMode != null) {
                            reportDeathUrl(mCurPlayMode.getSelectedStream(), null, ERROR, msg.arg1);
                        }
                        if (mIsSwithSource) {
                            isSwitchError = true;
                            switchSourceFail();
                            return;
                        }
                        processError(msg.arg1, source);
                    }
                } else {
                    LogUtil.logDebug("vod", "丢弃数据包,source:" + source);
                }
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Main-thread handler for the progress ticks from ProgressTimerTask and a few status messages.
     * It also carries the waitForPlay poll and the delayed tips, which exit and autoSwitchSource
     * clear together.
     */
    private Handler mCallBackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Message 4 ends playback with an error toast and finishes.
            case 4:
                log.logDebug("KankanTaskInfo.FAILED");
                ToastUtil.dismissDialog(mDialog);
                ToastUtil.showToast(MergePlayActivity.this, getString(R.string.info_for_kankan_create_task_error), 1);
                exit(true);
                finish();
                break;
            // Adds arg1 to the speed totals that reportSpeed averages, but only while the play
            // mode reports isSpecialType.
            case 8:
                if (mCurPlayMode.isSpecialType()) {
                    total_speed += msg.arg1;
                    total_num++;
                    mPlaySpeed.setText(convertNetSpeed(msg.arg1, 1));
                }
                break;
            // Sent each second by ProgressTimerTask after mPlayingTime is updated; refreshes the
            // caption, the seek bar and the elapsed-time text.
            case 101:
                mCaptionTextView.updateCaption(mPlayingTime);
                if (mSystemPlayer != null) {
                    mSeekBar.setProgress(mPlayingTime);
                }
                mPlayedTime.setText(ToastUtil.formatTime(mPlayingTime));
                break;
            default:
                break;
            }
        }
    };

    /**
     * Movie of the current play, fetched once in endBuffer and reused for the channel fields of
     * later buffer records.
     */
    private MovieDetail tempMovieDetail = null;

    // 切换清晰度时重新拉取的地址回调
    private Handler switchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 5006: {
                int sequence = msg.arg2;
                String source = (String) msg.obj;

                LogUtil.logDebug("crack", "seq:" + MergePlayActivity.this.sequence + ",rtn_sequence:" + sequence + ",currSource:" + MergePlayActivity.this.mCurrentSource + ",rtn_source:" + source);
                if (sequence == MergePlayActivity.this.sequence && mCurrentSource.equals(source)) {
                    if (msg.arg1 == 0) {
                        int mode = mCurPlayMode.getSelectedStream();
                        // Slots 0, 1 and 2 hold the normal, high and super streams, and the
                        // selected stream index picks the slot; a selected index of 1 uses the
                        // "high" entry.
                        StreamInfo[] streams = new StreamInfo[5];
                        for (int i = 0; i < mCrackManager.playInfoList.size(); i++) {
                            PlayInfoItem item = mCrackManager.playInfoList.get(i);
                            if (item.url != null && item.hd != null && !"".equals(item.hd) && !"".equals(item.url)) {
                                StreamInfo stream = new StreamInfo();
                                stream.url = item.url;
                                if (item.hd.equals("normal")) {
                                    streams[0] = stream;
                                } else if (item.hd.equals("high")) {
                                    streams[1] = stream;
                                } else if (item.hd.equals("super")) {
                                    streams[2] = stream;
                                }
                            }
                        }
                        headers = mCrackManager.headers;
                        // Only a present stream for the selected index replaces the play mode's
                        // stream and reloads the player; otherwise the reply changes nothing but
                        // headers.
                        if (mode < streams.length && streams[mode] != null && streams[mode].url != null) {
                            mCurPlayMode.streams.put(mode, streams[mode]);
                            mUrl = getVodUrl();
                            LogUtil.logDebug("xxx", "crack switch resolution url:" + mUrl);
                            continuePlayAfterSwitch();
                        }
                    } else {
                        // A failed re-fetch only clears the headers.
                        headers = null;
                    }
                } else {
                    LogUtil.logDebug("vod", "丢弃数据包,source:" + source);
                }
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Running sum and count of speed samples. reportSpeed turns them into an average and then
     * zeroes both.
     */
    private float total_speed = 0.0F;
    private int total_num = 0;
    /**
     * False until the first end of buffering after a load. It separates start-up buffering from
     * later stalls, both in the statistics records and in getBufferReportType.
     */
    private boolean has_first_bufferd = false;

    /**
     * Returns -1 when the current sequence has no entry or no reply yet, 0 after success and 1
     * after failure.
     */
    private int isLoaded() {
        SourceState state = sourceHashMap.get(sequence);
        int result = -1;
        if (state != null) {
            result = state.status;
        }
        return result;
    }

    /**
     * Polls every mTime milliseconds on mCallBackHandler until the prepared stream of the current
     * source may start, then starts it and sends the play reports. Polling ends once mStatus is 4
     * or isForceExit is set.
     */
    private void waitForPlay(final int mTime) {
        // A player error seen earlier moves on to the next source. With no next source the
        // activity toasts the error code and exits.
        if (playError) {
            LogUtil.logDebug("waitForPlay", "waitForPlay,autoSwitchSource");
            if (!autoSwitchSource(errorCode, mCurrentSource)) {
                ToastUtil.showToast(this, "当前来源无法播放(" + errorCode + ")", 0);
                exit(true);
            } else {
                playError = false;
            }
        } else {
            if (mCallBackHandler != null) {
                mCallBackHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        SourceState state = sourceHashMap.get(sequence);
                        LogUtil.logDebug("ifcanplay", "ifcanplay:" + canPlay);
                        // All conditions are needed: continuePlay signalled readiness, the source
                        // grid is closed, and the latest request belongs to the source now
                        // current.
                        if (canPlay && !mPlaySourceView.isVisible() && state != null && state.url.equals(mCurrentSource)) {
                            LogUtil.logDebug("ifcanplay", "start play,source:" + mCurrentSource);
                            mStatus = 4;
                            delayCloseLoadingState();
                            canPlay = false;
                            mDialogTip.setEnabled(true);
                            disappearInSeconds(2000); // 2s以后消失
                            // shouldBeginTime is cleared after starting, so a later continuePlay
                            // does not seek back to it.
                            mSystemPlayer.start();
                            shouldBeginTime = 0;
                            episodeManager.getCurrentMovie();
                            episodeManager.loadEpisodes(tvGetVodUrlHandler);
                            // 统计
                            if (!mCurrentSource.equals(((PlaySourceListSources) mMoreMenu.getSources().get(0)).source)) {
                                mStatisticalReport.reportSourceSwitch(0, 1);
                            }
                            // 播放成功上报
                            playSuccReport();
                            if (needDisplayMenu) {
                                LogUtil.logDebug("show", "show menu");
                                mLeftTimes = -3;
                                needDisplayMenu = false;
                                showActionTip(getString(R.string.player_menu_tip), 5000);
                            } else if(mPlayingTime > 10){
                                startWaitReplayTimer();
                            }

                        } else {
                            // Stops polling once mStatus is 4 or isForceExit is set. Otherwise it
                            // shows the loading state again (unless paused) and posts this same
                            // Runnable again.
                            if (mStatus == 4 || isForceExit) {
                                LogUtil.logDebug("xxx", "KankanConstant.PLAYER_PLAY");
                            } else {
                                mLayoutOperationHandler.sendEmptyMessage(40);
                                if (!isPaused) {
                                    showLoadingState();
                                }
                                mCallBackHandler.postDelayed(this, mTime);
                            }
                        }
                    }
                }, mTime);
            }
        }
    }

    /**
     * Starts an address request for one source. It records the source as current, updates the menu
     * and subtitle, bumps sequence and stores a fresh SourceState under the new sequence before
     * sending, so that the reply can be matched against it.
     */
    private void sendReqForVodUrl(PlaySourceListSources currentPlay) {
        playError = false;
        mCurrentPlaySource = currentPlay;
        mCurrentSource = currentPlay.source;

        mMoreMenu.setSelectedSource(currentPlay.source);

        // 字幕
        setSubtitle(currentPlay.referr);
        // The source's referr is URL-encoded as UTF-8 for the crack request; if encoding fails,
        // encodeurl stays empty.
        String encodeurl = "";
        try {
            encodeurl = URLEncoder.encode(currentPlay.referr, "UTF-8");
            LogUtil.logDebug("url", "encodeurl:" + encodeurl);
        } catch (UnsupportedEncodingException e) {
        }

        sequence += 1;

        SourceState state = new SourceState(currentPlay.source);
        sourceHashMap.put(sequence, state);

        // The two source keys tested here are resolved by episodeManager and all others by
        // mCrackManager. Both reply to tvGetVodUrlHandler with the new sequence.
        if ("kankan".equals(currentPlay.source) || currentPlay.source.equals("vod")) {
            episodeManager.nextWithResult(tvGetVodUrlHandler, sequence, currentPlay.source);
        } else {
            LogUtil.logDebug("vod", "source:" + currentPlay.source + ",url:" + encodeurl + ",sequence:" + sequence + ",source2:" + currentPlay.source);
            mCrackManager.requestCrack(tvGetVodUrlHandler, currentPlay.source, encodeurl, currentPlay.hd, sequence, currentPlay.source);
        }
    }

    /**
     * Creates mDialog only once. The back key on it exits playback and closes the dialog;
     * returning false lets the dialog handle the key as well.
     */
    private void initProgressDialog() {
        if (null == mDialog) {
            mDialog = new ProgressBarDialog(this);

            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        exit(true);
                        MergePlayActivity.this.mDialog.dismiss();
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Turns the selected stream into mUrl and starts or reloads the player. For the two
     * episodeManager sources the URL from getVodUrl is passed through mMediaServer.a together with
     * mCookie; other sources use the URL-decoded stream URL.
     */
    @Override
    public void tryToLaunchPlayer() {
        startloadingtime = System.currentTimeMillis();
        LogUtil.logDebug("tryToLaunchPlayer", "vodurl:" + getVodUrl());
        if (mCurrentSource.equals("kankan") || mCurrentSource.equals("vod")) {
            if (mMediaServer != null) {
                mUrl = mMediaServer.a(getVodUrl(), mCookie, null, null, 0L);
            }
        } else {
            mUrl = getVodUrl();
            LogUtil.logDebug(TAG, "url:" + mUrl);
            try {
                mUrl = URLDecoder.decode(mUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        LogUtil.logDebug("tryToLaunchPlayer", "proxy url:" + mUrl);
        // An empty URL stops here with URL_STOP and exits. Otherwise URL_READY lets a later
        // surfaceCreated start the player if the surface is not ready yet.
        if (mUrl != null && !mUrl.equals("")) {
            mUrlStatus = URL_READY;
            LogUtil.logDebug("test", "bufferrl visibility:" + mBufferingRL.getVisibility() + "0");
            // During a source switch or an episode change the existing player is reloaded
            // directly, and URL_PLAYING keeps surfaceCreated from starting it a second time.
            if (mIsSwithSource || willPlayNextEpisode) {
                mUrlStatus = URL_PLAYING;
                continuePlayAfterSwitch();
            } else {
                startPlayerIfNecessary();
            }

        } else {
            mUrlStatus = URL_STOP;
            exit(true);
        }
    }

    /**
     * 上报播放地址的状态
     * 
     * @param code
     *            错误码，成功时为0
     */
    private void reportDeathUrl(int mode, String url, String phase, int code) {
        // Sends a one-entry play record for the current movie and source, and does nothing when
        // either is unknown. The play time is 0 when vodPerformance is null.
        MovieDetail playDetail = episodeManager.getCurrentMovie();
        if (playDetail != null && mCurrentPlaySource != null) {
            String deatUrl = null;
            // Stream index 0, 1 and 2 map to "normal", "high" and "super"; any other index leaves
            // the quality null.
            if (mode == 0) {
                deatUrl = "normal";
            } else if (mode == 1) {
                deatUrl = "high";
            } else if (mode == 2) {
                deatUrl = "super";
            }
            PlayLink deadLinkDetail = new PlayLink(playDetail.movieId, playDetail.subMovieId, mCurrentPlaySource.source, url, deatUrl, vodPerformance != null ? vodPerformance.getPlayTime() : 0);
            ArrayList<PlayLink> deadLinks = new ArrayList<PlayLink>();
            deadLinks.add(deadLinkDetail);
            mCrackManager.sendPlayRecord(phase, code, deadLinks);
        }
    }

    /**
     * Cancels the progress timer and clears the field, so that startTimer can create a new one.
     */
    private void stopTimer() {
        log.logDebug("stopTimer begin (null != mTimer) : " + (null != mTimer));
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (null != mCurPlayMode && mCurPlayMode.getType() != 0) {
            log.logDebug("End stopTimer mPlayMode : " + mCurPlayMode.getType());
        }
    }

    /**
     * Full shutdown. It collects media-server stats, saves the position and source, stops the
     * poll, the timer and the player, then calls mMediaServer.a() and clears the field. It
     * finishes the activity only when re is true; reInit passes false because it starts another
     * activity itself.
     */
    @Override
    public synchronized void exit(boolean re) {
        // Stats are collected before mMediaServer is cleared further down.
        vodPerformance.collectStats(mMediaServer);
        saveVideoPlayInfo(mCurrentSource);
        saveMovieSource();

        // Removes the waitForPlay poll and delayed tips, so none of them runs against a destroyed
        // player.
        if (mCallBackHandler != null) {
            mCallBackHandler.removeCallbacksAndMessages(null);
        }

        // The switch count is reported before teardown.
        if (switchSourceCountInPlay > 0) {
            mStatisticalReport.reportSourceSwitch(1, switchSourceCountInPlay);
        }

        stopTimer();
        destroyPlayer();
        mUrlStatus = URL_STOP;
        if (mMediaServer != null) {
            mMediaServer.a();
            mMediaServer = null;
        }
        log.logDebug(" exit end");
        if (re) {
            finish();
        }
    }

    /**
     * Stores the current source key under the movie id, so that getCachedSource in onCreate can
     * start the same movie on it next time.
     */
    private void saveMovieSource() {
        MovieDetail detail = episodeManager.getCurrentMovie();
        // 保存当前源，以便下次播放时使用
        mCrackManager.setCachedSource(detail.movieId, mCurrentSource);
    }

    /**
     * Same teardown as exit, but without stats, saving or the mMediaServer.a() call. processError
     * uses it when an address fails and no other source is left.
     */
    @Override
    public void pureExit() {
        if (mCallBackHandler != null) {
            mCallBackHandler.removeCallbacksAndMessages(null);
        }
        stopTimer();
        destroyPlayer();
        mUrlStatus = URL_STOP;
        // The reference is dropped without calling mMediaServer.a().
        if (mMediaServer != null) {
            mMediaServer = null;
        }
        log.logDebug(" exit end");
        finish();
    }

    /**
     * The two inputs arrive independently: surfaceCreated and tryToLaunchPlayer both call this
     * method, and whichever comes last starts the player.
     */
    private void startPlayerIfNecessary() {
        if (mIsSurfaceViewCreated) {
            if (mUrlStatus == URL_READY) {
                mUrlStatus = URL_PLAYING;
                LogUtil.logDebug("start", "start player");
                startPlayer();
            }
        }
    }

    /**
     * Sets up the media server, the worker thread and the EpisodeManager from the intent. For
     * entries other than cloud space it then picks a start source and requests the source list;
     * the reply arrives as message 5005 on tvGetVodUrlHandler.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        LogUtil.logDebug("SystemPlayActivity", "SystemPlayActivity oncreate");

        UmengTag = "MergePlayActivity";

        // Created first because startPlayer, exit and registerPlaySpeedCallback all use it.
        mMediaServer = MediaServer.a(MergePlayActivity.this, Settings.mediaServerConnections, mEtmManager.buildCookieHeader(1));

        // Worker looper for player destruction and the network stall count; asyncThreadHandler is
        // assigned from inside this thread.
        mAsyncThread = new AsyncLooperThread();
        mAsyncThread.start();

        mScreenWidth = ToastUtil.getScreenWidth(this);
        mScreenHeight = ToastUtil.getScreenHeight(this);
        playerType = 1;
        mStatus = 1;
        mUrlStatus = URL_WAIT;

        Intent intent = getIntent();
        // Without from_type the entry counts as cloud space.
        fromType = intent.getIntExtra("from_type", StatisticsReporter.ModuleId.CloudSpace.getValue()); // 默認来源是网盘
        currIndex = intent.getIntExtra("current_index", 0);
        String source = intent.getStringExtra("source");
        LogUtil.logDebug("SystemPlayActivity", "fromType:" + fromType + ",index:" + currIndex + ",source:" + source);
        // The intent must carry a movie_list extra; currIndex picks the movie to start with.
        episodeManager = new EpisodeManager(this, (ArrayList<MovieDetail>) intent.getExtras().getSerializable("movie_list"), currIndex, fromType);

        mCrackManager = new PlaySourceManager();

        mObtainVodurl = true;
        mSystemPlayer = null;
        mSeekBar.setProgress(0);

        initSurfaceHolder();
        // Cloud-space entries skip all of the source lookup below.
        if (fromType != StatisticsReporter.ModuleId.CloudSpace.getValue()) {
            disappearInSeconds(0);
            MovieDetail detail = episodeManager.getCurrentMovie();

            // Last-play and media-type entries skip the wait dialog and the source grid.
            if (StatisticsReporter.ModuleId.LAST_PLAY.getValue() == fromType || PlaybackLauncher.isMediaType(fromType)) {
                mPlaySourceView.hide();
            } else {
                waitDialog = new WaitDialog(this);
                showActionTip("正在获取视频来源", -1);
                ToastUtil.showDialog(waitDialog);
            }

            // Media-type entries default to the first of the two episodeManager source keys when
            // no source is given, and read extra data from movie_extra. A given source is
            // normalized and cached for the movie.
            if (PlaybackLauncher.isMediaType(fromType)) {
                if (null == source || source.equals("")) {
                    mCurrentSource = "kankan";
                } else {
                    mCurrentSource = mCrackManager.normalizeSource(source);
                    // 设置当前源
                    mCrackManager.setCachedSource(detail.movieId, mCurrentSource);
                }
                cordinationExtraData = (ExtraData) intent.getExtras().getParcelable("movie_extra");
                ToastUtil.showToast(getApplicationContext(), "接收到迅雷影音手机版的视频信息", 1);

            } else {
                // Otherwise a missing source falls back to the one cached for this movie by
                // saveMovieSource.
                if (null == source || source.equals("")) {
                    mCurrentSource = mCrackManager.getCachedSource(detail.movieId);
                } else {
                    mCurrentSource = mCrackManager.normalizeSource(source);
                    // 设置当前源
                    mCrackManager.setCachedSource(detail.movieId, mCurrentSource);
                }
            }

            LogUtil.logDebug(TAG, "mCurrentSource" + mCurrentSource);
            mImageFetcher = new BitmapImageLoader(getApplicationContext());
            mImageFetcher.setLoadingImage(R.drawable.default_history_item);
            mPlaySourceView.setImageLoader(mImageFetcher);
            // The reply arrives as message 5005 on tvGetVodUrlHandler.
            mCrackManager.requestPlaySource(tvGetVodUrlHandler, detail.movieId, detail.subMovieId, mCurrentSource);
        }

        // When the network wait dialog appears, the timeout is noted so reportSpeed skips SUCCESS,
        // and a TIMEOUT record is sent for the current stream.
        if (mDialogTip != null) {
            mDialogTip.setListener(new NetworkWaitDialog.ShowListener() {
                @Override
                public void onShown() {
                    isTimeOut = true;
                    if (mCurPlayMode != null) {
                        reportDeathUrl(mCurPlayMode.getSelectedStream(), getVodUrl(), TIMEOUT, 0);
                    }
                }
            });
        }
    }

    /**
     * Registers the surface callbacks that gate startPlayerIfNecessary.
     */
    public void initSurfaceHolder() {
        LogUtil.logDebug("surface", "init surfaceHolder");

        mSurfaceHolder = mSurfaceView.getHolder();

        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                LogUtil.logDebug("surface", "surfaceDestroyed");
                mIsSurfaceViewCreated = false;
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                LogUtil.logDebug("surface", "surfaceCreated");
                // If an address is already URL_READY, this starts the player now.
                mIsSurfaceViewCreated = true;
                startPlayerIfNecessary();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

        });

        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Pauses the player and marks the activity as backgrounded so that onResume restarts it. A
     * pause error from a player that is not prepared is ignored.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isBackground = true;
        if (mSystemPlayer != null) {
            try {
                mSystemPlayer.pause();
            } catch (IllegalStateException e) {
            }
        }
        LogUtil.logError("onPause", "player onPause");
    }

    /**
     * Keeps the playing position in mBeginTime and releases the wake lock.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isBackground = true;
        LogUtil.logError("onstop", "player onStop");
        mPlayerAssistant.releaseWakeLock();
        mBeginTime = mPlayingTime;
    }

    /**
     * After a stay in the background, a surface that still exists resumes the existing player.
     * Otherwise URL_READY lets the next surfaceCreated reload mUrl through startPlayer.
     */
    @Override
    public void onResume() {
        LogUtil.logError("onResume", "onResume begin mbStartSystemPlayer mIsSurfaceViewCreated:" + mIsSurfaceViewCreated);
        super.onResume();
        mPlayerAssistant.keepScreenOn(this);

        if (isBackground) {
            mUrlStatus = URL_READY;
            mStatus = 5;
            willPlayNextEpisode = false;
            isBackground = false;
            if (mIsSurfaceViewCreated) {
                if (mSystemPlayer != null) {
                    try {
                        if (!mSystemPlayer.isPlaying()) {
                            mSystemPlayer.start();
                            mStatus = 4;
                        }
                        LogUtil.logDebug("onResume", "onResume start,surfaceViewHasCreated");
                    } catch (IllegalStateException e) {
                    }
                }
            }
        }
    }

    /**
     * Closes the image cache, stops the worker looper, closes the progress dialog, gives up audio
     * focus and sends the final speed report.
     */
    @Override
    public void onDestroy() {
        if (null != mImageFetcher) {
            mImageFetcher.closeCache();
        }
        ToastUtil.printLog("onDestroy.......");
        super.onDestroy();
        log.logDebug("onDestroy=销毁Looper");
        asyncThreadHandler.getLooper().quit();
        log.logDebug("onDestroy=销毁Looper成功");
        if (mDialog != null) {
            ToastUtil.dismissDialog(mDialog);
        }
        mPlayerAssistant.abandonAudioFocus(this);
        reportSpeed();

        LogUtil.logDebug("onDestory", "End onDestroy ");
    }

    /**
     * Accepts callbacks only from the current player while its tag equals mCurrentSource.
     * changeSource and autoSwitchSource change mCurrentSource before continuePlayAfterSwitch
     * retags the player, so callbacks from the old stream during a switch are ignored.
     */
    private boolean isValidPlayer(MediaPlayer mp) {
        boolean result = false;
        if (null != mp) {
            TaggedMediaPlayer player = (TaggedMediaPlayer) mp;
            if (player == mSystemPlayer && player.getTag().equals(mCurrentSource)) {
                result = true;
            }

        }
        return result;
    }

    /**
     * Creates the player and its listeners on first use and otherwise only retags it. It then
     * resets the player, sets mUrl with any headers and calls prepareAsync; onPrepared continues
     * from there.
     */
    private void startPlayer() {
        mIsExited = false;
        if (null == mSystemPlayer) {
            //添加播放监听器
            LogUtil.logDebug("destroy", "mSystemplayer1:" + mSystemPlayer);
            mSystemPlayer = new TaggedMediaPlayer();
            ((TaggedMediaPlayer) mSystemPlayer).setTag(mCurrentSource);

            mSystemPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    if (isValidPlayer(mp) && percent != 0) {
                        // Turns the buffered percent into seconds: with mMovieDuration 3600 and 25
                        // percent, second is 900. The secondary progress is set only when that is
                        // within five minutes of the play position, as at 800 seconds played.
                        int second = (int) (mMovieDuration * percent / 100.0);
                        int playedTime = mp.getCurrentPosition() / 1000;
                        if (Math.abs(playedTime - second) <= 5 * 60) {
                            mSeekBar.setSecondaryProgress((int) (mMovieDuration * percent / 100.0));
                        }
                    }
                }
            });

            // MEDIA_INFO_BUFFERING_START and code 1005 start a stall, MEDIA_INFO_BUFFERING_END and
            // code 1006 end one. The listener always returns true.
            mSystemPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    LogUtil.logDebug("player", "onInfo <what,extra> = <" + what + "," + extra + ">");
                    if (isValidPlayer(mp)) {
                        switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        case 1005:
                            startBuffer(what, extra);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        case 1006:
                            endBuffer(what, extra);
                            break;
                        default:
                            break;
                        }
                    }
                    return true;
                }
            });

            // Records the error code and marks the play data. With the grid open the error is
            // shown there; otherwise the next source is tried, and if none is left, errors with
            // what 1 or 100 end playback.
            mSystemPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.logError("error", "Player Error:<" + what + ", " + extra + ">");
                    if (isValidPlayer(mp)) {
                        if (mPlaySourceView.isVisible()) {
                            errorCode = extra;
                            mStatus = -1;
                            playError = true;
                            mPlaySourceView.showError("当前来源无法播放(" + errorCode + ")", mCurrentSource);
                            if (mCurPlayMode != null) {
                                reportDeathUrl(mCurPlayMode.getSelectedStream(), getVodUrl(), DEADLINK, extra);
                            }
                            playData.markError();
                            return true;
                        } else {
                            errorCode = extra;
                            mStatus = -1;
                            playError = true;
                            playData.markError();

                            LogUtil.logDebug("onError", "onError,autoSwitchSource");
                            if (mCurPlayMode != null) {
                                reportDeathUrl(mCurPlayMode.getSelectedStream(), getVodUrl(), DEADLINK, extra);
                            }
                            if (!autoSwitchSource(errorCode, ((TaggedMediaPlayer) mp).getTag())) {
                                switch (what) {
                                // Extra Integer.MIN_VALUE gets a generic message. Other extras
                                // show the code and turn an errorCode of 0 into 1. Any other value
                                // of what leaves the activity open.
                                case 1:
                                    if (extra == Integer.MIN_VALUE) {
                                        ToastUtil.showToast(MergePlayActivity.this, "抱歉，该视频无法播放", 0);
                                    } else {
                                        ToastUtil.showToast(MergePlayActivity.this, "未知错误(" + extra + ")", 0);
                                        errorCode = errorCode == 0 ? 1 : errorCode;
                                    }
                                    exit(true);
                                    break;
                                case 100:
                                    ToastUtil.showToast(MergePlayActivity.this, "播放服务终止(" + extra + ")", 0);
                                    exit(true);
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    return true;
                }
            });

            // Clears the drag flag, then shows the loading view if a stall is still in progress,
            // or closes it otherwise.
            mSystemPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    has_draged = false;
                    LogUtil.logError("onseek", "bufferx onSeekComplete");
                    if (isValidPlayer(mp)) {
                        if (mIsLoading) {
                            if (!mPlaySourceView.isVisible()) {
                                showLoadingState();
                            }
                        } else {
                            delayCloseLoadingState();
                        }
                    }
                }
            });

            // A completion during a resolution or source switch comes from the reload and only
            // closes the loading view. A real end goes to preEixt(-1), which moves to the next
            // episode or exits.
            mSystemPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isValidPlayer(mp)) {
                        LogUtil.logDebug("xxx", "播放完成了，擦");
                        if (mIsSwithch || mIsSwithSource) {//正在切换分辨率或源，引起的completion则忽略之
                            if (mIsLoading) {
                                showLoadingState(false, 0);
                            }
                        } else {
                            mStatus = 519;
                            preEixt(-1);
                        }
                    }
                }
            });

            // Marks the prepared state, sizes the surface buffer to the video and hands over to
            // continuePlay. The first prepare of the session also records endloadingtime.
            mSystemPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (isValidPlayer(mp)) {
                        LogUtil.logDebug("start", "end load");
                        has_draged = false;
                        mStatus = 3;// 改为可以播放的状态
                        mSystemPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mSystemPlayer.setScreenOnWhilePlaying(true);
                        if (!hasloaded) {
                            endloadingtime = System.currentTimeMillis();
                            hasloaded = true;
                        }
                        try {
                            mVideoWidth = mp.getVideoWidth();
                            mVideoHeight = mp.getVideoHeight();
                            LogUtil.logDebug("prepared", "onPrepared mVideoWidth=" + mVideoWidth + ",mVideoHeight=" + mVideoHeight);

                            // Zero sizes leave the surface buffer as it is.
                            if (mVideoWidth != 0 && mVideoHeight != 0) {
                                mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
                                mSurfaceView.requestLayout();
                            }
                        } catch (IllegalStateException s) {
                            return;
                        }
                        mDialogTip.setEnabled(true);
                        continuePlay();
                    }
                }
            });

            // Re-applies the aspect setting once the video size is known, and fills in the
            // duration when continuePlay saw 0 and the player is prepared, playing or paused.
            mSystemPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

                @Override
                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    try {
                        mVideoWidth = mp.getVideoWidth();
                        mVideoHeight = mp.getVideoHeight();
                        LogUtil.logDebug("onVideoSizeChanged", "size:" + mVideoWidth + "x" + mVideoHeight);
                        if (0 != mVideoWidth && 0 != mVideoHeight) {
                            changeScreenSize(mCurPlayMode.getSourceType(), false);
                        }
                        if (mMovieDuration == 0 && (mStatus == 3 || mStatus == 4 || mStatus == 5)) {
                            mMovieDuration = mp.getDuration() / 1000;
                            mDurationTime.setText(ToastUtil.formatTime((int) mMovieDuration));
                            mSeekBar.setMax((int) mMovieDuration);
                            LogUtil.logDebug("xxx", "duration:" + mMovieDuration);
                        }
                    } catch (IllegalStateException e) {
                    }

                }
            });

        } else {
            ((TaggedMediaPlayer) mSystemPlayer).setTag(mCurrentSource);
        }
        // The surface is attached on every call, including when the existing player is only
        // retagged.
        mSystemPlayer.setDisplay(mSurfaceHolder);

        try {
            final MovieDetail detail = episodeManager.getCurrentMovie();

            // Stats for the previous load are collected before vodPerformance is reset for the new
            // URL.
            if (mMediaServer != null) {
                vodPerformance.collectStats(mMediaServer);
            }
            vodPerformance.reset(getUrl());
            vodPerformance.startLoading();

            if (episodeManager != null && mCurPlayMode != null) {
                playData.setPlayInfo(detail.gcid, mCurPlayMode.getSelectedStream(), getVodUrl());
            }

            // A new load starts its first-buffer statistics from the beginning.
            has_first_bufferd = false;
            // reset() puts the player back in the idle state, so setDataSource can be called
            // again.
            mSystemPlayer.reset();

            LogUtil.logDebug("url", "Uri.parse URL:" + mUrl);
            printHeaders();
            if (mUrl != null) {
                if (headers != null && headers.size() > 0) {
                    mSystemPlayer.setDataSource(this, Uri.parse(mUrl), headers);

                } else {
                    mSystemPlayer.setDataSource(this, Uri.parse(mUrl));
                }
            } else {
                mSystemPlayer.setDataSource(this, Uri.parse(mUrl));
            }

            // The headers are used by this load only.
            headers = null;
            mStatus = 11;
            // Registers the media-server callbacks for the selected stream URL before preparing.
            registerPlaySpeedCallback();
            mSystemPlayer.prepareAsync();

            if (!mPlaySourceView.isVisible()) {
                showLoadingState();
                mLayoutOperationHandler.sendEmptyMessage(40);
            }

            LogUtil.logDebug("start", "start load");

            // Cloud-space plays are reported under fixed channel values, all others under the
            // movie's channel.
            if (fromType == StatisticsReporter.ModuleId.CloudSpace.getValue()) {
                mStatisticalReport.reportPlayStart("yunbo", "mine", detail.gcid, mCurrentSource);
            } else {
                mStatisticalReport.reportPlayStart(detail.channel, detail.channelType, detail.gcid, mCurrentSource);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the start of a stall. It is ignored while switching, while prepared but not started
     * (mStatus 3), or when not playing; otherwise it timestamps the stall, ends the load phase on
     * the first one and merges it with the previous stall when both start within one second.
     */
    private void startBuffer(int what, int extra) {
        LogUtil.logDebug("onInfo", "start bufferx：" + what);

        try {
            if (mIsSwithch || mIsSwithSource || mStatus == 3 || !mSystemPlayer.isPlaying()) { //正在切换分辨率，web切换片源，时的回调则忽略之
                if (!mSystemPlayer.isPlaying()) {
                    mIsLoading = true;
                }
                return;
            }
        } catch (IllegalStateException e) {
            return;
        }

        mIsLoading = true;

        // Keeps the previous start time, so that endBuffer can tell two starts less than a second
        // apart.
        lastBufferStartTime = bufferStartTime;
        bufferStartTime = System.currentTimeMillis();

        if (!has_first_bufferd) {
            vodPerformance.onLoadEnd();
            vodPerformance.onFirstBufferStart();
        }

        // If the previous stall's record is still waiting out its one-second delay, it is
        // cancelled and flagged, so endBuffer sends one record covering both. With starts at 10000
        // and 10700 ms and the end at 12000 ms, that gives one first-buffer record of 2000 ms.
        if (bufferStartTime - lastBufferStartTime < 1000L) {
            if (mStatisticalHandler.hasMessages(1)) {
                HAVE_FIRST_BUFFER_MSG = true;
                mStatisticalHandler.removeMessages(1);
            } else if (mStatisticalHandler.hasMessages(2)) {
                HAVE_NORMAL_BUFFER_MSG = true;
                mStatisticalHandler.removeMessages(2);
            }
        }
        LogUtil.logDebug("buffer", "bufferx times:" + bufferTimes + "mLoadingStart:" + mLoadingStart);
        if (!mPlaySourceView.isVisible()) {
            showLoadingState();
        }
    }

    /**
     * Handles the end of a stall. It closes the loading view, runs the stall checks, queues a
     * statistics record delayed by one second so that a quick next stall can merge into it, and
     * adds the stall to the buffer totals.
     */
    private void endBuffer(int what, int extra) {
        mIsLoading = false;
        bufferTimes += 1;
        LogUtil.logDebug("buffer", "end bufferx:" + what);
        delayCloseLoadingState();

        bufferEndTime = System.currentTimeMillis();

        // Milliseconds of this stall, counted from the last startBuffer.
        final long buffer_length = bufferEndTime - bufferStartTime;

        // Runs the repeated-stall checks at most once per second of uptime.
        bufferOperate();

        if (tempMovieDetail == null) {
            tempMovieDetail = episodeManager.getCurrentMovie();
        }

        // First end of buffering after a load: records the first-buffer time and queues a record
        // of type 1.
        if (!has_first_bufferd) {

            has_first_bufferd = true;

            vodPerformance.onFirstBufferEnd();

            int type = 1;
            BufferRecord record = new BufferRecord(mCurPlayMode.getSelectedStream(), mCurPlayMode.getGcid(), buffer_length, vodPerformance.getFirstBufferTime(), tempMovieDetail.channel, tempMovieDetail.channelType, mCurrentSource);

            Message msg = mStatisticalHandler.obtainMessage(type, record);

            mStatisticalHandler.sendMessageDelayed(msg, 1000L);
        } else {

            // Merged stalls: a cancelled type-1 or type-2 record is sent again at once, measured
            // from the earlier start.
            if (bufferStartTime - lastBufferStartTime < 1000L) {

                if (HAVE_FIRST_BUFFER_MSG) {
                    mStatisticalHandler.removeMessages(1);
                    vodPerformance.onFirstBufferEnd();

                    int type = 1;
                    BufferRecord record = new BufferRecord(mCurPlayMode.getSelectedStream(), mCurPlayMode.getGcid(), bufferEndTime - lastBufferStartTime, vodPerformance.getFirstBufferTime(), "yunbo", "mine", mCurrentSource);
                    Message msg = mStatisticalHandler.obtainMessage(type, record);
                    mStatisticalHandler.sendMessage(msg);
                } else if (HAVE_NORMAL_BUFFER_MSG) {
                    mStatisticalHandler.removeMessages(2);
                    int ret = getBufferReportType();
                    BufferRecord record = new BufferRecord(mCurPlayMode.getSelectedStream(), mCurPlayMode.getGcid(), mPlayingTime, ret, "yunbo", "mine", mCurrentSource);
                    Message msg = mStatisticalHandler.obtainMessage(2, record);
                    mStatisticalHandler.sendMessage(msg);
                }
            } else {
                // Ordinary stalls count as drag or normal buffering, in whole seconds; 2500 ms
                // adds 2.
                if (mIsDragBuffer) {
                    vodPerformance.dragBufferCount++;
                    vodPerformance.addDragBufferTime((int) (buffer_length / 1000L));
                } else {
                    vodPerformance.bufferCount++;
                    vodPerformance.addBufferTime((int) (buffer_length / 1000L));
                }

                int ret = getBufferReportType();
                BufferRecord record = new BufferRecord(mCurPlayMode.getSelectedStream(), mCurPlayMode.getGcid(), mPlayingTime, ret, tempMovieDetail.channel, tempMovieDetail.channelType, mCurrentSource);
                Message msg = mStatisticalHandler.obtainMessage(2, record);
                mStatisticalHandler.sendMessageDelayed(msg, 1000L);
            }
        }

        // Session totals in milliseconds.
        if (buffer_length > 0) {
            bufferDuration += buffer_length;
            if (mIsDragBuffer) {
                bufferDurationAfterDrag += buffer_length;
            }
        }
        mLayoutOperationHandler.sendEmptyMessage(102);

        has_draged = false;
    }

    /**
     * Called from onPrepared. It sets the duration and seek range, starts the progress timer and
     * picks the start position. Then it either seeks and leaves the start to waitForPlay through
     * canPlay, starts at once, or during a switch seeks back to the old position and restarts.
     */
    @Override
    protected void continuePlay() {
        mIsExited = false;
        mMovieDuration = mSystemPlayer.getDuration() / 1000;

        // An episode change starts from zero, so the stored begin time is not loaded.
        if(!willPlayNextEpisode){
            setVideoBeginTime();
        }
        LogUtil.logDebug("mBeginTime", "mBeginTime111:" + mBeginTime);
        mSeekBar.setMax((int) mMovieDuration);
        mDurationTime.setText(ToastUtil.formatTime((int) mMovieDuration));
        startTimer();
        mObtainVodurl = false;

        // A position set by onGotLastPlayPos takes priority.
        if(shouldBeginTime > 0){
            mBeginTime = shouldBeginTime;
        }
        LogUtil.logDebug("mBeginTime", "mBeginTime222:" + mBeginTime + ",mplayingTime:" + mPlayingTime);

        log.logDebug("onGotLastPlayPos mBeginTime = " + mBeginTime + " mStatus = " + mStatus);
        if (!mPlaySourceView.isVisible() ) {
            disappearInSeconds(3000); // 3s以后隐藏起来
        }
        
        if (!mIsSwithch && !mIsSwithSource) { // 处于非切换分辨率和片源状态
            
            if (willPlayNextEpisode){
                    mIsSwitchSize = false;
            }
            
            changeScreenSize(mCurPlayMode.getSourceType(), false);
            mLayoutOperationHandler.sendEmptyMessage(43);
            LogUtil.logDebug("mBeginTime", "mBeginTime333:" + mBeginTime + ",mMovieduration:" + mMovieDuration);
            // Resumes only past ten seconds and before the end: with mBeginTime 600 and a duration
            // of 2400 it seeks to 600, while 8 starts from 0. An unknown duration of 0 still
            // allows the seek.
            if (mBeginTime > 10 && (mBeginTime < mMovieDuration || mMovieDuration == 0)) {
                mSeekBar.setProgress(mBeginTime);
                mPlayedTime.setText(ToastUtil.formatTime(mBeginTime));
                mPlayingTime = mBeginTime;
                seekToBySecond(mBeginTime);
                canPlay = true;
            } else {
                mPlayingTime = 0;
                mBeginTime = 0;
                
                // 下集启动。
                if(willPlayNextEpisode){
                    // The next episode, starting from zero, plays at once and returns without
                    // waiting for waitForPlay.
                    mStatus = 4;
                    showLoadingState(false, 0);
                    mIsSwitchEpisode = false;
                    mSystemPlayer.start();
                    playSuccReport();
                    isNeedAutoLoadCaption();
                    return;
                }

                canPlay = true;
            }

            // These entries have no source grid, so no other path starts the player; it is started
            // here.
            if (fromType == StatisticsReporter.ModuleId.LAST_PLAY.getValue() || onlyYunBoHasResource || PlaybackLauncher.isMediaType(fromType)) { // 直接启动。
                mStatus = 4;
                if(mPlayingTime > 10){
                    startWaitReplayTimer();
                }
                showLoadingState(false, 0);
                mSystemPlayer.start();
                playSuccReport();
                episodeManager.loadEpisodes(tvGetVodUrlHandler);
            }
        } else { // 切换分辨率和片源
            // Switch path: resumes at mPlayingTime, or at mBeginTime if nothing has played yet;
            // with values 0 and 120 that is 120.
            mStatus = 4;
            showLoadingState(false, 0);
            // The original-ratio mode is applied again for the new stream.
            if (mCurPlayMode.getSourceType() == 0) {
                mIsSwitchSize = false;
                changeScreenSize(0, false);
            }

            mPlayerAssistant.dismissDialog(mLoadingDialog);
            int lastPos = 0;
            if (mPlayingTime == 0) {
                lastPos = mBeginTime;
            } else {
                lastPos = mPlayingTime;
            }
            LogUtil.logDebug(TAG, "mPlayingTime:" + mPlayingTime + ",mBeginTime:" + mBeginTime + ",lastPos:" + lastPos);
            mSeekBar.setProgress(lastPos);
            mPlayedTime.setText(ToastUtil.formatTime(lastPos));
            if (mIsSwithch) {
                showActionTip(
                        getString(R.string.player_resolution_has_switch) + " " + getString(mResolutionMenu.getResolutionText(mCurPlayMode.getSelectedStream())),
                        -1);
            } else if (mIsSwithSource) {
                if (mIsResolutionSwitchSource) {
                    showActionTip("已为您切换至 " + getString(mResolutionMenu.getResolutionText(mCurPlayMode.getSelectedStream())) + ",来源" + mCurrentPlaySource.source_name, -1);
                    mIsResolutionSwitchSource = false;
                } else {
                    showActionTip("视频来源已切换至 " + mCurrentPlaySource.source_name, -1);
                    playSuccReport();
                }
            }
            // The flags are cleared before seeking, so startBuffer does not ignore the seek's
            // buffering.
            mIsSwithch = false;
            mIsSwithSource = false;

            seekToBySecond(lastPos);

            mSystemPlayer.start();
            episodeManager.loadEpisodes(tvGetVodUrlHandler);
        }

        isNeedAutoLoadCaption();
    }

    private void playSuccReport() {
        if (mCurrentSource != null) {
            mStatisticalReport.reportPlaySuccess(mCurrentSource);
        }
    }

    /**
     * Only one progress task runs at a time, starting now and repeating every second.
     */
    private void startTimer() {
        if (mTimer == null) {
            mTimer = new Timer();
            mTimer.schedule(new ProgressTimerTask(), 0, 1000);
        }
    }

    /**
     * Returns 0 when the platform does not report traffic.
     */
    public long getTotalRxBytes() {
        return (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED) ? 0 : (TrafficStats.getTotalRxBytes());
    }

    /**
     * Bytes received since the previous call. The first call, and any call while the stored total
     * is 0, only stores the total and returns 0.
     */
    private long getDownloadSpeed() {

        final long mStatus = getTotalRxBytes();
        long down;
        if (lastSecondReadBytes == 0) {
            lastSecondReadBytes = mStatus;
            down = 0;
        } else {
            down = (mStatus - lastSecondReadBytes);
            lastSecondReadBytes = mStatus;
        }
        return down;
    }

    // 根据视频比例、屏幕大小，显示合适的界面
    private ScaleSize calScaleSize(int screentype) {
        // Computes the surface size for a ratio mode: 1 fills the screen, 0 keeps the video's
        // aspect, 3 fits 4:3 and any other value fits 16:9, each capped to the screen.
        int tempWidth = mVideoWidth;
        int tempHeight = mVideoHeight;

        LogUtil.logDebug("xxx", "build model:" + Build.MODEL + ",org size:" + tempWidth + "x" + tempHeight + ",screen size:" + mScreenWidth + "X" + mScreenHeight);
        LogUtil.logDebug("changesize", "changeScreenSize mScreenType=" + screentype);
        log.logDebug("changeScreenSize mScreenType=" + screentype);
        int surfaceWidth = 0;
        int surfaceHeight = 0;
        if (1 == screentype) {
            // 满屏，不留黑边
            surfaceWidth = mScreenWidth;
            surfaceHeight = mScreenHeight;
        } else if (0 == screentype) { // 原始比例。不拉伸，保持原视频大小

            // A video that fits the screen is scaled up by the smaller ratio: 640x480 on 1920x1080
            // gives ratios 3.0 and 2.25, so 1440x1080.
            if (tempWidth <= mScreenWidth && tempHeight <= mScreenHeight) {
                float widthRatio = (float) mScreenWidth / tempWidth;
                float heightRatio = (float) mScreenHeight / tempHeight;
                float ratio = widthRatio > heightRatio ? heightRatio : widthRatio;
                surfaceWidth = (int) (tempWidth * ratio + 0.5);
                surfaceHeight = (int) (tempHeight * ratio + 0.5);
            } else {
                // A larger video is scaled down by the larger ratio: 2560x1080 on 1920x1080 gives
                // ratios 1.33 and 1.0, so 1920x810.
                float widthRatio = (float) tempWidth / mScreenWidth;
                float heightRatio = (float) tempHeight / mScreenHeight;
                float ratio = widthRatio > heightRatio ? widthRatio : heightRatio;
                surfaceWidth = (int) (tempWidth / ratio + 0.5);
                surfaceHeight = (int) (tempHeight / ratio + 0.5);
            }
            LogUtil.logDebug("size", "scal ori size:" + surfaceWidth + "x" + surfaceHeight);
        } else if (3 == screentype) {
            // 4:3 from the full width, shrunk when too tall: on 1280x720 a height of 960 exceeds
            // 720, so the size becomes 960x720.
            surfaceWidth = mScreenWidth;
            surfaceHeight = (int) (mScreenWidth * 3.0F / 4.0F + 0.5);
            if (surfaceHeight > mScreenHeight) {
                surfaceWidth = (int) ((float) surfaceWidth * mScreenHeight / surfaceHeight + 0.5);
                surfaceHeight = mScreenHeight;
            }
        } else {
            LogUtil.logDebug("size", "16:9");
            // 16:9 from the full width: on 1920x1080 this is exactly 1920x1080, and on 1920x1200
            // it is 1920x1080 with no adjustment needed.
            surfaceWidth = mScreenWidth;
            surfaceHeight = (int) (mScreenWidth * 9.0F / 16.0F + 0.5);
            if (surfaceHeight > mScreenHeight) {
                LogUtil.logDebug("size", "adjust");
                surfaceWidth = (int) ((float) surfaceWidth * mScreenHeight / surfaceHeight + 0.5);
                surfaceHeight = mScreenHeight;
            }
        }
        return new ScaleSize(surfaceWidth, surfaceHeight);

    }

    /**
     * For screens wider than 16:9, sets the stored screen height to width * 9 / 16 before scaling,
     * so 1920x800 becomes 1920x1080. The change stays in mScreenHeight for later calls.
     */
    private ScaleSize calScaleSizeForMygica(int screentype) {
        float scale = mScreenWidth / (float) mScreenHeight;

        if (scale > 16.0 / 9.0) {
            mScreenHeight = mScreenWidth * 9 / 16;
        }
        LogUtil.logDebug("adjust", "size: mScreenHeight:" + mScreenHeight);
        return calScaleSize(screentype);
    }

    /**
     * Width and height pair returned by the scaling helpers.
     */
    private class ScaleSize {
        public int width = 0;
        public int height = 0;

        public ScaleSize(int w, int h) {
            width = w;
            height = h;
        }
    }

    // 改变屏幕大小
    @Override
    public void changeScreenSize(int screentype, boolean fromMenu) {
        // Calls from the menu skip the checks and leave the stored ratio alone. Other calls return
        // early when the same ratio is already being applied or the video size is unknown, and
        // otherwise record the ratio in the menu and the play mode.
        if (!fromMenu) {
            int curSizeType = mMoreMenu.getSelectedRatio();
            if (curSizeType == screentype && mIsSwitchSize) {
                return;
            } else {
                mIsSwitchSize = true;
                int tempVideoWidth = mVideoWidth;
                int tempVideoHeight = mVideoHeight;
                if (0 == tempVideoWidth || 0 == tempVideoHeight) {
                    mIsSwitchSize = false;
                    return;
                }
            }

            log.logDebug("changeScreenSize mScreenType=" + screentype);

            mMoreMenu.setSelectedRatio(screentype);
            mCurPlayMode.setSourceType(screentype);
        }

        ScaleSize scaleSize = null;
        // Some device models, matched by substrings of Build.MODEL, use the screen-height
        // correction.
        String productModel = Build.MODEL.toLowerCase();
        if (productModel.contains("mygica") || productModel.contains("inphic") || productModel.contains("icntv") || productModel.contains("moons_elf")) {
            // 是Mygica的面板
            scaleSize = calScaleSizeForMygica(screentype);
        } else {
            // 普通处理
            scaleSize = calScaleSize(screentype);
        }
        // The computed size goes into the SurfaceView's layout params, and mIsSwitchSize is
        // cleared once it is set.
        ViewGroup.LayoutParams lp = mSurfaceView.getLayoutParams();
        lp.width = scaleSize.width;
        lp.height = scaleSize.height;

        LogUtil.logDebug("screen", "screen size:" + scaleSize.width + "x" + scaleSize.height);
        mSurfaceView.setLayoutParams(lp);
        mIsSwitchSize = false;
    }

    /**
     * User source switch. It pauses the player, keeps the old source for rollback and requests the
     * new one with mIsSwithSource set, so the reply either reloads the same player or restores the
     * old source.
     */
    @Override
    protected void changeSource(PlaySourceListSources source) {
        hideActionTip();
        mObtainVodurl = true;
        switchSourceCountInPlay += 1;
        mLayoutOperationHandler.sendEmptyMessage(41);
        showLoadingState();
        reportSpeed();
        mStatus = 1;
        // Paused rather than stopped, so switchSourceFail can resume the old stream with start().
        mSystemPlayer.pause();

        LogUtil.logDebug("changesource", "changeSource,movieid:" + episodeManager.getCurrentMovie().movieId + ",source:" + source.source);

        mLastSource = mCurrentSource;
        mLastPlaySource = mCurrentPlaySource;
        mCurrentSource = source.source;

        mUrlStatus = URL_WAIT;
        mIsSwithSource = true;// 切换源了
        sendReqForVodUrl(source);
    }

    /**
     * Starts a paused player and sets status 4; start errors are logged.
     */
    @Override
    public void resumePlayer() {
        isPaused = false;
        hideActionTip();
        if (mSystemPlayer != null && !mSystemPlayer.isPlaying()) {
            LogUtil.logDebug("resumepalyer", "resumePlayer");
            try {
                mSystemPlayer.start();
                LogUtil.logDebug("resumepalyer", "resumePlayer has start");
                mStatus = 4;
            } catch (Exception e) {
                log.logError("catch a Exception when resume player");
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses and sets status 5. isPaused also keeps waitForPlay from showing the loading view
     * again.
     */
    @Override
    public void pausePlayer() {
        log.logDebug("pausePlayer mStatus=" + mStatus);
        isPaused = true;
        if (mSystemPlayer != null) {
            try {
                mSystemPlayer.pause();
                mStatus = 5;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops and releases the player, ignoring the listed exceptions, and clears the reference in
     * every case so that startPlayer builds a fresh one.
     */
    private void destroyPlayer() {
        if (mSystemPlayer != null) {
            try {
                mSystemPlayer.stop();
            } catch (IllegalStateException e) {
            }
            LogUtil.logDebug("destroyPlayer", "destroy player;" + mSystemPlayer.toString());
            try {
                mSystemPlayer.release();
            } catch (IllegalArgumentException e) {
            }
        }
        mSystemPlayer = null;
    }

    /**
     * Seeks to a second value given in milliseconds and shows the loading view unless the grid is
     * open. A seek after the first buffer marks the following stalls as drag buffering.
     */
    @Override
    public void seekToBySecond(int second) {
        // Drops any pending message 102, which endBuffer queues.
        mLayoutOperationHandler.removeMessages(102);
        if (null != mSystemPlayer) {
            if (!mPlaySourceView.isVisible()) {
                showLoadingState();
            }
            try {
                long currPos = mSystemPlayer.getCurrentPosition();
                LogUtil.logDebug("seek", "currPos:" + currPos + ",seekToBySecond time = " + second);
                mSystemPlayer.seekTo(second * 1000); // 毫秒
                if (has_first_bufferd) {
                    mIsDragBuffer = true;
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs each header pair, or that there are none.
     */
    private void printHeaders() {
        if (headers != null && headers.size() > 0) {
            Iterator iter = headers.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                LogUtil.logDebug("header", "header:" + "(" + (String) entry.getKey() + ":" + (String) entry.getValue() + ")");
            }
        } else {
            LogUtil.logDebug("printHeaders", "header is null");
        }
    }

    /**
     * Reloads the existing player with mUrl after a source, resolution or episode change. It
     * retags the player with mCurrentSource, resets the stats, sets any headers and prepares
     * asynchronously; onPrepared then runs continuePlay.
     */
    private void continuePlayAfterSwitch() {
        LogUtil.logDebug("continuE", "continuePlayAfterSwitch");

        try {
            ((TaggedMediaPlayer) mSystemPlayer).setTag(mCurrentSource);
            final MovieDetail detail = episodeManager.getCurrentMovie();

            if (mMediaServer != null) {
                vodPerformance.collectStats(mMediaServer);
            }
            vodPerformance.reset(getUrl());
            vodPerformance.startLoading();

            if (episodeManager != null && mCurPlayMode != null) {
                playData.setPlayInfo(detail.gcid, mCurPlayMode.getSelectedStream(), getVodUrl());
            }

            has_first_bufferd = false;
            mSystemPlayer.reset();
            printHeaders();
            LogUtil.logDebug("url", "Uri.parse URL:" + mUrl);
            if (mUrl != null) {
                if (headers != null && headers.size() > 0) {
                    mSystemPlayer.setDataSource(this, Uri.parse(mUrl), headers);

                } else {
                    mSystemPlayer.setDataSource(this, Uri.parse(mUrl));
                }
            } else {
                mSystemPlayer.setDataSource(this, Uri.parse(mUrl));
            }
            headers = null;
            mStatus = 11;

            registerPlaySpeedCallback();
            mSystemPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            log.logError("SystemPlayer continuePlayAfterSwitch Exception");
        }
    }

    /**
     * Registers two callbacks on mMediaServer for the selected stream URL. One sums speed samples
     * and updates the speed view and play data; the other stores its value in
     * playData.serverState.
     */
    private void registerPlaySpeedCallback() {
        mMediaServer.a(new MediaServer.d() {
            @Override
            public void a(com.cyvolio.mediaserver.c stats) {

                total_speed += stats.a();
                total_num++;

                // 0 is View.VISIBLE, so the display update and the auto-skip run only while the
                // speed view is shown.
                if (mPlaySpeed.getVisibility() == 0) {
                    mPlaySpeed.setText(convertNetSpeed(stats.a(), 1));
                    playData.downloadedBytes = stats.b();
                    playData.reportedBytes = playData.downloadedBytes;

                    int switchBuffer = stats.c();
                    // Seconds since the last stall began. After MAX_WAIT_TIME (6) seconds of
                    // loading with stats.a() at 0 and stats.c() above 0, playback jumps 3 seconds
                    // past mPlayingTime.
                    long deltatime = (long) ((System.currentTimeMillis() - bufferStartTime) / 1000);
                    // 长时间无速度时向前跳过几秒
                    if (mSystemPlayer != null && mIsLoading && deltatime >= MAX_WAIT_TIME && stats.a() == 0
                            && switchBuffer > 0) {
                        mPlayingTime += 3;
                        LogUtil.logDebug("autoSeek", "autoSeek:" + mPlayingTime);
                        seekToBySecond(mPlayingTime);
                    }

                }
            }
        }, getVodUrl());

        mMediaServer.a(getVodUrl(), new MediaServer.c() {

            @Override
            public void a(int state) {
                playData.serverState = state;
            }

        });
    }

    /**
     * An enabled choice reloads the current source at the new quality. A disabled one looks for
     * another source that offers that quality and switches to it, or keeps playing with a tip.
     */
    @Override
    protected void switchVideoResolution(PlaybackChoice choice) {
        hideActionTip();
        if (choice.enabled) {
            mPlayerMenuWindow.setResolutionIndex(choice.index);
            mObtainVodurl = true;
            mLayoutOperationHandler.sendEmptyMessage(41);
            showLoadingState();
            mStatus = 1;
            // Stopped because the same player is reset and reloaded; mIsSwithch makes onCompletion
            // and startBuffer ignore the reload.
            mSystemPlayer.stop();
            reportSpeed();
            mIsSwithch = true;
            mCurPlayMode.setState(choice.index);
            mCurPlayMode.setSelectedStream(choice.index);
            mResolutionMenu.setSelectedResolution(choice.index);

            // URLs of the two episodeManager sources are already known and go through
            // mMediaServer.a at once. Other sources are fetched again through switchHandler under
            // a new sequence.
            if (mCurrentSource.equals("kankan") || mCurrentSource.equals("vod")) {
                String videoUrl = getVodUrl();
                LogUtil.logDebug("switch", "swtich resolution:url:" + videoUrl);
                mUrl = mMediaServer.a(videoUrl, mCookie, null, null, 0L);
                mStatus = 11;
                continuePlayAfterSwitch();
            } else {
                sequence += 1;
                mCrackManager.requestCrack(switchHandler, mCurrentPlaySource.source, Uri.encode(mCurrentPlaySource.referr), null, sequence, mCurrentPlaySource.source);
                mStatus = 11;
            }
        } else {
            LogUtil.logDebug("switchVideoResolution", "resolution:" + choice.index + ",flag:" + choice.enabled);
            // findSourceByQuality may return the current source; in that case another source that
            // offers the quality is looked up.
            PlaySourceListSources playlink = playSourceUtil.findSourceByQuality(choice.index);
            if (playlink != null) {

                if (playlink.source.equals(mCurrentSource)) { // 找到相同来源了
                    playlink = playSourceUtil.findOtherSourceByQuality(mCurrentSource, choice.index);
                    if (playlink == null) {
                        showActionTip("抱歉，该清晰度不存在", -1);
                        resumePlayer();
                        return;
                    }
                }
                mPlayerMenuWindow.setResolutionIndex(choice.index);
                reportSpeed();
                saveVideoPlayInfo(mCurrentSource);
                mCurPlayMode.setSelectedStream(choice.index);
                changeSource(playlink);
                // Set after changeSource returns. continuePlay reads it only after the reply and
                // the new prepare, and then shows the resolution tip.
                mIsResolutionSwitchSource = true;
            } else { // 抱歉，该清晰度不存在
                showActionTip("抱歉，该清晰度不存在", -1);
                resumePlayer();
            }
        }
    }

    /**
     * 获取缓冲上报类型
     * 
     * @return -3 起播前的缓冲，-5 拖动后的缓冲，-2 其余中间的缓冲
     */
    private int getBufferReportType() {
        return !has_first_bufferd ? -3 : mIsDragBuffer ? -5 : -2;
    }

    public void isNeedAutoLoadCaption() {
        String gcid = mCurPlayMode.getFileUrl();
        LogUtil.logDebug("gcid", "subtitle gcid:" + gcid);
        if (gcid != null && !gcid.contains(":") && gcid.length() == 40) {
            int mode = mCurPlayMode.getSelectedStream();
            boolean has_subtitle = true;
            StreamInfo info = mCurPlayMode.getStream(mode);
            if (info != null) {
                has_subtitle = info.hasSubtitle;
            }
            mCaptionTextView.hideCaption();
            LogUtil.logDebug("caption", "autoLoad:" + mAutoLoadCaption + ",has_subtitle:" + has_subtitle);
            if (mAutoLoadCaption) {
                mVideoCaptionManager.autoLoadCaption(gcid, has_subtitle);
            }
        }
    }

    /**
     * Applies the saved position, unless it equals the duration. Media-type entries and loads that
     * are not playing yet store it in shouldBeginTime for continuePlay; a playing stream (status
     * 4) seeks to it on the main thread.
     */
    @Override
    public void onGotLastPlayPos(final int last_play_pos) {
        LogUtil.logDebug("onGotLast", "onGotLastPlayPos last_play_pos = " + last_play_pos + " mStatus = " + mStatus);
     
        if (last_play_pos != mMovieDuration) {
            if (PlaybackLauncher.isMediaType(fromType)){
                shouldBeginTime = last_play_pos;
            }else if (mStatus == 4) {
                mCallBackHandler.post(new Runnable(){
    
                    @Override
                    public void run() {
                        seekToBySecond(last_play_pos);
                    }
    
                });
            } else {
                shouldBeginTime = last_play_pos;
                LogUtil.logDebug("SystemPlay", "shouldBeginTime:" + shouldBeginTime);
            }
        }
    }

    /**
     * Sends the average speed, the play progress, the play report and the heartbeat end. A SUCCESS
     * dead-link record follows only when no error, timeout or switch failure was seen.
     */
    private void reportSpeed() {
        if (total_speed != 0 && total_num != 0 && mCurPlayMode != null) {
            // Average of the samples divided by 1024: 30 samples totalling 3072000 give 100. The
            // stream index is reported one-based.
            float result = total_speed / 1024.0F / total_num;
            mStatisticalReport.reportAverageSpeed(result, mCurPlayMode.getSelectedStream() + 1, mCurrentSource);

            playData.setAverageSpeed(result);
            playData.setPlayProgress((int) mMovieDuration, mPlayingTime);

            total_speed = 0;
            total_num = 0;
        }

        reportVodPlay(mCurrentSource);
        endHeartBeat();
        if (errorCode == 0 && isTimeOut == false && isSwitchError == false) {
            if (mCurPlayMode != null) {
                reportDeathUrl(mCurPlayMode.getSelectedStream(), getVodUrl(), SUCCESS, 0);
            }

            isTimeOut = false;
            isSwitchError = false;
        }

    }

    /**
     * URL of the stream selected in mCurPlayMode; mCurPlayMode must be set.
     */
    private String getVodUrl() {
        int mode = mCurPlayMode.getSelectedStream();
        return mCurPlayMode.getStreamUrl(mode);
    }

    /**
     * Uses uptime. A stall end within one second of the previous one only moves the timestamp, so
     * a burst is checked once.
     */
    private void bufferOperate() {
        long currtm = SystemClock.uptimeMillis();
        LogUtil.logDebug("buffer", "currTime:" + currtm + ",lastTime:" + mLastBufferTime);
        if (currtm - mLastBufferTime < 1000) {
            LogUtil.logDebug("buffer", "interval:" + (currtm - mLastBufferTime));
            mLastBufferTime = currtm;
        } else {
            //汇报卡顿状态
            mLastBufferTime = currtm;
            checkBufferTimes();
            helpBuffer();
        }
    }

    /**
     * Only for ordinary mid-play stalls (type -2). It keeps stall times from the last ten seconds
     * and, on the third stall while playing, pauses for five seconds so the buffer can fill, then
     * resumes.
     */
    private void helpBuffer() {
        int bufferType = getBufferReportType();
        if (-2 != bufferType) {
            return;
        }

        long currentTimeSeconds = SystemClock.uptimeMillis() / 1000;
        long keepTime = currentTimeSeconds - 10; // 保持10s就行

        // The first three entries are stored without any check.
        if (helpBufferArrayList.size() < 3) {
            helpBufferArrayList.add(currentTimeSeconds);
            return;
        }

        // 1. 删除不需要的区间
        int startI = 0;
        // Drops entries older than the window. With [80, 105, 108] at 112 the window starts at
        // 102, index 1 is the first kept, the list becomes [105, 108], and 112 is then added.
        for (int i = 0; i < helpBufferArrayList.size(); i++) {
            long time = helpBufferArrayList.get(i);
            if (time >= keepTime) {
                startI = i;
                break;
            }
        }
        if (startI != 0 && startI != helpBufferArrayList.size() - 1) {
            ArrayList<Long> temp = new ArrayList<Long>();
            for (int i = startI; i < helpBufferArrayList.size(); i++) {
                temp.add(helpBufferArrayList.get(i));
            }
            helpBufferArrayList = temp;
        }

        // 2. 进行判断
        if (mSystemPlayer != null && mSystemPlayer.isPlaying() && helpBufferArrayList.size() >= 3) { // 则暂停掉，5s后恢复
            // Clearing the list means the next pause needs three new stalls.
            helpBufferArrayList.clear();
            showLoadingState();
            mSystemPlayer.pause();
            // The resume Runnable is built once and reused by later pauses.
            if (runnable == null) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.logDebug("help", "help buffer end");

                        showLoadingState(false, 100);
                        isHelpBufferStatus = false;
                        if (mSystemPlayer != null && !mSystemPlayer.isPlaying() && !mSystemPlayer.isPlaying()) {
                            mSystemPlayer.start();
                        }
                    }
                };

            }
            LogUtil.logDebug("help", "help buffer start");
            helpHandler.postDelayed(runnable, 5 * 1000);
            isHelpBufferStatus = true;
        } else {
            helpBufferArrayList.add(currentTimeSeconds);
        }
    }

    /**
     * Runs only for ordinary stalls while the bad-network tip is enabled and not muted; the count
     * itself runs on the worker thread.
     */
    private void checkBufferTimes() {//在短时间内的多次缓冲
        if (friendlyRecommandOn && !noMoreTip
            && -2 == getBufferReportType()) {

            asyncThreadHandler.obtainMessage(CALCULATE_NETWORK).sendToTarget();
        }
    }

    /**
     * Restores the previous source and resumes the paused player after a failed switch, with a tip
     * naming the source that failed.
     */
    private void switchSourceFail() {
        LogUtil.logDebug("xx", "切换失败");

        showLoadingState(false, 0);

        showActionTip("抱歉，切换至" + mCurrentPlaySource.source_name + "失败", -1);

        mCurrentSource = mLastSource;
        mCurrentPlaySource = mLastPlaySource;
        mMoreMenu.setSelectedSource(mCurrentSource);

        setSubtitle(mCurrentPlaySource != null ? mCurrentPlaySource.referr : "");//字幕
        mObtainVodurl = false;

        if (mSystemPlayer != null) {
            mSystemPlayer.start();
        }

        mIsSwithSource = false;
        mIsResolutionSwitchSource = false;

    }

    /**
     * With the grid open on the same source the error stays in the grid. Otherwise the next source
     * is tried, and if none is left the activity exits without saving.
     */
    private void processError(int code, String source) {
        LogUtil.logDebug("process", "processError");
        if (mPlaySourceView.isVisible() && mCurrentSource.equals(source)) { // 解析失败
            mPlaySourceView.showError("获取点播地址失败(" + code + ")", source);
        } else {
            LogUtil.logDebug("processError", "shown:" + mPlaySourceView.isVisible() + ",source:" + source + ",current:" + mCurrentSource);
            LogUtil.logDebug("processError", "processError,autoSwitchSource");
            if (!autoSwitchSource(code, source)) {
                ToastUtil.showToast(this, "抱歉，获取点播地址失败(" + code + ")", 1);
                pureExit();
            }
        }
    }

    /**
     * Asks playSourceUtil for the source after the given one. If there is one, it cancels pending
     * main-handler work, marks a source switch, requests the new address and returns true; with no
     * next source it returns false and changes nothing.
     */
    public boolean autoSwitchSource(int code, String source) {
        boolean result = false;
        PlaySourceListSources nextPlay = playSourceUtil.nextSource(source);
        if (nextPlay != null) {
            LogUtil.logDebug("autoSwitchSource", ",autoSwitchSource");
            showActionTip("当前来源不可播放(" + code + ")，将为您切换到下一个来源", -1);
            mCurrentSource = nextPlay.source;
            canPlay = false;
            // The cancel also stops any running waitForPlay poll for the old source.
            if (mCallBackHandler != null) {
                mCallBackHandler.removeCallbacksAndMessages(null);
            }
            mIsSwithSource = true;

            showLoadingState();
            mLayoutOperationHandler.sendEmptyMessage(40);

            if (mCurPlayMode != null){
                // The play mode is marked finished before its URL is replaced.
                mCurPlayMode.markFinished();
            }
            sendReqForVodUrl(nextPlay);
            mDialogTip.startTimeout(); // 进行超时设置
            result = true;
        }

        return result;
    }

    /**
     * Handles address replies resolved by episodeManager, with the same late-reply check as the
     * crack path. On success the stream list comes from episodeManager; an empty list leaves
     * everything as it is.
     */
    private void onGetVodUrlFinished(int result, Integer seq, String source) {
        LogUtil.logDebug("onGetVodUrlFinished", "result:" + result + ",seq:" + seq + ",source:" + source + ",sequence:" + sequence);
        // 检测是否加载的源为最新源，如果不是丢弃
        if (sequence == seq && mCurrentSource.equals(source)) {
            SourceState state = sourceHashMap.get(seq);
            if (state != null) {
                state.status = result == 0 ? 0 : 1;
            }
            if (result == 0) {
                mVodUrls = episodeManager.getVodUrls();
                if (mVodUrls.size() > 0) {
                    LogUtil.logDebug("test", "1111:" + mBufferingRL.getVisibility());
                    init();
                    tryToLaunchPlayer();
                }
            } else {
                LogUtil.logDebug("onGetVodUrlFinished", "result:" + result);
                if (mCurPlayMode != null) {
                    reportDeathUrl(mCurPlayMode.getSelectedStream(), null, ERROR, result);
                }

                if (mIsSwithSource) {
                    isSwitchError = true;
                    switchSourceFail();
                    return;
                }
                processError(result, source);

            }
        } else {
            LogUtil.logDebug("xxx", "丢弃数据包，onGetVodUrlFinished");
        }
    }

    /**
     * End of a stream or an episode change. It saves the source, then, when exitType is not
     * negative or another episode exists, requests the source list for the episode; -1 advances
     * the index first. Otherwise playback is complete and the activity exits.
     */
    @Override
    protected void preEixt(int exitType) {

        saveMovieSource();
        hideActionTip();

        if (exitType >= 0 || episodeManager.hasNext()) { // 尝试切换
            showLoadingState();
            mObtainVodurl = true;
            mIsSwitchEpisode = true;
            saveVideoPlayInfo(mCurrentSource);
            reportSpeed();

            // 8 is View.GONE, hiding the player layout until the new episode starts.
            mPlayerLayout.setVisibility(8);
            showLoadingState();
            if(exitType < 0){
                episodeManager.setIndex(episodeManager.getIndex() + 1);
            }
            MovieDetail detail = episodeManager.getCurrentMovie();
            mCrackManager.requestPlaySource(tvGetVodUrlHandler, detail.movieId, detail.subMovieId, mCurrentSource);
            mXLSharePrefence.putBoolean("switch_episode_state", true);
        } else { // 已完成
            ToastUtil.showToast(this, "播放完成", 1);
            exit(true);
        }
    }

    /**
     * Shows a tip after 2000 ms on mCallBackHandler, so exit or a source switch cancels it along
     * with the other pending work.
     */
    private void delayShowTip(final String source){
        mCallBackHandler.postDelayed(new Runnable() {
            
            @Override
            public void run() {
                showActionTip(source,-1);
            }
        }, 2000);
    }

    /**
     * Runs once the list for the next episode arrives. It picks a source from the new list, posts
     * a tip (naming the episode for teleplay, anime and child types, and the source if it
     * changed), resets the per-play counters and requests the address with willPlayNextEpisode
     * set.
     */
    private void nextEpisodeInit(boolean result) {
        if (result) {
            showLoadingState();
            MovieDetail detail = episodeManager.getCurrentMovie();
            String type = detail.type;
            // findSource may return an entry other than mCurrentSource; diffSource records that,
            // and sendReqForVodUrl then makes the entry current.
            PlaySourceListSources sList = playSourceUtil.findSource(mCurrentSource);
            boolean diffSource = !sList.source.equals(mCurrentSource);
            if (type.equals("teleplay") || type.equals("anime") || type.equals("child")) {
                if (diffSource) {
                    delayShowTip("正在为您切换至" + detail.displayName + ",切换至来源:" + sList.source_name);
                } else {
                    delayShowTip("正在为您切换至" + detail.displayName);
                }
            } else {
                if (diffSource) {
                    delayShowTip("正在为您切换,切换至来源:" + sList.source_name);
                } else {
                    delayShowTip("正在为您切换");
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
            startloadingtime = 0;
            endloadingtime = 0;
            hasloaded = false;
            isNowPlaying = false;

            mHasPlayedTime = 0;
            mNowPlayUrl = null;

            has_draged = false;
            total_speed = 0;
            total_num = 0;

            mSeekBar.setProgress(0);
            mSeekBar.setSecondaryProgress(0);

            willPlayNextEpisode = true;

            shouldBeginTime = 0;
            mBeginTime = 0;
            mPlayingTime = 0;
            mObtainVodurl = true;
            lastZeroTimeMills = 0;

            sendReqForVodUrl(sList);
            HaboReporter.getInstance().reportPlayVideo();
        } else {
            ToastUtil.showToast(this, "抱歉，获取视频来源失败", 1);
            exit(true);
        }
    }

    @Override
    public int getHighestResolution() {
        return playSourceUtil.maxQuality();
    }

    /**
     * A change of cloud type hands the movie to SystemPlayActivity as a one-item list and
     * finishes. Otherwise the activity saves and resets its state, rebuilds the managers for the
     * single movie and requests its source list.
     */
    @Override
    protected void reInit(int type, MovieDetail detail, ExtraData mCordinationExtraData) {
        if (PlaybackLauncher.isCloudTypeChanged(fromType, type)) {
            exit(false);
            Intent intent = new Intent();
            intent.setClass(MergePlayActivity.this, SystemPlayActivity.class);
            intent.putExtra("from_type", type);
            intent.putExtra("current_index", 0);
            Bundle mBundle = new Bundle();
            ArrayList<MovieDetail> detaillist = new ArrayList<MovieDetail>();
            detaillist.add(detail);
            mBundle.putParcelableArrayList("movie_list", detaillist);
            mBundle.putParcelable("movie_extra", mCordinationExtraData);
            if (mCordinationExtraData != null) {
                LogUtil.logDebug(TAG, "extraData Userid:" + mCordinationExtraData.userId);
            }
            intent.putExtras(mBundle);
            startActivity(intent);
            finish();
        } else {
            // The timer is stopped before the state is reset, so it does not read fields being
            // cleared.
            stopTimer();
            saveAndInit();
            if (mCurPlayMode != null){
                mCurPlayMode.markFinished();
            }
            fromType = type;
            currIndex = 0;
            LogUtil.logDebug("SystemPlayActivity", "fromType:" + type + ",index:" + currIndex);
            ArrayList<MovieDetail> detaillist = new ArrayList<MovieDetail>();
            detaillist.add(detail);
            mObtainVodurl = true;
            episodeManager = new EpisodeManager(this, detaillist, currIndex, type);
            cordinationExtraData = mCordinationExtraData;

            mCrackManager = new PlaySourceManager();
            mCurrentSource = mCrackManager.normalizeSource(detail.source);
            LogUtil.logDebug(TAG, "mCurrentSource:" + mCurrentSource + ",sourceFrom:" + detail.source + ",lastPlayTime:" + detail.duration);
            mCrackManager.requestPlaySource(tvGetVodUrlHandler, detail.movieId, detail.subMovieId, mCurrentSource);
            showLoadingState();
        }
    }

    /**
     * Saves and reports the current play, pauses the player, cancels pending work and zeroes every
     * per-play counter and progress field before a new movie is loaded.
     */
    private void saveAndInit() {
        vodPerformance.collectStats(mMediaServer);
        saveVideoPlayInfo(mCurrentSource);
        saveMovieSource();
        reportSpeed();

        mStatus = 1;
        if (mSystemPlayer != null) {
            mSystemPlayer.pause();
        }

        hideActionTip();
        if (mCallBackHandler != null) {
            mCallBackHandler.removeCallbacksAndMessages(null);
        }

        if (switchSourceCountInPlay > 0) {
            mStatisticalReport.reportSourceSwitch(1, switchSourceCountInPlay);
        }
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
        startloadingtime = 0;
        endloadingtime = 0;
        hasloaded = false;
        isNowPlaying = false;

        mHasPlayedTime = 0;
        mNowPlayUrl = null;

        has_draged = false;
        total_speed = 0;
        total_num = 0;

        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);

        mPlayedTime.setText(ToastUtil.formatTime(0));
        mDurationTime.setText(ToastUtil.formatTime(0));

        willPlayNextEpisode = false;

        shouldBeginTime = 0;
        mBeginTime = 0;
        mPlayingTime = 0;
        mObtainVodurl = true;
        lastZeroTimeMills = 0;
        HaboReporter.getInstance().reportPlayVideo();
    }

    /**
     * Belongs to the worker thread's looper; it is assigned only after AsyncLooperThread has run
     * Looper.prepare.
     */
    private Handler asyncThreadHandler;

    private AsyncLooperThread mAsyncThread;

    /**
     * Worker thread with its own looper that runs player destruction and the stall count off the
     * main thread; onDestroy quits the looper.
     */
    class AsyncLooperThread extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            asyncThreadHandler = new Handler() {
                @Override
                public void handleMessage(final Message message) {
                    switch (message.what) {
                    case MSG_DESTROYPLAYER:
                        destroyPlayer();
                        break;
                    // Keeps stall times from the last 60 seconds; the first six entries are only
                    // stored. With six or more while playing (status 4) and no tip on screen, the
                    // list is cleared and message 103 goes to badNetworkHandler.
                    case CALCULATE_NETWORK:
                        long currentSeconds = SystemClock.uptimeMillis() / 1000;
                        long startTime = currentSeconds - 60;
                        if (bufferTimeRecordArrayList.size() < 6) {
                            bufferTimeRecordArrayList.add(currentSeconds);
                            return;
                        }

                        // 1. 删除不需要的区间
                        int startI = 0;
                        for (int i = 0; i < bufferTimeRecordArrayList.size(); i++) {
                            long time = bufferTimeRecordArrayList.get(i);
                            if (time >= startTime) {
                                startI = i;
                                break;
                            }
                        }
                        if (startI != 0 && startI != bufferTimeRecordArrayList.size() - 1) {
                            ArrayList<Long> temp = new ArrayList<Long>();
                            for (int i = startI; i < bufferTimeRecordArrayList.size(); i++) {
                                temp.add(bufferTimeRecordArrayList.get(i));
                            }
                            bufferTimeRecordArrayList = temp;
                        }
                        LogUtil.logDebug("buffer", "buffer times size:" + bufferTimeRecordArrayList.size());
                        if (bufferTimeRecordArrayList.size() >= 6 && 4 == mStatus && !isTipSwitchUiShow && !noMoreTip) {
                            bufferTimeRecordArrayList.clear();
                            badNetworkHandler.sendEmptyMessage(103);
                        } else {
                            bufferTimeRecordArrayList.add(currentSeconds);
                            return;
                        }
                        break;
                    default:
                        break;
                    }
                }
            };
            Looper.loop();
        }
    }

    // 每秒更新网速和播放进度
    private class ProgressTimerTask extends TimerTask {
        /**
         * Runs every second on the Timer thread. It samples download speed for sources other than
         * the two episodeManager ones, counts played seconds and updates mPlayingTime.
         */
        @Override
        public void run() {
            // The two episodeManager sources get their speed from the media-server callback, so
            // only other sources sample TrafficStats here.
            if (mCurrentSource != null && !mCurrentSource.equals("")
                    && !mCurrentSource.equals("kankan")
                    && !mCurrentSource.equals("vod")
                    && mPlaySpeed.getVisibility() == 0) {
                total_speed += getDownloadSpeed();
                total_num++;
                mLayoutOperationHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        long speed = getDownloadSpeed();
                        if (speed > 1024L) {
                            mPlaySpeed.setText(convertNetSpeed(speed, 1));
                        }
                    }
                });
            }
            if (mSystemPlayer != null) {
                try {
                    if (mSystemPlayer.isPlaying()) {
                        mHasPlayedTime++;
                    }
                } catch (Exception e) {
                    log.logError("mPlayer.isPlaying() Exception");
                }
                if (mStatus == 4) {
                    int position = 0;
                    if (has_draged) {
                        LogUtil.logDebug("timer", "drag return");
                    } else {
                        try {
                            position = mSystemPlayer.getCurrentPosition();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        final int second = position / 1000;
                        // A position of 0 while mPlayingTime is ahead, or a pending seek, is not
                        // taken as progress; only the caption is updated.
                        if (second == 0 && second < mPlayingTime
                                || mLayoutOperationHandler.hasMessages(MSG_WILL_SEEK)) {
                            if (mCallBackHandler != null) {
                                mCallBackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mCaptionTextView.updateCaption(second);
                                    }
                                });
                            }
                        } else {
                            // Progress reaches the main thread through message 101 once the
                            // duration is known.
                            mPlayingTime = second;
                            if (0L != mMovieDuration && mCallBackHandler != null) {
                                mCallBackHandler.sendEmptyMessage(101);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One request record in sourceHashMap; url holds the source key that sendReqForVodUrl
     * requested.
     */
    class SourceState {
        public SourceState(String url) {
            this.url = url;
            status = -1;
        }

        public String url;
        public int status; // -1 未加载，0 成功，1 失败
    }
}
