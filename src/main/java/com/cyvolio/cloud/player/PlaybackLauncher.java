/*
 * Starts video playback from one Activity in one of two ways: by opening a player screen with a
 * list of MovieDetail items, or by requesting play URLs from VodPlayManager and passing the result
 * to CloudPlayLauncher. playSingleMovie, playMovieList and playDetail build the list and end in
 * launchPlayer, which sends cloud source types to SystemPlayActivity and all others to
 * MergePlayActivity. playStream and the transcoding replies run through the inner handler, and the
 * resolving and retrying flags decide how it treats a failure. handlePlayResult and
 * playBestQuality clear both flags when they finish. The static fields are shared by all
 * instances: pendingSource is consumed by the next non-cloud launch, and defaultFromType is the
 * from value for repeat requests.
 */
package com.cyvolio.cloud.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvolio.cloud.BasePlayActivity;
import com.cyvolio.cloud.MergePlayActivity;
import com.cyvolio.cloud.SystemPlayActivity;
import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.action.login.LoginActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VodPlayManager;
import com.cyvolio.cloud.manager.data.VodPlayInfo;
import com.cyvolio.cloud.model.CloudPlayInfo;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.tvcloud.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 播放逻辑管理类
 */
@SuppressLint("HandlerLeak")
public class PlaybackLauncher {
    private ClassLogger logger = new ClassLogger(PlaybackLauncher.class);
    public static int lastPlayType = -100;
    public static String cachedSource = null;
    // 请求播放地址时使用的from参数
    public static int defaultFromType = StatisticsReporter.ModuleId.CloudSpace.getValue();
    // 待使用的影片来源
    public static String pendingSource = null;

    /**
     * Shared VodPlayManager singleton fetched in the constructor; every play-URL request in this
     * class goes through it, with handler as the reply target.
     */
    private VodPlayManager playManager;
    /** 等待结果返回 */
    public boolean waitingForResult = false;
    /** 是否为请求失败后重试 */
    public boolean retrying = false;
    /** 正在解析 */
    public boolean resolving = false;
    private Activity activity;
    private ProgressBarDialog progressDialog;
    /** 播放成功后保存选集记录的键 */
    String pendingEpisodeKey = null;
    /**
     * Episode number paired with pendingEpisodeKey. Only playBestQuality writes it to
     * episodeSettings, after a transcoded stream is launched; handlePlayResult does not save it.
     */
    int pendingEpisodeNumber = 0;
    /** 剧集的保存选集的记录 */
    private PrefsHelper episodeSettings;
    private final String baseUrl = "http://pubnet.example";
    private static final String[] videoExtensions = new String[] { "rmvb", "rm", "wmv", "mp4", "avi", "mkv", "ts", "asf", "mpg", "mov", "3gp", "mpeg", "m4v", "vob", "flv", "xv", "f4v", "tp" };

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates the launcher, and its messages run on that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            LogUtil.logDebug("handleMessage", "handleMessage"+msg.what);
            switch (msg.what) {
                case 1011:
                    // 播放地址请求结果
                    int result = msg.arg1;
                    // arg1 holds the request result, and handlePlayResult treats only 0 as
                    // success. obj holds the VodPlayInfo whose fileName, gcid, cid and fileSize
                    // are reused for any repeat request.
                    VodPlayInfo playInfo = (VodPlayInfo)msg.obj;

                    // While resolving is set, each non-zero result sets retrying and requests
                    // again with gcid and cid lower-cased; only a 0 result is handled and clears
                    // waitingForResult. Example: results -10, 5, then 0 cause two repeat requests
                    // and one launch.
                    if (resolving) {
                        if (result == -10 || result != 0) {
                            retrying = true;
                            playStream(playInfo.fileName, playInfo.gcid.toLowerCase(), playInfo.cid.toLowerCase(), playInfo.fileSize, defaultFromType);
                        } else {
                            handlePlayResult(result, playInfo);
                            ToastUtil.dismissDialog(progressDialog);
                            waitingForResult = false;
                        }
                    } else {
                        // Outside resolving, a -10 result opens the login screen when no user is
                        // logged in, but handling does not stop there: the same result still goes
                        // on to the check below.
                        if (result == -10) {
                            if (!UserManager.getInstance().isLogined()) {
                                // 云点播需要登录
                                Intent intent = new Intent(activity, LoginActivity.class);
                                intent.putExtra("login_tips", "云点播需要登录才能使用");
                                activity.startActivity(intent);
                                activity.overridePendingTransition(R.anim.translate_between_interface_top_in, R.anim.translate_between_interface_top_out);
                            }
                        }
                        
                        // A result is handled when it is 0 or when this is a first attempt, so
                        // only a failure while retrying is requested again. Example: retrying
                        // false with result 3 goes to handlePlayResult and then handleError, while
                        // retrying true with result 3 requests again.
                        if ((result == 0) || !retrying) {
                            handlePlayResult(result, playInfo);
                            ToastUtil.dismissDialog(progressDialog);
                        } else {
                            // 重试中且请求失败时再次请求
                            playStream(playInfo.fileName, playInfo.gcid.toLowerCase(), playInfo.cid.toLowerCase(), playInfo.fileSize, defaultFromType);
                        }
                    }

                    break;
                case 1014:
                    // 单个转码视频的结果
                    if (msg.arg1 == 0) {
                        // On success obj is a DownloadTaskInfo. Its ids, size, name and srcUrl are
                        // copied into a new VodPlayInfo with linkType 0 and requested with
                        // defaultFromType, as playStream does, but the dialog is not shown again.
                        DownloadTaskInfo taskInfo = (DownloadTaskInfo) msg.obj;
                        VodPlayInfo vodInfo = new VodPlayInfo();
                        vodInfo.cid = taskInfo.cid;
                        vodInfo.gcid = taskInfo.gcid;
                        vodInfo.fileSize = taskInfo.fileSize;
                        vodInfo.fileName = taskInfo.fileName;
                        vodInfo.originUrl = taskInfo.srcUrl;
                        vodInfo.linkType = 0;
                        playManager.requestPlayUrl(handler, vodInfo,defaultFromType);
                    } else {
                        ToastUtil.dismissDialog(progressDialog);
                        ToastUtil.showToast(activity, "该视频云转码中，可尝试其他视频", Toast.LENGTH_SHORT);
                    }
                    break;
                case 19900234:
                    // 多个转码视频的结果
                    if (msg.arg1 == 0) {
                        // The gcid and original URL arrive in the message Bundle under gcid and
                        // orin_url, and obj holds the list of transcoded streams.
                        Bundle bundle = msg.getData();
                        final String gcid = bundle.getString("gcid");
                        final String orinUrl = bundle.getString("orin_url");
                        final List<CloudPlayInfo.StreamInfo> list = (List<CloudPlayInfo.StreamInfo>)msg.obj;
                        if (list.size() > 0) {
                            // The choice runs 200 ms later on this same handler rather than
                            // inline; the captured locals are final so the Runnable can use them,
                            // and an empty list is never passed on.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playBestQuality(list, gcid, orinUrl);
                                }
                            }, 200);
                        } else {
                            ToastUtil.showToast(activity, "抱歉,获取转码视频失败，错误码:" + msg.arg1, Toast.LENGTH_SHORT);
                            ToastUtil.dismissDialog(progressDialog);
                        }
                    } else {
                        ToastUtil.showToast(activity, "抱歉,获取转码视频失败，错误码:" + msg.arg1, Toast.LENGTH_SHORT);
                        ToastUtil.dismissDialog(progressDialog);
                    }
                    break;
            }
        }
    };

    /**
     * Binds the launcher to one Activity, which is used for toasts, the progress dialog and every
     * startActivity call, and opens the episodes_setnumber preferences that hold saved episode
     * numbers.
     */
    public PlaybackLauncher(Activity activity) {
        this.activity = activity;
        this.playManager = VodPlayManager.getInstance();
        progressDialog = new ProgressBarDialog(this.activity);
        episodeSettings = new PrefsHelper("episodes_setnumber");
    }

    /**
     * Shows the not-available toast through the application instance and returns false when there
     * is no network. playMovieList, playDetail, playIntroduction and playCoordinatedMedia stop
     * early on false; playSingleMovie and playStream do not call it.
     */
    private boolean checkNetwork() {
        if (!ToastUtil.isNetworkAvailable(XlShareApplication.instance)) {
            ToastUtil.showToast(XlShareApplication.instance, XlShareApplication.instance.getString(R.string.player_network_not_available), Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

    /**
     * Shows the progress dialog and requests play URLs with sign as the from value. resolving and
     * retrying are left as they are, so their current values decide how the handler treats the
     * reply.
     */
    public void playStream(String fileName, String gcid, String cid, long fileSize, int sign) {
        VodPlayInfo playInfo = new VodPlayInfo();
        playInfo.fileName = fileName;
        playInfo.gcid = gcid;
        playInfo.cid = cid;
        playInfo.fileSize = fileSize;
        ToastUtil.showDialog(progressDialog, "正在为您获取影片");
        playManager.requestPlayUrl(handler, playInfo, sign);
    }

    /** 记下选集，播放成功后以key保存 */
    public void saveLastEpisode(String key, int episodeNumber) {
        pendingEpisodeKey = key;
        pendingEpisodeNumber = episodeNumber;
    }

    /**
     * 选择转码视频的播放流：
     * 1、没有原始地址时优先选用与gcid匹配的流
     * 2、否则依次选用480、720、1080的流
     **/
    private void playBestQuality(List<CloudPlayInfo.StreamInfo> streamsInfo, String maxIndex, String orinUrl) {
        String maxHistoryPath = null;
        // An empty original URL counts as absent, which is what lets the gcid match below run.
        if (null != orinUrl && !orinUrl.equals("")) {
            maxHistoryPath = orinUrl;
        }
        String url480P = null;
        String url720P = null;
        String url1080P = null;
        String maxHistoryUrl = null;
        String historyUrl = null;
        long order = 0L;
        String maxName = null;
        CloudPlayInfo.StreamInfo stream480P = null;
        CloudPlayInfo.StreamInfo stream720P = null;
        CloudPlayInfo.StreamInfo stream1080P = null;
        for (CloudPlayInfo.StreamInfo stream : streamsInfo) {
            // The whole gcid is compared upper- or lower-cased with the path, so a mixed-case path
            // such as aB matches neither AB nor ab.
            if (maxHistoryPath == null && (maxIndex.toUpperCase().equals(stream.path) || maxIndex.toLowerCase().equals(stream.path))) {
                maxHistoryPath = stream.mimeType;
                maxHistoryUrl = stream.url;
                historyUrl = stream.path;
                order = stream.order;
                maxName = stream.name;
            }
            // 每种画质只取第一个流
            if (stream.quality == CloudPlayInfo.Quality.P1080) {
                if (stream1080P == null) {
                    stream1080P = stream;
                    url1080P = stream.mimeType;
                }
            } else if (stream.quality == CloudPlayInfo.Quality.P720) {
                if (stream720P == null) {
                    stream720P = stream;
                    url720P = stream.mimeType;
                }
            } else if (stream.quality == CloudPlayInfo.Quality.P480) {
                if (stream480P == null) {
                    stream480P = stream;
                    url480P = stream.mimeType;
                }
            }

        }
        // Example of the fallback: a list with only 1080P and 720P streams takes the first 720P
        // stream's url, path, order and name.
        if (historyUrl == null) {
            if (stream480P != null) {
                maxHistoryUrl = stream480P.url;
                historyUrl = stream480P.path;
                order = stream480P.order;
                maxName = stream480P.name;
            } else if (stream720P != null) {
                maxHistoryUrl = stream720P.url;
                historyUrl = stream720P.path;
                order = stream720P.order;
                maxName = stream720P.name;
            } else {
                maxHistoryUrl = stream1080P.url;
                historyUrl = stream1080P.path;
                order = stream1080P.order;
                maxName = stream1080P.name;
            }
        }

        // A launch needs at least one quality whose mimeType is non-null and non-empty; otherwise
        // the toast reports code -5000 and nothing starts.
        boolean hasUrl480P = (url480P != null && !url480P.equals(""));
        boolean hasUrl720P = (url720P != null && !url720P.equals(""));
        boolean hasUrl1080P = (url1080P != null && !url1080P.equals(""));
        if (null == maxHistoryPath) {
          maxHistoryPath = "";
        }
        if (hasUrl480P || hasUrl720P || hasUrl1080P) {
            // All three subtitle flags are passed as true and the three fp flags as false on this
            // path.
            CloudPlayLauncher.getInstance().launch(activity, url480P, url720P, url1080P, true, true, true, false, false, false, maxName, maxHistoryUrl, historyUrl, order, maxHistoryPath);
            // The pending episode is written only after a launch call, and the key is then
            // cleared, so each saveLastEpisode record is stored at most once.
            if (pendingEpisodeKey != null) {
                episodeSettings.putInt(pendingEpisodeKey, pendingEpisodeNumber);
                pendingEpisodeKey = null;
            }
        } else {
            ToastUtil.showToast(activity, MessageFormat.format("未知网络错误，请稍后重试（错误码：{0}）", -5000), Toast.LENGTH_SHORT);
        }

        // Flags and dialog are reset whether or not a launch happened, which ends any retry cycle
        // begun in the handler.
        retrying = false;
        resolving = false;
        ToastUtil.dismissDialog(progressDialog);
    }

    /**
     * For result 0, passes the non-empty sd, hd and full-hd URLs, with empty ones as null, to
     * CloudPlayLauncher along with the fp flags and the file's identity. A success with no URL
     * shows the -5000 toast, and any other result goes to handleError; both flags are cleared at
     * the end in every case.
     */
    private void handlePlayResult(int result, VodPlayInfo playInfo) {
        if (result == 0) {
            boolean q_1080p = playInfo.fullHdHasSubtitle;
            boolean q_720p = playInfo.hdHasSubtitle;
            boolean q_480p = playInfo.sdHasSubtitle;

            boolean hasUrl480P = (playInfo.sdUrl != null && !playInfo.sdUrl.equals(""));
            boolean hasUrl720P = (playInfo.hdUrl != null && !playInfo.hdUrl.equals(""));
            boolean hasUrl1080P = (playInfo.fullHdUrl != null && !playInfo.fullHdUrl.equals(""));
            String url480P = hasUrl480P ? playInfo.sdUrl : null;
            String url720P = hasUrl720P ? playInfo.hdUrl : null;
            String url1080P = hasUrl1080P ? playInfo.fullHdUrl : null;

            if (hasUrl1080P || hasUrl720P || hasUrl480P) {
                if (!retrying) {
                    CloudPlayLauncher.getInstance().launch(activity, url480P, url720P, url1080P, q_1080p, q_720p, q_480p, playInfo.sdFpFlag, playInfo.hdFpFlag, playInfo.fullHdFpFlag, playInfo.fileName, playInfo.cid, playInfo.gcid, playInfo.fileSize, playInfo.originUrl);
                } else {
                    // 重试成功时开启所有画质
                    CloudPlayLauncher.getInstance().launch(activity, url480P, url720P, url1080P, true, true, true, playInfo.sdFpFlag, playInfo.hdFpFlag, playInfo.fullHdFpFlag, playInfo.fileName, playInfo.cid, playInfo.gcid, playInfo.fileSize, playInfo.originUrl);
                }
            } else {
                ToastUtil.showToast(activity, MessageFormat.format("未知网络错误，请稍后重试（错误码：{0}）", -5000), Toast.LENGTH_SHORT);
            }
        } else {
            LogUtil.logDebug("err", "result:" + result);
            handleError(result);
        }
        retrying = false;
        resolving = false;
    }

    private void handleError(int result) {
    }

    /** 以单个文件的形式播放视频 */
    public void playSingleMovie(DownloadTaskInfo mTaskInfo,int fromType) {
        // Wraps the task's gcid, cid, size, name, url, priority and sign in a single MovieDetail
        // and launches it at index 0, without checking the network or the arguments.
        MovieDetail movieDetail = new MovieDetail(mTaskInfo.gcid, mTaskInfo.cid, mTaskInfo.fileSize, mTaskInfo.fileName, mTaskInfo.url, mTaskInfo.priority, mTaskInfo.sign);
        ArrayList<MovieDetail> list = new ArrayList<MovieDetail>();
        list.add(movieDetail);
        launchPlayer(list, 0,fromType);
    }

    /**
     * 以播放列表的形式播放影片
     * 
     * @param data 播放列表
     * @param selectItem 起始播放项
     * @param fromType 通过标志区分影片来源种类
     */
    public void playMovieList(ArrayList<DownloadTaskInfo> data, int selectItem, int fromType) {
        if (!checkNetwork()) {
            LogUtil.logError("network", "network unavailable");
            return;
        }

        // Only the upper bound of selectItem is tested, so callers must pass a non-negative index.
        if ((data == null) || (data.size() == 0) || (selectItem >= data.size())) {
            LogUtil.logDebug("startVodPlay", "param error");
            ToastUtil.showToast(activity, "参数传递有误", Toast.LENGTH_SHORT);
            return;
        }

        DownloadTaskInfo mainMovie = data.get(selectItem);
        ArrayList<MovieDetail> list = new ArrayList<MovieDetail>();
        for (DownloadTaskInfo movie : data) {
            // Every entry takes the selected task's srcUrl and sign, while gcid, cid, size, name
            // and priority stay per item. Example: three tasks with selectItem 1 give three
            // MovieDetails that all carry the second task's srcUrl and sign.
            MovieDetail movieDetail = new MovieDetail(movie.gcid, movie.cid, movie.fileSize, movie.fileName, mainMovie.srcUrl, movie.priority, mainMovie.sign);
            list.add(movieDetail);
        }

        launchPlayer(list, selectItem,fromType);
    }

    /**
     * 播放单个影片
     * 
     * @param movieDetail
     * @param fromType 通过标志区分影片来源种类
     */
    public void playDetail(MovieDetail movieDetail, int fromType) {
        if (!checkNetwork()) {
            LogUtil.logError("network", "network unavailable");
            return;
        }

        ArrayList<MovieDetail> list = new ArrayList<MovieDetail>();
        // 没有影片id时无法播放
        if ((movieDetail == null) || (movieDetail.movieId == null) || movieDetail.movieId.equals("")) {
            ToastUtil.showToast(XlShareApplication.instance, "抱歉，影片信息不正确，无法播放", Toast.LENGTH_SHORT);
            return;
        } else {
            list.add(movieDetail);
        }

        // 只有一个影片，从第0项开始播放
        launchPlayer(list, 0,fromType);
    }

    /**
     * 以引导播放的方式启动系统播放器
     */
    public void playIntroduction() {
        if (!checkNetwork()) {
            LogUtil.logError("network", "network unavailable");
            return;
        }

        Intent intent = new Intent();
        intent.setClass(activity, SystemPlayActivity.class);
        intent.putExtra("from_type", StatisticsReporter.ModuleId.Introduction_Play.getValue());
        activity.startActivity(intent);
    }

    /**
     * 播放来自协作投射过来的影片
     * 
     * @param movieDetail 包含了影片信息
     * @param movieExtra 影片其它附属信息 
     */
    public void playCoordinatedMedia(MovieDetail movieDetail, ExtraData movieExtra) {
        if (!checkNetwork()) {
            LogUtil.logError("network", "network unavailable");
            return;
        }

        // movieDetail must be non-null, since its movieId and source are read without a check; the
        // list holds only this item, at index 0.
        ArrayList<MovieDetail> list = new ArrayList<MovieDetail>();
        int videoIndex = 0;
        list.add(movieDetail);

        Intent intent = new Intent();
        int from = 0;
        // A non-empty movieId selects MergePlayActivity. Otherwise SystemPlayActivity is used only
        // when movieExtra has a non-zero userId and a non-empty sessionId; any other case shows a
        // toast and starts nothing.
        if ((movieDetail.movieId != null) && !movieDetail.movieId.equals("")) {
            from = StatisticsReporter.ModuleId.Coordination_Meida.getValue();
            intent.setClass(activity, MergePlayActivity.class);
        } else {
            boolean isLicit = (movieExtra != null)&& (movieExtra.userId != 0)&& (movieExtra.sessionId != null)&& !movieExtra.sessionId.equals("");
            if(isLicit){
                // 云波视频走系统播放器
                from = StatisticsReporter.ModuleId.Coordination_YunBo.getValue();
                intent.setClass(activity, SystemPlayActivity.class);
            }else{
                ToastUtil.showToast(XlShareApplication.instance, "无法播放迅雷影音手机版投射过来的视频，参数非法", Toast.LENGTH_SHORT);
                return;
            }
        }

        // Unlike launchPlayer, this path takes source from movieDetail, adds movieExtra to the
        // bundle, and leaves pendingSource and BasePlayActivity.cordinationExtraData as they are.
        intent.putExtra("from_type", from);
        intent.putExtra("current_index", videoIndex);
        intent.putExtra("source", movieDetail.source);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("movie_list", list);
        bundle.putParcelable("movie_extra", movieExtra);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }
    
    public static boolean isNotCloudType(int fromType){
        return !isCloudType(fromType);
    }
    
    /**
     * Cloud types are the CloudSpace, Coordination_YunBo and Introduction_Play module ids.
     */
    public static boolean isCloudType(int fromType){
        return (fromType == StatisticsReporter.ModuleId.CloudSpace.getValue()
                || fromType == StatisticsReporter.ModuleId.Coordination_YunBo.getValue()
                || fromType == StatisticsReporter.ModuleId.Introduction_Play.getValue());
    }
    
    public static boolean isIntroductionType(int fromType) {
        return fromType == StatisticsReporter.ModuleId.Introduction_Play.getValue();
    }
    
    public static boolean isYunBoType(int fromType) {
        return fromType == StatisticsReporter.ModuleId.Coordination_YunBo.getValue();
    }
    
    public static boolean isMediaType(int fromType){
        return fromType == StatisticsReporter.ModuleId.Coordination_Meida.getValue();
    }
    
    /**
     * True when exactly one of the two types is a cloud type. Example: CloudSpace to
     * Coordination_Meida gives true, and CloudSpace to Introduction_Play gives false.
     */
    public static boolean isCloudTypeChanged(int oldType,int newType){
        return (isCloudType(oldType) != isCloudType(newType));
    }

    /**
     * Puts from_type, current_index and the movie_list bundle on the intent and starts the chosen
     * activity.
     */
    private void launchPlayer(ArrayList<MovieDetail> list, int currentIndex,int fromType) {
        Intent intent = new Intent();
        if (PlaybackLauncher.isCloudType(fromType)) {
            intent.setClass(activity, SystemPlayActivity.class);
        } else {
            intent.setClass(activity, MergePlayActivity.class);
            // pendingSource is consumed by the next non-cloud launch and then cleared, so it
            // applies once; cloud launches leave it waiting.
            if (pendingSource != null) {
                intent.putExtra("source", pendingSource);
                pendingSource = null;
            }
        }
        
        // Resets the static coordination data held by BasePlayActivity on every launch from this
        // method.
        BasePlayActivity.cordinationExtraData = null;
        intent.putExtra("from_type", fromType);
        intent.putExtra("current_index", currentIndex);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("movie_list", list);
        intent.putExtras(bundle);
        
        activity.startActivity(intent);
    }
}
