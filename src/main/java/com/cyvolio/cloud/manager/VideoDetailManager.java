/*
 * Holds the state of one movie detail screen as a single shared instance. It fetches the detail,
 * then the episode list and related titles, from a data repository whose replies arrive as
 * messages on one Handler. Favourites and play history are read from a local database on worker
 * threads. The handler drives the order of work: a valid detail triggers the list and related
 * requests, and a good list triggers the history lookup. Results go to an attached delegate if one
 * is set; if not, they are cached for the getters. attach starts a session and release ends it,
 * and the static open method attaches and then launches the detail activity on a short timer.
 */
package com.cyvolio.cloud.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cyvolio.cloud.DetailActivity;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.data.BaseDataManager;
import com.cyvolio.cloud.model.Detail;
import com.cyvolio.cloud.model.InfoListNode;
import com.cyvolio.cloud.model.PlayingHistoryList.PlayingHistory;
import com.cyvolio.cloud.model.Relations;
import com.cyvolio.cloud.model.Sublist;
import com.cyvolio.cloud.model.play.PlayRecord;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.model.PartListResult.ResourceInfo;
import com.cyvolio.cloud.service.PlayRecordService;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.TaskExecutor;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoDetailManager {
    /**
     * Arguments for one detail session; attach reads movieId from it to start loading.
     */
    public static class DetailParams {
        public String movieId;
        public String subtitle;
        public String title;
        public ResourceInfo resourceInfo;

        public DetailParams() {
        }

        public DetailParams(String movieId) {
            this.movieId = movieId;
        }
    }

    /**
     * Pending launch shared by every call to open: the timer and task live until the task fires or
     * an open from another context cancels them, and lastContext records which context has a
     * launch pending.
     */
    public static TimerTask startTask;
    public static Timer startTimer;
    public static Context lastContext;

    private static VideoDetailManager instance;
    private Context context;
    /**
     * Receiver of results; while it is null, replies are only cached and can be read through the
     * getters.
     */
    private DetailDelegate delegate;
    public DetailParams params;

    public interface DetailDelegate {
        void displayInfoD(Detail res);

        void doGotList(Sublist list);

        void doGotPlayListD(Sublist list, PlayingHistory history);

        void doGotFavourateD(boolean shoucang);

        void doGotNullInfo();

        void doGotNullList();

        void displayRelationsD(Relations relations);
    }

    PlayRecordService favouriteService;
    /**
     * The timeout message is sent queryTimeout - 2000 ms after a detail request, that is 3000 ms.
     */
    private final int queryTimeout = 5000;
    /**
     * True from a detail request until its reply is handled; the timeout message reports failure
     * only while it is still true.
     */
    private boolean queryPending;
    private Detail detail;
    private Sublist sublist;
    private Relations relations;
    /**
     * Assigned by a worker thread in loadFavourites and extended in toggleFavourite; null until
     * that load finishes.
     */
    public List<InfoListNode> favouriteList;
    private PlayingHistory lastPlayHistory;// 上次播放记录
    public InfoListNode pendingNode;
    /**
     * Starts true so loadPlayHistory does nothing until a good list reply clears it; also true
     * while a history lookup thread runs.
     */
    public boolean historyBusy = true;

    /**
     * Set on each requestDetail; the handler's follow-up requests and refreshDetail use it, so
     * they need a prior detail request.
     */
    private CloudDataRepository detailRequester;// 请求电影详细信息、列表

    public static VideoDetailManager getInstance() {
        if (instance == null)
            instance = new VideoDetailManager();
        return instance;
    }

    private VideoDetailManager() {
    }

    /**
     * A second attach while a session is viewing is ignored, so the first context and params stay
     * until release.
     */
    public void attach(Context context, DetailParams params) {
        if (!viewing) {
            viewing = true;
            this.context = context;
            this.params = params;
            hasError = false;
            loadMovie(params.movieId);
        }
    }

    /**
     * Clears the shown flags so the getters return the new movie's results, then starts the detail
     * request and the favourites load side by side.
     */
    public void loadMovie(String movieId) {
        infoShown = false;
        listShown = false;
        relationsShown = false;

        requestDetail(movieId);
        loadFavourites();
    }

    /**
     * Always returns true. A delegate set after replies arrived gets no callback for them, but the
     * getters can still return them.
     */
    public boolean setDelegate(DetailDelegate d) {
        LogUtil.logDebug(TAG, "setDelegate " + d);
        delegate = d;
        return true;
    }

    /**
     * With viewing false the handler drops any reply still queued, and attach accepts new params;
     * favouriteList, lastPlayHistory and context are kept.
     */
    public void release() {
        LogUtil.logDebug(TAG, "destoryDelegate ");
        delegate = null;
        detail = null;
        sublist = null;
        relations = null;
        viewing = false;
    }

    public void requestDetail(final String movieId) {
        LogUtil.logDebug(TAG, "get DetailInfo");
        detailRequester = CloudDataRepository.getInstance();
        detailRequester.requestDetail(handler, movieId);
        queryPending = true;
        // 查询超时检测
        handler.removeMessages(12308);
        // Removing a pending timeout first means only the latest request is timed; its reply
        // clears queryPending, so the timeout then does nothing.
        handler.sendEmptyMessageDelayed(12308, queryTimeout - 2000);
    }

    public boolean hasFavourite() {
        return findFavourite() != null;
    }

    /**
     * Matches by movieid against the local list first; if none matches and a user is logged in, it
     * checks the cached collect records and returns a new node carrying only the movieid. Returns
     * null while detail, its movieid or the local list is null, even for a logged-in user.
     */
    public InfoListNode findFavourite() {
        if (detail == null || detail.movieid == null || favouriteList == null)
            return null;
        for (InfoListNode i : favouriteList)
            if (i != null && detail != null && i.movieid.equals(detail.movieid))
                return i;
        if (UserManager.getInstance().isLogined()) {
            PlayRecord favourite = (PlayRecord) PlayRecordCache.findRecord(detail.movieid,
                    BaseDataManager.QueryType.QUERY_COLLECT);
            if (favourite != null) {
                InfoListNode temp = new InfoListNode();
                temp.setMovieid(favourite.getMovieId());
                return temp;
            }
            return null;
        }
        return null;
    }

    /**
     * Reads favourites off the calling thread, then posts 12307 so the handler reports the
     * favourite state; this can finish before or after the detail reply, and each path reports
     * what is known at that time.
     */
    private void loadFavourites() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HistoryDao dao = new HistoryDao(context);
                favouriteList = dao.queryFavourites();
                handler.sendEmptyMessage(12307);
            }
        }).start();
    }

    // 获取播放历史
    public void loadPlayHistory(final String movieId) {
        LogUtil.logDebug(TAG, "getLastSeeMovie");
        // Only one lookup runs at a time; a call while busy is logged and dropped.
        if (historyBusy) {
            LogUtil.logDebug("VideoDetailManager", "is getting lastSeeMovie");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HistoryDao dao = new HistoryDao(context);
                    PlayingHistory pHistoryRDM = dao.queryHistory(0, movieId, "");

                    PlayingHistory web = (PlayingHistory) PlayRecordCache.findRecord(movieId,
                            BaseDataManager.QueryType.QUERY_PLAY);
                    // When both records exist, the local modified time is divided by 1000 before
                    // the comparison: local 1,500,000 against web 1,400 gives 1,500 > 1,400, so
                    // the local record wins; an equal or larger web value keeps the web record.
                    if (pHistoryRDM != null && web != null) {
                        if ((pHistoryRDM.getModifiedTime()/1000) > (web.getModifiedTime()))
                            lastPlayHistory = pHistoryRDM;
                        else
                            lastPlayHistory = web;
                    } else {
                        // With only one record present, that one is used; with neither,
                        // lastPlayHistory becomes null.
                        if (web != null)
                            lastPlayHistory = web;
                        else
                            lastPlayHistory = pHistoryRDM;
                    }
                    handler.sendEmptyMessage(12306);
                }
            }).start();
            // Set on the calling thread right after start; when called from the handler, it is
            // already true before the 12306 reply clears it.
            historyBusy = true;
        }
    }

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that first
     * calls getInstance. All replies, timeouts and worker results are handled there, one at a
     * time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogUtil.logDebug(TAG, "handleMessage msg:" + msg + " is viewing detail:" + viewing);
            // Messages arriving before attach or after release are dropped.
            if (!viewing)
                return;
            Bundle b;
            switch (msg.what) {
                case 12307:// 读取收藏信息结果
                    if (delegate != null) {
                        delegate.doGotFavourateD(hasFavourite());
                    }
                    break;
                case 18800217:// 详细信息请求完成
                    b = msg.getData();
                    // Any reply, good or bad, clears queryPending so the later timeout message
                    // stays silent.
                    queryPending = false;
                    hasError = false;
                    // Failure means a missing bundle, a nonzero arg1, or a Detail parcel that is
                    // absent or has no movieid.
                    if (b != null && msg.arg1 == 0) {
                        detail = (Detail) b.getParcelable(Detail.class.getName());
                        if (detail == null) {
                            hasError = true;
                        } else if (detail.movieid == null) {
                            hasError = true;
                        }
                    }else{
                        hasError = true;
                    }
                    LogUtil.logDebug(TAG, "MSG_MEDIA_LIB_DETAIL is Error:"+hasError);
                    if (hasError) {
                        // A bad reply also clears any earlier detail, so getDetail returns null
                        // and findFavourite finds nothing.
                        detail = null;
                        if (delegate != null)
                            delegate.doGotNullInfo();
                    } else {
                        if (delegate != null) {
                            LogUtil.logDebug(TAG, "displayInfoD");
                            // Marked shown so getDetail will not hand out the same detail again.
                            infoShown = true;
                            delegate.displayInfoD(detail);
                            delegate.doGotFavourateD(hasFavourite());
                        }
                        // The episode list and related titles are requested only after a valid
                        // detail arrives, because both need its movieid. They are requested even
                        // when no delegate is attached, so the getters can serve the results
                        // later.
                        detailRequester.requestSublist(handler, detail.movieid);//请求剧集列表 
                        detailRequester.requestRelations(handler, detail.movieid, 6);// 相关推荐
                    }
                    break;
                case 18800218:// 子列表信息请求完成
                    b = msg.getData();
                    hasError = false;
                    // A list reply is rejected when detail is null, since the history lookup below
                    // needs detail.movieid.
                    if (b != null && msg.arg1 == 0 && detail != null) {
                        sublist = (Sublist) b.getParcelable(com.cyvolio.cloud.model.Sublist.class.getName());
                        if (sublist == null) {
                            hasError = true;
                        }
                    }else{
                        hasError = true;
                    }
                    if (hasError) {
                        if (delegate != null)
                            delegate.doGotNullList();
                    } else {
                        LogUtil.logDebug(TAG, "MSG_MEDIA_LIB_SUBLIST has delegate "+(delegate != null));
                        if (delegate != null) {
                            LogUtil.logDebug(TAG, "mDetailDelegate doGotList");
                            listShown = true;
                            delegate.doGotList(sublist);
                        }
                        // Cleared right before the call so the history lookup starts after each
                        // good list reply.
                        historyBusy = false;
                        loadPlayHistory(detail.movieid);//加载电影播放历史
                    }
                    break;
                case 12306:// 读取到播放历史
                    LogUtil.logDebug(TAG, "REFRESH_PLAY_HISTORY");
                    // The delegate gets the list again together with the history, which may be
                    // null.
                    historyBusy = false;
                    if (delegate != null)
                        delegate.doGotPlayListD(sublist, lastPlayHistory);
                    break;
                case 18800221:// 相关推荐
                    b = msg.getData();
                    hasError = false;
                    if (b != null && msg.arg1 == 0) {
                        relations = (Relations) b.getParcelable(Relations.class.getName());
                        // An empty relations list counts as an error. On error the delegate gets
                        // no callback, but relations keeps whatever parcel was read.
                        if (relations == null || relations.relations == null
                                || relations.relations.size() <= 0) {
                            hasError = true;
                        }
                    }else{
                        hasError = true;
                    }
                    LogUtil.logDebug(TAG, "MSG_MEDIA_LIB_RELATIONS _isError:"+hasError);
                    if (!hasError) {
                        LogUtil.logDebug(TAG, "MSG_MEDIA_LIB_RELATIONS has delegate:"+(delegate != null));
                        if (delegate != null){
                            LogUtil.logDebug(TAG, "mDetailDelegate displayRelationsD");
                            relationsShown = true;
                            delegate.displayRelationsD(relations);
                        }
                    }
                    break;
                case 12308:// 查询超时
                    LogUtil.logDebug(TAG, "query time out:" + queryPending);
                    // Reports a failed detail only if no reply has arrived within 3000 ms of the
                    // request.
                    if (queryPending && delegate!=null)
                        delegate.doGotNullInfo();
                    break;
            }
        }
    };

    /**
     * Each flag is set once its result has gone to the delegate, after which the matching getter
     * returns null. This way a result already delivered by callback is not handed out again.
     */
    private boolean infoShown = false;//是否显示电影详情
    private boolean listShown = false;//是否显示电影剧集 
    private boolean relationsShown = false;//是否显示相关推荐
    /**
     * Reflects only the latest detail, list or relations reply, because each of those handler
     * cases resets it first.
     */
    private boolean hasError = false;//是否有错误 
    public Context getContext() {
        return context;
    }

    public Detail getDetail() {
        LogUtil.logDebug(TAG, "get info");
        return infoShown ? null : detail;
    }

    public Sublist getSublist() {
        LogUtil.logDebug(TAG, "get sub list");
        return listShown ? null : sublist;
    }

    /**
     * Keyed on listShown like getSublist: once the list has gone to the delegate, the history
     * comes through doGotPlayListD instead.
     */
    public PlayingHistory getPlayHistory() {
        LogUtil.logDebug(TAG, "get play list");
        return listShown ? null : lastPlayHistory;
    }

    public Relations getRelations() {
        LogUtil.logDebug(TAG, "get relation");
        return relationsShown ? null : relations;
    }

    public boolean hasError() {
        return hasError;
    }

    /**
     * True between attach and release; it guards attach, the handler, and open's decision whether
     * to release.
     */
    private boolean viewing = false;
    private final String TAG = "VideoDetailManager";

    /**
     * Returns true when a favourite was added and false when an existing one was removed or its
     * removal started. Logged-in users go through PlayRecordService with a progress dialog on a;
     * others change the local database at once. Adding needs a non-null detail, since the new node
     * copies its fields.
     */
    public boolean toggleFavourite(Handler h, DetailActivity a) {
        boolean result = false;
        InfoListNode fav = findFavourite();
        HistoryDao dao = new HistoryDao(context);
        boolean isLogined = UserManager.getInstance().isLogined();
        if (fav != null) {
            if (isLogined) {
                a.isDel = true;
                pendingNode = fav;
                a.pdDialog = new ProgressBarDialog(a);
                ToastUtil.showDialog(a.pdDialog, "正在取消收藏");
                cancelFavourite(h, fav);// 在线删除
            } else {
                // Offline removal updates both the list and the database at once; the logged-in
                // branch above leaves favouriteList unchanged here.
                favouriteList.remove(fav);
                dao.removeHistoryOrFavourite(fav);

            }
        } else {
            a.isDel = false;
            InfoListNode newNode = new InfoListNode();
            newNode.hd = detail.hd;
            newNode.movieid = detail.movieid;
            newNode.poster = detail.poster;
            newNode.type = detail.type;
            newNode.display = 0;
            newNode.update_status = "无";
            newNode.title = detail.title;

            if (isLogined) {
                pendingNode = fav;
                a.pdDialog = new ProgressBarDialog(a);
                ToastUtil.showDialog(a.pdDialog, "正在收藏");
                addFavourite(h, newNode);// 在线添加
                pendingNode = newNode;
            } else {
                dao.saveFavourite(newNode);
            }
            // The new node joins the in-memory list on both paths, before any online add
            // completes, so hasFavourite turns true at once.
            if (favouriteList != null)
                favouriteList.add(newNode);
            else {
                favouriteList = new ArrayList<InfoListNode>();
                favouriteList.add(newNode);
            }
            result = true;
        }

        return result;
    }

    /**
     * Runs on the TaskExecutor; the service is created on first use and shared with addFavourite.
     */
    private void cancelFavourite(final Handler h, final InfoListNode fav) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (favouriteService == null)
                    favouriteService = new PlayRecordService(context);
                favouriteService.removeCollection(h, fav);
            }
        });
    }

    /**
     * Builds a one-item collection from newNode's movieid and detail's title and poster; these are
     * read when the task runs, not when it is queued.
     */
    private void addFavourite(final Handler h, final InfoListNode newNode) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                WebPlayRecord web = WebPlayRecord.createBrief(newNode.movieid, "", detail.title,
                        detail.poster);

                List<WebPlayRecord> collections = new ArrayList<WebPlayRecord>();
                collections.add(web);

                if (favouriteService == null) {
                    favouriteService = new PlayRecordService(context);
                }
                favouriteService.addCollections(h, collections);
            }
        });
    }

    /**
     * Re-requests the episode list for the current detail. It needs a prior good detail reply, and
     * the result takes the usual list path, including a new history lookup.
     */
    public void refreshDetail() {
        detailRequester.requestSublist(handler, detail.movieid);
    }

    /**
     * attach runs before the network check, so with no network the manager is released again if
     * this call attached it, since no screen opens.
     */
    public static void open(final Context context, DetailParams params) {
        // Recorded before attach, so it is true only when this call starts the session; a call
        // during an existing session never releases it.
        boolean attached = !VideoDetailManager.getInstance().viewing;
        VideoDetailManager.getInstance().attach(context, params);
        // While a launch from this same context is pending, the call stops here, so repeated calls
        // within the 50 ms window start only one activity.
        if (VideoDetailManager.lastContext != context) {
            // The cast requires context to be an Activity.
            if (!ToastUtil.isNetworkAvailable((Activity) context)) {// 检测网络状态
                ToastUtil.showToast(context, "当前无可用的网络", Toast.LENGTH_SHORT);
                if (attached)
                    VideoDetailManager.getInstance().release();
                return;
            }
            // A launch pending from another context is cancelled, so only the latest caller's
            // activity starts.
            if (startTask != null) {
                startTask.cancel();
                startTask = null;
            }
            if (startTimer != null) {
                startTimer.cancel();
                startTimer = null;
            }

            lastContext = context;
            startTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread after 50 ms, then clears the static fields so the
                    // next open schedules afresh.
                    Intent i = new Intent(context, DetailActivity.class);
                    context.startActivity(i);
                    startTask.cancel();
                    startTask = null;
                    startTimer.cancel();
                    startTimer = null;
                    lastContext = null;
                }
            };
            startTimer = new Timer();
            startTimer.schedule(startTask, 50);
        }
    }
}
