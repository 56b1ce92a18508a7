/*
 * Holds the streams and metadata of one on-demand video, chooses the starting resolution, and
 * reads and saves the playback position. The constructor copies MovieDetail fields into the base
 * class, keys the streams by resolution, picks the default stream and decides where progress goes.
 * It then starts fetchLastPlayPos, which reports through PlayPosListener. loadUrl later saves
 * progress on a background thread: to the cloud-play manager by urlHash for cloud sources,
 * otherwise to the sync server plus the local database, or to the local database only. Screen and
 * resolution choices are kept through PrefsHelper.
 */
package com.cyvolio.cloud.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import com.cyvolio.cloud.BasePlayActivity;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VodPlayManager;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.model.QueryPosInfo;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.service.PlayRecordService;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.TaskExecutor;
import com.cyvolio.cloud.util.TimeUtil;
import com.cyvolio.cloud.util.ToastUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class VodPlayMode extends VideoSource {

    /**
     * Receives the position to resume from. For cloud and server lookups it is called on a
     * background thread, possibly after the constructor has returned; the media-source case calls
     * it during construction.
     */
    public static interface PlayPosListener {
        public void onGotLastPlayPos(int lastPlayPos);
    }

    PlayPosListener positionListener;

    /**
     * Key used for cloud-play progress; it stays "null" unless the source is a cloud type.
     */
    private String      urlHash  = "null";
    private boolean     saveToServer = false;
    private String      originalUrl;
    private ClassLogger logger   = new ClassLogger(VodPlayMode.class);

    public HistoryDao            historyDao;
    private PlayRecordService    cloudSyncService;
    private VodPlayManager       recentPlayManager;
    private PrefsHelper          settingsPrefs;
    private PrefsHelper          definitionPrefs;
    /**
     * Name of the preference store that holds the per-title screen settings written by
     * setSourceType.
     */
    private final String         definitionPrefsName = "video_definition_saved";

    /**
     * The position fetch is started at the very end, so urlHash, historyDao and cloudSyncService
     * must all be set before it.
     */
    public VodPlayMode(Context context, PlayPosListener posListener, ArrayList<StreamInfo> vodUrl, MovieDetail movieDetail) {
        super(context, 2);
        this.positionListener = posListener;
        this.recentPlayManager = VodPlayManager.getInstance();
        this.settingsPrefs = PrefsHelper.from(context);
        this.definitionPrefs = new PrefsHelper(definitionPrefsName);
        this.originalUrl = movieDetail.srcUrl == null ? "" : movieDetail.srcUrl;
        this.cacheKey = movieDetail.cid;
        this.fileUrl = movieDetail.gcid;
        // Without a usable gcid, the file key falls back to movieId and subMovieId joined by a
        // colon, e.g. 12:3.
        if (this.fileUrl == null || this.fileUrl.equals("empty")){
            this.fileUrl = movieDetail.movieId+":"+movieDetail.subMovieId;
        }
        this.fileSize = movieDetail.fileSize;
        this.title = movieDetail.type;
        this.thumbnail = MovieDetail.currentFileName;
        this.gcid = movieDetail.fileNameDisplay;
        this.errorCode = movieDetail.btIndex;
        this.message = movieDetail.btFileName;
        this.sourceId = movieDetail.movieId;
        this.sessionId = movieDetail.subMovieId;
        this.shareLink = movieDetail.extraInfo;
        this.duration = movieDetail.duration;
        this.historyDao = new HistoryDao(context);
        
        // Streams are keyed by the resolution PlayModeFactory assigned, so two streams with equal
        // resolution, such as two fp streams at 3, leave only the later one in the map.
        for (StreamInfo streamInfo : vodUrl) {
            streams.put(streamInfo.resolution, streamInfo);
        }
        for (Map.Entry<Integer, StreamInfo> entry : streams.entrySet()) {
            Integer key = entry.getKey();
            streamIds.add(key);
        }
        // streamIds is sorted ascending so that its last element is the highest resolution, which
        // loadDefaultResolution relies on.
        Collections.sort(streamIds);

        // With a non-empty title and errorCode below 0, the cover comes from gcid. Otherwise an
        // errorCode of 0 or more picks message, and a negative errorCode with an empty title picks
        // thumbnail.
        if (!ToastUtil.isEmpty(title) && errorCode < 0) {
            coverUrl = gcid;
        } else {
            if (errorCode >= 0) {
                coverUrl = message;
            } else {
                coverUrl = thumbnail;
            }
        }

        loadDefaultResolution();

        String playUrl = Uri.decode(originalUrl);

        // For cloud sources, progress is keyed by the hash of the decoded source URL and is always
        // saved; for other sources, saving depends on login.
        if (PlaybackLauncher.isCloudType(BasePlayActivity.fromType)) {
            this.urlHash = recentPlayManager.getPlayUrl(playUrl);
            this.saveToServer = true;
            this.logger.logDebug("decode_url:" + playUrl + ",url_hash:" + urlHash + ",btIndex:" + errorCode + ",src_url:"
                    + movieDetail.srcUrl + "|ori_url:" + originalUrl);
        } else {
            // 如果是游客登录，就不保存
            if (UserManager.getInstance().isLogined()) {
                this.saveToServer = true;
            } else {
                this.saveToServer = false;
            }
        }
        
        cloudSyncService = new PlayRecordService(context);
        fetchLastPlayPos();
    }

    /**
     * Uses the saved resolution setting (default 1) when a stream exists for it, otherwise the
     * highest one. With setting 2 and streams 0, 1 and 3, it picks 3. It requires at least one
     * stream.
     */
    private void loadDefaultResolution() {
        int resolution = settingsPrefs.getInt("setting_resolution", 1);
        LogUtil.logDebug("resolution", "read resolution:" + resolution);
        boolean hasDefaultResolution = null != streams.get(resolution);

        // 如果选择的清晰度不存在就选择最高清晰度
        if (hasDefaultResolution) {
            selectedStream = resolution;
        } else {
            selectedStream = streamIds.get(streamIds.size() - 1);
        }

        StreamInfo streamInfo = streams.get(selectedStream);
        // A missing or empty stream URL falls back to the movie's original source URL.
        if (streamInfo != null && streamInfo.url != null && !streamInfo.url.equals("")) {
            originUrl = streamInfo.url;
        } else {
            originUrl = originalUrl;
        }
    }

    /**
     * Saves the current position asynchronously; YunBo and introduction sources are never saved.
     * The value from getPageIndex is logged as lastPos and stored as the playing time, and
     * getPageSize is stored as the total.
     */
    @Override
    public void loadUrl(final String movie_source_url) {
        if (PlaybackLauncher.isYunBoType(BasePlayActivity.fromType) || PlaybackLauncher.isIntroductionType(BasePlayActivity.fromType)) {
            LogUtil.logDebug("cordination", "no save video info");
            return;
        }

        new Thread(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (!PlaybackLauncher.isCloudType(BasePlayActivity.fromType)) { // 不是云播
                    // The server path is also taken when no user is logged in but the cordination
                    // data carries a non-zero user id.
                    if (UserManager.getInstance().isLogined()
                            || (BasePlayActivity.cordinationExtraData != null && BasePlayActivity.cordinationExtraData.userId != 0)) {
                        // 汇报给服务器
                        logger.logDebug("上报播放进度到云同步服务器，lastPos:" + getPageIndex());
                        WebPlayRecord webPlayRecord = WebPlayRecord.createFull(movie_source_url, getPageSize(), getPageIndex(), sourceId,
                                sessionId, playUrl, thumbnail, gcid, null);
                        LogUtil.logError("playRecord..", webPlayRecord.toString());

                        // The modified time passed here is the corrected time divided by 1000.
                        PlayingHistoryList.PlayingHistory playingHistory = new PlayingHistoryList.PlayingHistory(
                                UserManager.getInstance().getUserId(), sourceId, sessionId, thumbnail, ToastUtil.formatTime(getPageIndex()),
                                ToastUtil.formatTime(getPageSize()), 0, (long) (TimeUtil.getCorrectedTime() / 1000), playUrl, shareLink);

                        PlayRecordCache.addPlayHistory(playingHistory);

                        //更新云同步的服务器的历史播放记录
                        cloudSyncService.addPlayRecord(webPlayRecord);

                        // 还要保存本地的纪录
                        playingHistory.setModified_time(playingHistory.getModified_time() / 1000);
                        LogUtil.logDebug("save", "playinghistory:" + playingHistory.toString());
                        historyDao.savePlayingHistory(playingHistory);

                    } else {
                        // 保存到本地数据库
                        TaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                logger.logDebug("上报播放进度到本地数据库，lastPos:" + getPageIndex());
                                // The local-only record uses user id 0 and the corrected time
                                // without dividing by 1000.
                                PlayingHistoryList.PlayingHistory playingHistory = new PlayingHistoryList.PlayingHistory(0, sourceId, sessionId,
                                        thumbnail, ToastUtil.formatTime(getPageIndex()), ToastUtil.formatTime(getPageSize()), 0, (long) (TimeUtil.getCorrectedTime()), playUrl,
                                        shareLink);
                                LogUtil.logDebug("save", "playinghistory:" + playingHistory.toString());
                                historyDao.savePlayingHistory(playingHistory);
                            }
                        });
                    }
                } else {  //是云播
                    logger.logDebug("上报播放进度到云播服务器，lastPos:" + getPageIndex());
                    String name = (errorCode >= 0) ? message : gcid;
                    DownloadTaskInfo downloadTaskInfo = new DownloadTaskInfo(originalUrl, name);
                    LogUtil.logDebug("save", "save play to recent");
                    // Cloud progress is reported by urlHash and errorCode, the same pair
                    // queryStatus uses to read it back.
                    recentPlayManager.reportProgress(urlHash, errorCode, getPageIndex());
                }
            }
        }).start();
    }

    /**
     * Chooses the lookup by source type. Introduction sources get none and media sources get the
     * stored duration. Cloud sources query the cloud-play manager. Others query the sync server
     * when logged in, or the local history database otherwise.
     */
    private void fetchLastPlayPos() {
        if (PlaybackLauncher.isIntroductionType(BasePlayActivity.fromType)) {
            return;
        } else if (PlaybackLauncher.isMediaType(BasePlayActivity.fromType)) {
            if (positionListener != null && duration > 0) {
                // The duration field is passed as the resume position, and only when it is
                // positive.
                positionListener.onGotLastPlayPos((int) duration);
            }
        } else {
            LogUtil.logDebug("xx", "mLastPosFetcher:" + (positionListener == null) + "savetosvr:" + saveToServer);
            if (PlaybackLauncher.isCloudType(BasePlayActivity.fromType)) {
                if (positionListener != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // This result is passed on even when it is 0 or negative, unlike the
                            // sync-server path below.
                            int lastPlayPosition = recentPlayManager.queryStatus(urlHash, errorCode); 
                            LogUtil.logDebug("last", "onGotLastPlayPos pos = " + lastPlayPosition);
                            positionListener.onGotLastPlayPos(lastPlayPosition);
                        }
                    }).start();
                }
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        // 查询服务器
                        if (UserManager.getInstance().isLogined()) {
                            QueryPosInfo request = new QueryPosInfo("web");
                            request.movieId = sourceId;
                            request.subMovieId = sessionId;
                            int lastPlayPosition = cloudSyncService.queryPlayPosition(request);
                            logger.logDebug("查云同步服务器，上次播放位置:" + lastPlayPosition);
                            // A position of 0 or less from the server is dropped, and the listener
                            // is not called.
                            if (positionListener != null && lastPlayPosition > 0) {
                                positionListener.onGotLastPlayPos(lastPlayPosition);
                            }
                        } else {
                            PlayingHistoryList.PlayingHistory playingHistory = historyDao.queryHistory(UserManager.getInstance().getUserId(), sourceId, sessionId);
                            if (playingHistory != null && positionListener != null) {
                                // The stored playing-time string is parsed back into a position
                                // with ToastUtil.parseTime.
                                int lastPlayPosition = ToastUtil.parseTime(playingHistory.playingTime);
                                logger.logDebug("查本地数据库，上次播放位置:" + lastPlayPosition);
                                positionListener.onGotLastPlayPos(lastPlayPosition);
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Returns the screen setting saved for this title, or the global setting_screen value (default
     * 0) when none is saved.
     */
    @Override
    public int getSourceType() {
        // The key is the cover URL plus _ratio, prefixed by the user id when one is set: user 42
        // and cover abc give 42_abc_ratio.
        String screenKey = coverUrl + "_ratio";
        long userId = UserManager.getInstance().getUserId();
        if (userId != 0) {
            screenKey = userId + "_" + screenKey;
        }

        if (definitionPrefs.contains(screenKey)) {
            return definitionPrefs.getInt(screenKey, 0);
        } else {
            return settingsPrefs.getInt("setting_screen", 0);
        }
    }

    @Override
    public void setSourceType(int newType) {
        String screenKey = coverUrl + "_ratio";
        long userId = UserManager.getInstance().getUserId();
        if (userId != 0) {
            screenKey = userId + "_" + screenKey;
        }

        // Writing under the same key that getSourceType reads makes the choice stick per title and
        // per user.
        definitionPrefs.putInt(screenKey, newType);
    }

    @Override
    public void setState(int state) {
        // Saves the chosen resolution as the global default that loadDefaultResolution reads for
        // the next video.
        settingsPrefs.putInt("setting_resolution", state);
    }
}
