/*
 * Plays a cloud video task. CloudPlayManager first creates the task, then reports on it through
 * mCallBackHandler; once the task is ready and the surface exists, the activity opens a
 * MediaPlayer on the task's URL. The player's listeners drive the loading UI, buffer and
 * first-buffer statistics, error and completion handling, and the switch to continuePlay, which
 * sizes the view, restores the saved position and starts playback. A one-second timer reads the
 * position and posts message 101 so the seek bar, caption and elapsed time update on the handler
 * thread. mStatus, mTaskId, mUrl and vodTaskState are shared by all of these paths, and exit tears
 * them down in a fixed order.
 */
package com.cyvolio.cloud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.Toast;

import com.kankan.media.MediaPlayer;
import com.cyvolio.cloud.playmode.KankanPlayMode;
import com.cyvolio.cloud.manager.CloudPlayManager;
import com.cyvolio.cloud.model.CloudTaskInfo;
import com.cyvolio.cloud.model.PlaySourceListSources;
import com.cyvolio.cloud.player.ExtraData;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackChoice;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.service.VodSpeedTestEngine;
import com.cyvolio.cloud.util.AppLogger;
import com.cyvolio.cloud.util.AppState;
import com.cyvolio.cloud.util.StorageUtil;
import com.cyvolio.cloud.view.LoadingDialog;
import com.cyvolio.tvcloud.R;

import java.util.Timer;
import java.util.TimerTask;

public class KanKanPlayActivity extends BasePlayActivity {

    private AppLogger log = new AppLogger(KanKanPlayActivity.class);

    /**
     * Shared manager taken from getInstance in onCreate; it creates, watches, starts, switches and
     * deletes the task.
     */
    private CloudPlayManager mCloudPlayManager;
    
    public Dialog mSetNetworkDialog;

    public String  mfilename;

    // KANKAN_MODE
    public LoadingDialog mDialog;
    /**
     * Set from the Long in a running message and from the CloudTaskInfo in a ready message; while
     * it is 0, exit does not delete any task.
     */
    private long mTaskId;
    /**
     * The player opens this address; it comes from the ready message, or for play mode type -1 it
     * is built from the mode's prefix and suffix in surfaceCreated.
     */
    private String mUrl = null;
    /**
     * These start from AppState values and are replaced by measured sizes in onCreate;
     * changeScreenSize uses them as the bounds for the view.
     */
    private int mScreenWidth = AppState.screenWidth;
    private int mScreenHeight = AppState.screenHeight;

    /**
     * At most one timer is held here: startTimer creates one only when this is null, and stopTimer
     * cancels it and nulls it so it can be started again.
     */
    private Timer mTimer;

    /**
     * Set when the first-buffer-finished info arrives; until then startPlayer records
     * startloadingtime, so load time covers only the first open.
     */
    private boolean has_opend = false;
    /**
     * surfaceDestroyed nulls this and surfaceCreated sets it again; startPlayer hands it to
     * setDisplay and onPrepared resizes it, so both need a live surface.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Buffering-start time of the buffer classed -3; the buffering-end handler measures the
     * first-buffer duration from it and measures the startup delay up to it.
     */
    private long first_buffer_start_time = 0;
    /**
     * Filled by a background lookup on buffering; buffer-detail and speed reports read it whenever
     * they run, so it may still be null then.
     */
    private String final_server_host = null;

    /**
     * True after onStop until the next onCreate; onResume logs it.
     */
    private boolean isSwitchBackGround = false;

    /**
     * Follows the surface lifetime; startPlayerIfNecessary will not start a player while this is
     * false.
     */
    private boolean mIsSurfaceViewCreated = false;
    public boolean mIsViewRemoved = true;
    public boolean mIsScreenChanged = false;

    /**
     * Source video size from onPrepared and onVideoSizeChanged; while either is 0,
     * changeScreenSize leaves the layout unchanged.
     */
    private int mVideoWidth ;
    private int mVideoHeight ;

    /**
     * True from a resolution switch until the next buffering start or first-buffer info. While
     * set, buffers are classed -4, continuePlay seeks back to the saved position, and a recreated
     * surface does not reshow the loading dialog.
     */
    private boolean mIsSwithch = false;
    /**
     * Once set, a repeat request for the ratio already selected returns early in changeScreenSize;
     * continuePlay clears it before reapplying ratio 3 after a switch.
     */
    private boolean mIsSwitchSize = false;

    /**
     * Last task state seen: 1 running, 6 ready, and 5 once deleteKanKanTask has run; a recreated
     * surface restarts the player only at 6.
     */
    int vodTaskState = 0;

    /**
     * Started on a buffer classed -2, using the current mUrl.
     */
    private VodSpeedTestEngine mVodSpeedTestEngine;
    
	/**
	 * Created on the activity's thread, so task messages from the manager, timer message 101 and
	 * posted runnables all run there. exit removes everything queued here, so no late message or
	 * delayed start touches a torn-down player.
	 */
	private Handler mCallBackHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// task running
				vodTaskState = msg.what;
				log.info("createKankanTask RUNNING" + " isFinishing()=" + isFinishing());
				// Watching keeps task updates coming to this handler; if the activity is already
				// finishing, the task is deleted instead so it does not outlive the screen.
				mTaskId = (Long) msg.obj;
				if (isFinishing()) {
					deleteKanKanTask();
				} else {
					mCloudPlayManager.watchTask(mTaskId, mCallBackHandler);
				}
				break;
			case 6:// task ready
				vodTaskState = msg.what;
				AppState.readyTime = System.currentTimeMillis();
				Log.d("create task", "createKankanTask READY" + " isFinishing()=" + isFinishing());
				log.info("createKankanTask READY" + " isFinishing()=" + isFinishing());
				// The ready message carries the playable URL and the task id, which replace any
				// earlier values.
				CloudTaskInfo mEtmInfo = (CloudTaskInfo) msg.obj;
				mUrl = mEtmInfo.url;
				mTaskId = mEtmInfo.taskId;
				if (isFinishing()) {
					deleteKanKanTask();
				} else {
					startPlayerIfNecessary();
				}
				break;
			case 4:// task creation failed
				// A failed creation closes the loading dialog, tells the user, and tears
				// everything down through exit.
				StorageUtil.dismissDialog(mDialog);
				StorageUtil.showToast(KanKanPlayActivity.this, getString(R.string.info_for_kankan_create_task_error), Toast.LENGTH_LONG);
				exit(true);
				finish();
				break;
			case 8:// download speed
				// Speed samples are added up only for special play modes; reportSpeed later turns
				// the sum and the count into an average.
				if (mCurPlayMode.isSpecialType()) {
					total_speed += msg.arg1;
					total_num++;
					mPlaySpeed.setText(convertNetSpeed(msg.arg1, 1));
				}
				break;
			case 101:// 正常播放的消息
				// The timer thread cannot touch views, so it only posts 101; caption, seek bar and
				// elapsed time are updated here from mPlayingTime.
				mCaptionTextView.updateCaption(mPlayingTime);
				mSeekBar.setProgress(mPlayingTime);
				mPlayedTime.setText(StorageUtil.formatTime(mPlayingTime));
				break;
			default:
				break;
			}
		};
	};
    /**
     * Sum and count of the speed messages, which reportSpeed averages.
     */
    private float total_speed = 0;
    private int total_num = 0;
    /**
     * These keep the host lookup to one thread while it runs and stop further lookups once it has
     * succeeded; if the lookup throws, the getting flag stays set and no later buffer starts
     * another.
     */
    private boolean is_getting_final_server_host = false;
    private boolean has_got_final_server_host = false;
    /**
     * Until the first buffering end, buffering events are forced to extra 0, which classes them as
     * the first buffer (-3) unless a switch is active.
     */
    private boolean has_first_bufferd = false;

    /**
     * Only play mode 2 does anything here: it shows a loading dialog whose back key exits, stamps
     * AppState.startTime, starts the tip timeout and asks the manager to create a task from the
     * file URL and cookie. The result arrives later as a message to mCallBackHandler.
     */
    @Override
    public void tryToLaunchPlayer() {
        if (mPlayMode == -1)
            return;

        switch (mPlayMode) {
        case 2:

            mDialog = new LoadingDialog(this);
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The dialog reacts only to the key-down of Back; returning false still lets
                    // the dialog handle the key itself.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        exit(true);
                        mDialog.dismiss();
                    }
                    return false;
                }
            });
            StorageUtil.showDialog(mDialog, "正在为您获取影片");
            AppState.startTime = System.currentTimeMillis();

            mDialogTip.startTimeout();

            // 创建播放的任务
            mCloudPlayManager.createKankanTask(mCurPlayMode.getFileUrl(), mCookie, mCallBackHandler);

            break;
        default:
            break;
        }

    }

    /**
     * Cancels the progress timer, and for any play mode type other than 0 also stops all manager
     * work.
     */
    private void stopTimer() {
        log.info("stopTimer begin (null != mTimer) : " + (null != mTimer));

        if (null != mTimer) {
            mTimer.cancel();
            mTimer = null;
        }

        if (0 != mCurPlayMode.getType()) {
            mCloudPlayManager.stopAll();
        }

        log.info("End stopTimer mPlayMode : " + mCurPlayMode.getType());
    }

    protected void TestSeekto(int percent) {
    };

    /**
     * Teardown order: queued messages are cleared first so nothing restarts the player midway,
     * then play info is saved, the player is released and the timer stopped. The task is deleted
     * only if one was created and the mode type is not -1, whose URL comes from the mode itself.
     */
    @Override
    public synchronized void exit(boolean bLaunchHome) {
        mCallBackHandler.removeCallbacksAndMessages(null);
        saveVideoPlayInfo(null);
        destroyPlayer();
        stopTimer();
        log.debug("exit mTaskId = " + mTaskId);
        if (0 != mTaskId && -1 != mCurPlayMode.getType()) {
        	deleteKanKanTask();
        }
        finish();
        log.info(" exit end");
    }

    /**
     * State 5 is set before deletion so a later surface recreation does not restart playback; a
     * null handler is passed, so no reply comes back here.
     */
    private void deleteKanKanTask() {
        vodTaskState = 5;
        mCloudPlayManager.deleteKankanTask(mTaskId, null);
    }

    /**
     * Both conditions are needed: the surface must exist, and mStatus must be 1, which onCreate
     * and destroyPlayer set. Otherwise the loading dialog is only dismissed.
     */
    private void startPlayerIfNecessary() {
        log.info("startPlayerIfNecessary mIsSurfaceViewCreated=" + mIsSurfaceViewCreated + ",mStatus=" + mStatus);
        if (mIsSurfaceViewCreated && mStatus == 1) {
            startPlayer();
        } else {
            log.debug("startPlayerIfNecessary failed mIsSurfaceViewCreated = " + mIsSurfaceViewCreated);
            StorageUtil.dismissDialog(mDialog);
        }
    }

    /**
     * The manager is fetched before initSurfaceHolder and tryToLaunchPlayer, because both surface
     * callbacks and task creation use it; mStatus 1 lets the first ready message pass
     * startPlayerIfNecessary.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("KanKanPlayActivity", "KanKanPlayActivity on create");
        mVodSpeedTestEngine = new VodSpeedTestEngine();
        mCloudPlayManager = CloudPlayManager.getInstance();
        mScreenWidth = StorageUtil.getScreenWidth(this);
        mScreenHeight = StorageUtil.getScreenHeight(this);
        playerType = 0;
        mStatus = 1;
        isSwitchBackGround = false;
        initSurfaceHolder();
        tryToLaunchPlayer();
    }

    /**
     * Registers the surface callbacks; the callback's own isDestroyed flag tells a recreated
     * surface apart from the first one.
     */
    public void initSurfaceHolder() {
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            private boolean isDestroyed = false;
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The player draws to this surface, so it is released with it; onStop has already
                // saved mBeginTime, which continuePlay seeks back to after a recreate.
                mIsSurfaceViewCreated = false;
                log.info("surfaceDestroyed holder=" + holder);
                Log.d("surface", "surfaceDestroyed holder=" + holder);
                mSurfaceHolder = null;
                isDestroyed = true;
                destroyPlayer();

            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mIsSurfaceViewCreated = true;
                mSurfaceHolder = holder;
                log.info("surfaceCreated holder = " + holder + ",isDestroyed=" + isDestroyed);
                Log.d("surface", "surfaceCreated holder = " + holder + ",isDestroyed=" + isDestroyed);
                // A recreated surface in mode type 2 shows a resume dialog unless a resolution
                // switch is in progress, and restarts the player only if the task is already ready
                // (6).
                if (isDestroyed && 2 == mCurPlayMode.getType()) {
                    if (mDialog != null && !mDialog.isShowing() && !mIsSwithch) {
                        StorageUtil.showDialog(mDialog, "正在为您继续播放");
                    }
                    if (vodTaskState == 6) {
                        startPlayer();
                    }
                    isDestroyed = false;
                } else if (-1 == mCurPlayMode.getType()) {
                    KankanPlayMode mode = (KankanPlayMode) mCurPlayMode;
                    mUrl = mode.getUrlPrefix() + mode.getUrlSuffix();
                    if (mDialog != null)
                        StorageUtil.dismissDialog(mDialog);
                    startPlayer();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

        });

        mSurfaceHolder.setFormat(PixelFormat.RGBA_8888);
    }

    /**
     * Releases the wake lock and stores the current second as mBeginTime, so playback on a
     * recreated surface resumes there.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mPlayerAssistant.releaseWakeLock();
        isSwitchBackGround = true;
        mBeginTime = mPlayingTime;
    }

    @Override
    public void onResume() {
        log.info("onResume begin isSwitchBackGround :" + isSwitchBackGround + " , mbStartSystemPlayer : "
                + " , mIsViewRemoved : " + mIsViewRemoved + " , mIsServiceBinded : ");
        super.onResume();
        mPlayerAssistant.keepScreenOn(this);
    }

    /**
     * After the dialog and audio focus are released, the averaged download speed is reported once
     * more for the current stream.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != mDialog) {
            StorageUtil.dismissDialog(mDialog);
        }
        mPlayerAssistant.abandonAudioFocus(this);
        log.info("End onDestroy ");
        reportSpeed();
    }

    /**
     * Any existing player is released first, so only one exists at a time. prepareAsync returns at
     * once and the result arrives in onPrepared; the task is started only after setup succeeds,
     * because an exception returns before the startTask call.
     */
    private void startPlayer() {
        log.info("startPlayer mUrl=" + mUrl + ",mSurfaceHolder=" + mSurfaceHolder);

        destroyPlayer();

        mPlayer = new MediaPlayer(this);

        mPlayer.setOnPlaybackBufferingUpdateListener(new MediaPlayer.OnPlaybackBufferingUpdateListener() {

            @Override
            public void onPlaybackBufferingUpdate(MediaPlayer arg0, int arg1) {
                Log.d("buffer", "onPlaybackBufferingUpdate arg1 = " + arg1);
                // The buffering percentage is shown in the speed label through the
                // player_loading_des format string.
                mPlaySpeed.setText(String.format(getString(R.string.player_loading_des), arg1 + "%"));
            }

        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                log.info("onBufferingUpdate percent=" + percent);
                Log.d("buffer", "setOnBufferingUpdateListener:" + percent);
            }

        });
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                log.debug("onInfo what=" + what + ",extra=" + extra);

                switch (what) {

                // Buffering start: mode 2 shows the loading state; every start is counted and its
                // time stored for the matching buffering end.
                case 701:// buffering start
                    if (2 == mPlayMode) {
                        mIsLoading = true;
                        showLoadingState(true, 0);
                    }

                    bufferTimes++;
                    bufferStartTime = System.currentTimeMillis();

                    if (!has_first_bufferd) {
                        extra = 0;
                    }

                    if (2 == mPlayMode) {
                        // The host lookup runs on its own thread so this info callback is not held
                        // up by the manager call.
                        if (!has_got_final_server_host && !is_getting_final_server_host) {
                            is_getting_final_server_host = true;
                            new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        final_server_host = mCloudPlayManager.getVodFinalServerHost(mTaskId);
                                        log.info("getVodFinalServerHost final_server_host = " + final_server_host);
                                        has_got_final_server_host = true;
                                        is_getting_final_server_host = false;
                                    } catch (Exception e) {

                                    }
                                }
                            }).start();
                        }

                        // Example: the first buffer with no switch has extra 0 and gets -3, a
                        // later extra 1 gets -5, extra 2 gets -2, any buffer during a switch gets
                        // -4, and other values get 1.
                        int reportType = getBufferReportType(extra);
                        mStatisticalReport.reportBuffer(mCurPlayMode.getSelectedStream(), mCurPlayMode.getGcid(), mPlayingTime,
                                reportType);
                        final String fileLevel = mCurPlayMode.levelMap.get(mCurPlayMode.getSelectedStream());
                        final String fileId = mCurPlayMode.getGcid();

                        // This runnable reads mPlayingTime and final_server_host when it runs, 500
                        // ms later, so a host found in that time is included in the report.
                        mCallBackHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mStatisticalReport.reportBufferDetail(fileId, mPlayingTime, reportType,
                                        fileLevel, final_server_host);
                            }
                        }, 500);

                        // A -2 buffer starts a speed test on mUrl; a -3 buffer records its start
                        // time for the first-buffer report.
                        if (reportType == -2) {
                            mVodSpeedTestEngine.startSpeedTest(mUrl);
                        } else if (reportType == -3) {
                            first_buffer_start_time = bufferStartTime;
                        }
                    }

                    // The first buffering after a resolution switch closes the switching dialog
                    // and ends switch mode, so later buffers are no longer classed -4.
                    if (mIsSwithch) {
                        mPlayerAssistant.dismissDialog(mLoadingDialog);
                        mIsSwithch = false;
                    }

                    break;

                // Buffering end. Example: a start at 10,000 ms and an end at 12,500 ms add 2500 to
                // bufferDuration, and also to bufferDurationAfterDrag when extra is 1.
                case 702:// buffering end
                    has_draged = false;
                    Log.d("buufer finish", "onInfo  end buffering : bufferTimes =" + bufferTimes);
                    log.debug("onInfo  end buffering : bufferTimes =" + bufferTimes);

                    if (2 == mPlayMode) {
                        mIsLoading = false;
                        showLoadingState(false, 100);
                    }
                    if (2 == mPlayMode) {

                        bufferEndTime = System.currentTimeMillis();

                        long time = bufferEndTime - bufferStartTime;

                        // The first end sets the flag and forces extra 0, so it pairs with the -3
                        // start recorded earlier.
                        if (!has_first_bufferd) {
                            has_first_bufferd = true;
                            extra = 0;
                        }

                        // 新任务缓冲计算，结束时间要重现计算
                        if (getBufferReportType(extra) == -3) {
                            // Example: with player_start_time 1000, first buffer start 1300 and
                            // now 2800, firstBufferTime is 1500 and first_delay is 300.
                            long firstBufferTime = System.currentTimeMillis() - first_buffer_start_time;
                            long first_delay = first_buffer_start_time - player_start_time;
                            final String fileLevel = mCurPlayMode.levelMap.get(mCurPlayMode.getSelectedStream());
                            String fileId = mCurPlayMode.getGcid();

                            mStatisticalReport.reportFirstBuffer(mCurPlayMode.getSelectedStream(), mCurPlayMode.getGcid(),
                                    firstBufferTime, first_delay);
                            mStatisticalReport.reportFirstBufferDetail(fileId, firstBufferTime,
                                    fileLevel);
                        }
                        // 卡顿界面必须是大于0
                        if (time > 0) {
                            bufferDuration += time;
                            if (extra == 1) {
                                bufferDurationAfterDrag += time;
                            }
                        }
                    }
                    break;

                // First buffer done: status becomes 4 unless the user paused (5); the timer reads
                // the position only at 4.
                case 1002:// first buffer finished
                    has_draged = false;
                    Log.d("start play", "first buffer");
                    if (mStatus != 5) {
                        mStatus = 4;
                    }
                    has_opend = true;
                    if (mIsSwithch) {
                        mPlayerAssistant.dismissDialog(mLoadingDialog);
                        mIsSwithch = false;
                    }

                    if (2 == mPlayMode) {
                        mIsLoading = false;
                        showLoadingState(false, 0);
                    }

                    // The start of play is reported to the manager once for each player start;
                    // switchVideoResolution sets the flag again for the new stream.
                    if (should_ui_notify_start_play && 2 == mPlayMode) {
                        new Thread(new Runnable() {
                            public void run() {
                                mCloudPlayManager.uiNotifyStartPlay(mTaskId);
                                log.info("uiNotifyStartPlay mTaskId = " + mTaskId);
                            }
                        }).start();
                        should_ui_notify_start_play = false;
                    }
                    break;

                default:
                    break;

                }

                // Returning false for every info code.
                return false;
            }
        });
        // Unless the activity is already finishing, any error sets status -1, shows a toast chosen
        // by the error code, and exits.
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                Log.d("media", "onError:<" + what + ", " + extra + ">");
                if (!isFinishing()) {
                    mStatus = -1;

                    log.debug("onError:<" + what + ", " + extra + ">");

                    switch (what) {
                    case -22:
                        StorageUtil.showToast(KanKanPlayActivity.this, "视频源错误，无法进行播放", Toast.LENGTH_SHORT);
                        exit(true);
                        break;
                    case 100:
                        StorageUtil.showToast(KanKanPlayActivity.this, "播放服务终止(" + extra + ")", Toast.LENGTH_SHORT);
                        exit(true);
                        break;
                    default:
                        StorageUtil.showToast(KanKanPlayActivity.this, "未知错误(" + what + ")", Toast.LENGTH_SHORT);
                        exit(true);
                        break;
                    }
                }
                return true;
            }
        });
        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mp) {
                has_draged = false;
                log.debug("onSeekComplete mStatus=" + mStatus);

            }
        });
        // Playback finished: status 519, layout message 40, a toast, then a full exit that deletes
        // the task.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                log.info("onCompletion mStatus=" + mStatus);

                mStatus = 519;
                mLayoutOperationHandler.sendEmptyMessage(40);
                StorageUtil.showToast(KanKanPlayActivity.this, "播放完成", Toast.LENGTH_LONG);
                exit(true);
            }
        });
        // Status 3 on prepare; the first-load end time is recorded only once through hasloaded.
        // The holder is fixed to the video size when it is known, and continuePlay then restores
        // the position and starts playback.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mStatus = 3;
                Log.d("mplayer", "onPrepared");
                if (false == hasloaded) {
                    endloadingtime = System.currentTimeMillis();
                    log.debug("endloadingtime = " + endloadingtime);
                    hasloaded = true;
                }
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();

                log.info("onPrepared mVideoWidth=" + mVideoWidth + ",mVideoHeight=" + mVideoHeight);

                StorageUtil.dismissDialog(mDialog);

                // 如果能取到视频大小，设置holder的固定大小
                if (0 != mVideoWidth && 0 != mVideoHeight) {
                    mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);

                }
                // onPrepared 代表播放准备完成的时间

                AppState.preparedTime = System.currentTimeMillis();
                continuePlay();
                mDialogTip.setEnabled(true);
            }
        });

        // Later size changes refresh the stored size and ask for a new layout; zero sizes are
        // ignored.
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                log.info("onVideoSizeChanged width=" + width + ",height=" + height);
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();

                Log.d("Video", "origin size:" + mVideoWidth + "x" + mVideoHeight);
                if (0 != mVideoWidth && 0 != mVideoHeight) {
                    mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
                    mSurfaceView.requestLayout();
                }
            }
        });

        // Status 11 is set just before prepareAsync, while the player is preparing.
        try {
            mLayoutOperationHandler.sendEmptyMessage(40);
            mLayoutOperationHandler.sendEmptyMessage(42);
            mPlayer.setDataSource(this, Uri.parse(mUrl));
            mPlayer.setDisplay(mSurfaceHolder);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mStatus = 11;
            mPlayer.prepareAsync();

            log.debug("prepareAsync");
            if (!has_opend) {
                startloadingtime = System.currentTimeMillis();
                log.debug("startloadingtime = " + startloadingtime);
            }


        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The task is started for every play mode except -1 once prepare has been requested.
        if (-1 != mPlayMode) {
        	mCloudPlayManager.startTask(mTaskId, mCallBackHandler);
        }
    }

    /**
     * Duration is converted from ms to seconds, e.g. 5,400,000 to 5400, and sets the seek bar
     * range. A shouldBeginTime from onGotLastPlayPos overrides mBeginTime once. After a switch the
     * player seeks to mBeginTime; otherwise a saved second of 10 or less, or one past the end,
     * starts at 0 (8 gives 0, while 600 of 5400 seeks to 600,000 ms).
     */
    @Override
    protected void continuePlay() {
        log.info("continueAfterShowTip mBeginTime = " + mBeginTime + "shouldBeginTime = " + shouldBeginTime);

        mMovieDuration = mPlayer.getDuration() / 1000;
        mCurPlayMode.setPageSize((int) mMovieDuration);
        Log.d("movdeduaration", mMovieDuration + "");
        setVideoBeginTime();
        mSeekBar.setMax((int) mMovieDuration);
        mDurationTime.setText(StorageUtil.formatTime((int) mMovieDuration));

        mLayoutOperationHandler.sendEmptyMessage(43);
        disappearInSeconds(3000);

        startTimer();

        if (shouldBeginTime > 0) {
            mBeginTime = shouldBeginTime;
            shouldBeginTime = 0;
        }

        log.info("continueAfterShowTip mIsSwithch=" + mIsSwithch + ",mBeginTime=" + mBeginTime);

        if (mIsSwithch) {
            if (mRatioMenu.getSelectedRatio() == 3) {
                mIsSwitchSize = false;
                changeScreenSize(mRatioMenu.getSelectedRatio(), false);
            }

            mSeekBar.setProgress(mBeginTime);
            mPlayedTime.setText(StorageUtil.formatTime(mBeginTime));
            mPlayingTime = mBeginTime;
            seekToBySecond(mBeginTime);
        } else {
            changeScreenSize(mRatioMenu.getSelectedRatio(), false);
            if (mBeginTime <= 10 || mBeginTime >= mMovieDuration) {
                mSeekBar.setProgress(0);
                mPlayingTime = 0;
            } else {
                mLayoutOperationHandler.sendEmptyMessage(40);
                mLayoutOperationHandler.sendEmptyMessage(42);
                mSeekBar.setProgress(mBeginTime);
                mPlayedTime.setText(StorageUtil.formatTime(mBeginTime));
                mPlayingTime = mBeginTime;
                seekToBySecond(mBeginTime);
            }
        }
        // Start is delayed 300 ms; the captured player is compared first, so a start queued for a
        // player that was since replaced or released does nothing.
        final MediaPlayer preparedPlayer = mPlayer;
        mCallBackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != preparedPlayer && preparedPlayer == mPlayer) {
                    mPlayer.start();
                }
            }
        }, 300);
        isNeedAutoLoadCaption();
    }

    /**
     * 需要根据当前的清晰度重新读取默认字幕情况
     */
    public void isNeedAutoLoadCaption() {
        // 判断当前的字幕是否为有默认据碟字幕
        boolean isDefaultCaption = true;
        // Streams 1 to 3 take their own default-caption flag; any other stream keeps true, which
        // skips auto-loading.
        int currentResolution = mCurPlayMode.getSelectedStream();
        switch (currentResolution) {
            case 1:
                isDefaultCaption = mCurPlayMode.normalDefaultCaption;
                break;
            case 2:
                isDefaultCaption = mCurPlayMode.highDefaultCaption;
                break;
            case 3:
                isDefaultCaption = mCurPlayMode.superDefaultCaption;
                break;
            default:
                break;
        }

        // 解决后台播放进入前台重复加载字幕问题
        mCaptionTextView.hideCaption();
        // 字幕设置的预览为默认的&&预设置不是使用默认字幕 就使用预加载的字幕
        if (mAutoLoadCaption && !isDefaultCaption) {
            // A caption is auto-loaded only when auto-loading is on and the stream has no default
            // caption; the current caption is hidden first so it is not shown twice.
            mVideoCaptionManager.autoLoadCaption(mCurPlayMode.getGcid(), false);
        }

    }

    // 如果没有定时器，开始VideoPlayer的定时器
    private void startTimer() {
        // The timer runs the task at once and then about every 1000 ms, with a fixed delay between
        // runs.
        if (null == mTimer) {
            mTimer = new Timer();
            mTimer.schedule(new ProgressTimerTask(), 0, 1000L);
        }
    }

    /**
     * Runs on the Timer thread. It skips ticks while a drag is pending, counts a played second for
     * each tick in which the player is playing, and reads the position only at status 4 (e.g.
     * 125,700 ms gives 125), posting 101 once the duration is known.
     */
    private class ProgressTimerTask extends TimerTask {
        public void run() {
			if (null != mPlayer) {
				if (has_draged) {
					Log.d("timer", "drag return");
				} else {
					if (mPlayer.isPlaying()) {
						mHasPlayedTime++;
					}
					if (mStatus == 4) {
						int currentPosition = mPlayer.getCurrentPosition();
						mPlayingTime = currentPosition / 1000;
						if (0 != mMovieDuration) {
							mCallBackHandler.sendEmptyMessage(101);
						}
					}
				}
			}
		}
	}

    @Override
    public void changeScreenSize(int size, boolean keepCurrentStatus) {
        // The early return applies only once a size has already been applied; the first call
        // always computes a size.
        if (mRatioMenu.getSelectedRatio() == size && mIsSwitchSize)
            return;

        mIsSwitchSize = true;
        int screenViewWidth = mVideoWidth;
        int screenViewHeight = mVideoHeight;
        Log.d("xxx", "change size,org:" + screenViewWidth + "x" + screenViewHeight);
        if (0 == screenViewWidth || 0 == screenViewHeight)
            return;
        Log.d("changesize", "changeScreenSize mScreenType=" + size);
        log.info("changeScreenSize mScreenType=" + size);

        mRatioMenu.setSelectedRatio(size);
        // Ratio 2 fills the screen; ratio 3 keeps the video's own size and shrinks it to fit if it
        // is larger than the screen; 0 is 4:3 and any other ratio is 16:9, both width-first.
        if (2 == size) {
            screenViewWidth = mScreenWidth;
            screenViewHeight = mScreenHeight;
        } else if (3 == size) {
            if (screenViewWidth > mScreenWidth || mVideoHeight > mScreenHeight) {
                // Both axes are divided by the larger overflow. Example: video 1920x1200 on a
                // 1280x720 screen gives 1.5 and 1.667, so the view becomes 1152x720.
                float real_ratio = (float) screenViewWidth / mScreenWidth;
                float tmp_ratio = (float) mVideoHeight / mScreenHeight;
                float adjust_ratio = real_ratio > tmp_ratio ? real_ratio : tmp_ratio;
                screenViewWidth = (int) (screenViewWidth / adjust_ratio + 0.5);
                screenViewHeight = (int) (mVideoHeight / adjust_ratio + 0.5);
            }
        } else if (0 == size) {
            screenViewWidth = mScreenWidth;
            // Example: on a 1920x1080 screen a 4:3 height of 1440 is too tall, so the width
            // becomes 1920*1080/1440 = 1440 and the height 1080.
            screenViewHeight = (int) (screenViewWidth * 3f / 4f + 0.5);
            if (screenViewHeight > mScreenHeight) {
                screenViewWidth = (int) ((screenViewWidth * (float) mScreenHeight / screenViewHeight) + 0.5);
                screenViewHeight = mScreenHeight;
            }
        } else {
            Log.d("size", "16:9");
            screenViewWidth = mScreenWidth;
            // Example: on a 1280x800 screen the 16:9 height is 720, which fits, so the view is
            // 1280x720.
            screenViewHeight = (int) (screenViewWidth * 9f / 16f + 0.5);
            if (screenViewHeight > mScreenHeight) {
                Log.d("size", "adjust");
                screenViewWidth = (int) ((screenViewWidth * (float) mScreenHeight / screenViewHeight) + 0.5);
                screenViewHeight = mScreenHeight;
            }
            Log.d("size", "width:" + screenViewWidth + ",height:" + screenViewHeight + ",screenWidth:" + mScreenWidth
                    + ",screenHeight:" + mScreenHeight);
        }

        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
        params.width = screenViewWidth;
        params.height = screenViewHeight;

        Log.d("screen", "screen size:" + screenViewWidth + "x" + screenViewHeight);
        mSurfaceView.setLayoutParams(params);
    }

    /**
     * Restarting sets status 4 so the timer tracks position again; if start throws, the error is
     * printed and the status is left unchanged.
     */
    @Override
    public void resumePlayer() {
        log.info("resumePlayer mStatus=" + mStatus);
        if (null != mPlayer) {
            try {
                mPlayer.start();
                mStatus = 4;
            } catch (Exception e) {
                e.printStackTrace();
            }
            disappearInSeconds(3000);
        }
    }

    /**
     * The current second is saved as mBeginTime; status 5 is also kept by the first-buffer
     * handler, so a pause is not undone there.
     */
    @Override
    public void pausePlayer() {
        log.info("pausePlayer mStatus=" + mStatus);
        if (null != mPlayer) {
            mBeginTime = mPlayingTime;
            Log.d("KANKAN", "mBeginTime=" + mBeginTime);
            try {
                mPlayer.pause();
                mStatus = 5;
            } catch (Exception e) {
                e.printStackTrace();
            }
            disappearInSeconds(3000);
        }
    }

    /**
     * Stop, reset and release in this order, then null; status 1 lets a following ready message
     * start a new player.
     */
    private void destroyPlayer() {
        if (null != mPlayer) {
            mStatus = 1;
            mPlayer.stop();
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Seconds become milliseconds, e.g. 90 seeks to 90,000.
     */
    @Override
    public void seekToBySecond(int progress) {
        if (mPlayer != null) {
            Log.d("seek to", (progress * 1000) + "");
            mPlayer.seekTo(progress * 1000);
        }
    }

    /**
     * A repeat request for the same stream while a switch is in progress is ignored. The old
     * player is released and its speed reported before the selection changes; the manager then
     * switches using the level name, and its ready message starts a new player that continuePlay
     * seeks back to mBeginTime.
     */
    @Override
    protected void switchVideoResolution(PlaybackChoice playbackChoice) {
        int resolution_type = playbackChoice.index;
        if (mCurPlayMode.getSelectedStream() == resolution_type && mIsSwithch)
            return;

        mLayoutOperationHandler.sendEmptyMessage(41);

        mLoadingDialog = new LoadingDialog(this);
        StorageUtil.showDialog(mLoadingDialog, getString(R.string.player_switching_video));

        mBeginTime = mPlayingTime;
        should_ui_notify_start_play = true;
        mStatus = 1;
        destroyPlayer();
        reportSpeed();
        mCurPlayMode.setSelectedStream(resolution_type);
        mResolutionMenu.setSelectedResolution(resolution_type);
        String resolution = mCurPlayMode.levelMap.get(mCurPlayMode.getSelectedStream());
        Log.d("switch", "switch resolution:" + resolution);
        mCloudPlayManager.switchResolution(mCallBackHandler, mTaskId, resolution, mCookie);
        mIsSwithch = true;

    }

    /**
     * 返回播放缓冲类型
     * 
     * @param type
     *            0 first buffer, 1 after drag, 2 speed test
     * @return -4 while switching resolution, otherwise the report type for the given buffer type
     */
    private int getBufferReportType(int type) {
        // Starts at 1 for extra values other than 0 to 2; any active switch overrides the mapping
        // with -4.
        int reportType = 1;
        if (mIsSwithch) {
            reportType = -4;
        } else {
            switch (type) {
            case 2:
                reportType = -2;
                break;
            case 1:
                reportType = -5;
                break;
            case 0:
                reportType = -3;
                break;
            default:
                break;
            }
        }

        return reportType;
    }

    /**
     * 
     * @param lastPlayPos
     *            单位：s
     */
    @Override
    public void onGotLastPlayPos(final int lastPlayPos) {
        // While playing (status 4) the seek is posted to mCallBackHandler and runs at once;
        // otherwise the position waits in shouldBeginTime until continuePlay uses it.
        log.info("onGotLastPlayPos last_play_pos = " + lastPlayPos + " mStatus = " + mStatus);

        if (mStatus == 4) {
            mCallBackHandler.post(new Runnable() {
                @Override
                public void run() {
                    seekToBySecond(lastPlayPos);
                }
            });
        } else {
            shouldBeginTime = lastPlayPos;
        }
    }

    @Override
    protected void preEixt(int para) {
        // A task plays one file: there is no next episode, so moving on ends playback.
        exit(true);
    }

    @Override
    protected void reInit(int playFrom, MovieDetail detail, ExtraData extraData) {
        // A film cast from a phone is played by the player that the launcher picks for it.
        exit(true);
        // exit has already torn down this player and task by the time the launcher is asked to
        // play the new media.
        new PlaybackLauncher(this).playCoordinatedMedia(detail, extraData);
    }

    @Override
    protected void changeSource(PlaySourceListSources source) {
        // A task has a single source.
    }

    /**
     * Unlike exit, this leaves queued messages, saved play info and the task untouched; it only
     * releases the player, stops the timer and finishes.
     */
    @Override
    protected void pureExit() {
        destroyPlayer();
        stopTimer();
        finish();
    }

    private void reportSpeed() {
        // Reported only in mode 2 with samples. Example: samples 2048 and 4096 give 6144 / 1024 /
        // 2 = 3, reported with the selected stream and its level.
        if (total_speed != 0 && total_num != 0 && 2 == mPlayMode) {
            float speed = total_speed / 1024 / total_num;

            mStatisticalReport.reportSpeed(speed,
                    mCurPlayMode.getSelectedStream());
            String fileId = mCurPlayMode.getGcid();
            String fileLevel = mCurPlayMode.levelMap.get(mCurPlayMode.getSelectedStream());

            mStatisticalReport.reportSpeedDetail(fileId, speed,
                    fileLevel, final_server_host);
        }
    }

}
