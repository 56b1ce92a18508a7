/*
 * Shows the user's favourites in a focusable grid, reading them from the local history database
 * and, for a logged-in user, also from a remote collection query, then combining both lists by
 * movie id. Background work and repository calls report back through one main-thread Handler,
 * which merges results, sorts them newest-first by modified time, refreshes the adapter and
 * updates the count title. A long press on the selected item enters edit mode, and a following
 * short press deletes that favourite, remotely when logged in and locally otherwise. onResume
 * reloads only while the application-wide debugEnabled flag is true; onCreate sets it and each
 * reload clears it.
 */
package com.cyvolio.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.Analytics;
import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.cyvolio.cloud.constants.ErrorMessages;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.InfoList;
import com.cyvolio.cloud.model.InfoListNode;
import com.cyvolio.cloud.model.InfoListRequesNode;
import com.cyvolio.cloud.model.play.PlayRecord;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.service.PlayRecordService;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.TaskExecutor;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class FavoriteActivity extends SecBaseActivity {
    private String TAG = FavoriteActivity.class.getSimpleName();
    /**
     * The list the adapter shows. The loader, the merge steps and the delete path all replace it
     * or change it in place.
     */
    private List<InfoListNode> mDataList;
    private HistoryDao mDbManager;// 数据库操作对象
    private MoveFrameGridView mFocusedGridView;
    private FavoriteAdapter mAdapter;
    private ProgressBarDialog pDialog;
    LayoutInflater inflater;
    /**
     * Set by deleteFav before a remote delete so the Handler's reply branch knows which node to
     * drop from the cache and the list. Cleared again after removal or failure.
     */
    public InfoListNode infoListNode;// 用于记录删除收藏时对应的对象
    PlayRecordService playRecordService; // 播放记录的请求服务
    protected List<PlayRecord> playRecordList = new ArrayList<PlayRecord>();
    /**
     * Becomes true once the collection reply has been handled. If detail results arrive after
     * that, they replace mDataList and must be merged with the collection records again.
     */
    private Boolean isback = false;// 网络加载完成标志
    private boolean isLogined = false;// true表示已经登录，false表示未登录
    private boolean isHebing = false;

    /**
     * Every branch runs on the main thread, so mDataList, playRecordList and the adapter are only
     * changed there, even when a background task produced the data.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Carries an InfoList parcel with details for the movies sent by requestData. For
            // logged-out users the adapter is refreshed at once; the refresh further down runs in
            // every case where the parcel is present.
            case 18800222:
                if (!isLogined)
                    refreshList();
                InfoList infoList = msg.getData().getParcelable(InfoList.class.getName());
                if (null != infoList) {
                    List<InfoListNode> mDataList1 = infoList.info;
                    // 保留本地的收藏时间
                    HashMap<String, InfoListNode> localNodes = new HashMap<String, InfoListNode>();
                    // Indexes the current nodes by movie id so each fetched node can take over its
                    // local favourite time in a single pass.
                    for (InfoListNode localNode : mDataList) {
                        localNodes.put(localNode.getMovieid(), localNode);
                    }
                    for (int i = 0; i < mDataList1.size(); i++) {
                        // Copies local favourite times onto the fetched nodes by movie id, so the
                        // order and length of the fetched list do not matter.
                        InfoListNode localNode = localNodes.get(mDataList1.get(i).getMovieid());
                        if (localNode != null) {
                            mDataList1.get(i).setModified_time(localNode.getModified_time());
                        }
                    }
                    mDataList = mDataList1;
                    // Replacing mDataList above drops any collection records merged earlier. If
                    // the collection reply was already handled, they are merged in again here
                    // before redrawing.
                    if (isback) {
                        mergePlayRecords();
                        refreshList();
                    } else {
                        refreshList();
                    }
                }
                break;
            case 7002:
                // The collection reply. A non-zero arg2 is shown to the user as a failure code,
                // but the cached collection records are still read and used.
                pDialog.dismiss();
                isback = true;
                if (msg.arg2 != 0) {
                    Toast.makeText(FavoriteActivity.this, "获取网络播放收藏失败" + msg.arg2, Toast.LENGTH_LONG).show();
                }
                // 获得collection记录
                playRecordList = PlayRecordCache.getCollectRecords();
                // Three cases. If neither source has entries, the empty view is shown. If only
                // remote records exist, they are turned into nodes and sorted. If local nodes
                // exist, the remote records are merged into them.
                if ((mDataList == null || mDataList.size() == 0) && (playRecordList == null || playRecordList.size() < 1)) {
                    noRecord();
                } else if ((mDataList == null || mDataList.size() == 0) && (playRecordList != null && playRecordList.size() > 0)) {
                    mDataList = new ArrayList<InfoListNode>();
                    for (int i = 0; i < playRecordList.size(); i++) {
                        InfoListNode infoListNode = toInfoListNode((WebPlayRecord) playRecordList.get(i));
                        mDataList.add(infoListNode);
                    }
                    // Converted records arrive in cache order, so they are sorted newest-first
                    // before display, as the merge path does.
                    Collections.sort(mDataList, new ModifiedTimeComparator());

                    updateCountTitle();
                    refreshList();
                } else if (mDataList != null && mDataList.size() > 0) {
                    mergePlayRecords();
                    refreshList();

                }
                break;
            case 1100:
                String result = (String) msg.obj;
                // The string "SESS_CODE" is the success result. Any other result is parsed as an
                // integer error code, and its message is shown with the raw result appended.
                if (result != null && result.equals("SESS_CODE")) {
                    pDialog.dismiss();
                    // Removes the node from the collection cache and then from the list and
                    // database, so a later reload from the cache will not bring it back.
                    PlayRecordCache.removeCollectRecord(infoListNode.getMovieid());
                    removeLocal(infoListNode);
                } else {
                    infoListNode = null;
                    pDialog.dismiss();
                    int errorCode = Integer.parseInt(result);
                    String errorMessage = ErrorMessages.getErrorMessage(errorCode);
                    StringBuilder str = new StringBuilder(String.valueOf(errorMessage));
                    str.append("删除失败！").append(result);
                    ToastUtil.showToast(FavoriteActivity.this, str.toString(), Toast.LENGTH_SHORT);
                }
                break;
            }

        }

        // 把网络播放记录转换为InfoListNode
        private InfoListNode toInfoListNode(WebPlayRecord webPlayRecord) {
            InfoListNode node = new InfoListNode();
            node.setMovieid(webPlayRecord.getMovieId());
            node.setModified_time(webPlayRecord.getAddFavTime());
            node.setEpisodes(webPlayRecord.getReferrer());
            node.setUpdate_status(webPlayRecord.getPageTitle());
            node.setPlayingTime(webPlayRecord.getLastPlayPos() + "");
            node.setPoster(webPlayRecord.getTitle());
            node.setTitle(webPlayRecord.getMovieName());
            node.setDevicetype(webPlayRecord.getChannel());
            node.setPlayingTime(ToastUtil.formatTime(webPlayRecord.getLastPlayPos()));
            node.setTotalTime(ToastUtil.formatTime(webPlayRecord.getDuration()));
            return node;
        }

        private void refreshList() {
            mAdapter.notifyDataSetChanged();
            // Closes the progress dialog only when it is still showing, because other branches may
            // already have closed it.
            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
        }

        // Builds a node for each remote record. If the movie id already exists locally, the remote
        // node replaces the local one only when it is strictly newer. For example, local time 100
        // against remote 150 removes the local node and appends the remote one; remote 50 keeps
        // the local node. Unmatched records are appended. The final sort restores newest-first
        // order after these appends. Remote nodes carry only title, poster, update status, id,
        // time and device type.
        private void mergePlayRecords() {
            // 首先，把本地数据根据Movieid进行散列
            HashMap<String, InfoListNode> localNodeHashMap = new HashMap<String, InfoListNode>();
            for (int i = 0; i < mDataList.size(); i++) {
                localNodeHashMap.put(mDataList.get(i).getMovieid(), mDataList.get(i));
            }
            // 然后，把收藏数据根据movieId和本地数据合并，保留最近的收藏时间
            for (int i = 0; i < playRecordList.size(); i++) {
                WebPlayRecord webRecord = (WebPlayRecord) playRecordList.get(i);
                InfoListNode node = new InfoListNode();
                node.setTitle(webRecord.getMovieName());
                node.setPoster(webRecord.getTitle());
                node.setUpdate_status(webRecord.getPageTitle());
                node.setMovieid(webRecord.getMovieId());
                node.setModified_time(webRecord.getAddFavTime());
                node.setDevicetype(webRecord.getChannel());
                if (localNodeHashMap.get(node.getMovieid()) != null) {
                    InfoListNode theNode = localNodeHashMap.get(node.getMovieid());
                    // 网络记录的时间较新时替换本地节点
                    if (theNode.getModified_time() < node.getModified_time()) {
                        mDataList.remove(theNode);
                        mDataList.add(node);
                    }

                } else {
                    mDataList.add(node);
                }
            }
            // 最后，将数据按修改时间倒序排列，交由Activity展示
            Collections.sort(mDataList, new ModifiedTimeComparator());
            updateCountTitle();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(this);
        pDialog = new ProgressBarDialog(this);
        mFocusedGridView = (MoveFrameGridView) findViewById(R.id.fgv_list);
        // This second assignment replaces the first, so list items are inflated from the
        // application context.
        inflater = LayoutInflater.from(getApplicationContext());
        mFocusedGridView.setFocusLocked(true);
        isLogined = UserManager.getInstance().isLogined();
        // Forces the reload in the first onResume, which clears the flag again.
        XlShareApplication.debugEnabled = true;

        mFocusedGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            private View selectedView = null;

            @Override
            public void onItemSelected(AdapterView<?> arg0, final View itemView, int postion, long id) {
                // Returns the previously selected item to normal: its title is ellipsized and its
                // edit overlay is hidden. Moving the selection therefore always leaves edit mode
                // and clears the deleted state.
                if (selectedView != null) {
                    TextView textView = (TextView) selectedView.findViewById(R.id.tv_title);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setMarqueeRepeatLimit(0);
                    outofEdit(selectedView);
                    EditMode = false;
                    deleteAlready = false;
                }
                if (itemView != null) {
                    TextView textView = (TextView) itemView.findViewById(R.id.tv_title);
                    textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    textView.setMarqueeRepeatLimit(10000);
                    selectedView = itemView;
                }

                // Installed again on every selection so the key handling below acts on the item
                // that is selected now.
                mFocusedGridView.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // On Enter or centre key release outside edit mode, opens the detail page
                        // for the selected node if the network is up. After a delete, or while
                        // edit mode is on, the release is still consumed, so it never opens a
                        // detail page.
                        if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                            if (!EditMode && !deleteAlready) {
                                if (ToastUtil.isNetworkConnected(FavoriteActivity.this)) {
                                    ViewHolder holder = (ViewHolder) itemView.getTag();
                                    VideoDetailManager.open(FavoriteActivity.this, new VideoDetailManager.DetailParams(holder.node.movieid));
                                } else {
                                    ToastUtil.showToast(FavoriteActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
                                }
                            } else if (EditMode && deleteAlready) {
                                EditMode = false;
                                deleteAlready = false;
                                outofEdit(itemView);
                            }
                            return true;
                        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {

                            if (EditMode && keyCode == KeyEvent.KEYCODE_BACK) {
                                outofEdit(itemView);
                                EditMode = false;
                                return true;
                            } else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                                // A held key with a repeat count above zero enters edit mode. Once
                                // in edit mode, a fresh press (repeat 0, not long) marks the item
                                // deleted, leaves edit mode and deletes it. deleteAlready then
                                // stops the matching key release from opening the detail page.
                                if (!EditMode && event.isLongPress() && event.getRepeatCount() > 0) {
                                    LogUtil.logDebug("longpress", "longpress");
                                    EditMode = true;
                                    intoEdit(itemView);
                                } else if (EditMode && (!event.isLongPress() && event.getRepeatCount() == 0)) {
                                    EditMode = false;
                                    LogUtil.logError("del", "delFa");
                                    deleteAlready = true;
                                    outofEdit(itemView);
                                    deleteFav(itemView);
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                selectedView = null;
            }
        });
        // Created here once, and the background tasks create it again if it is still null when
        // they run.
        if (playRecordService == null) {
            playRecordService = new PlayRecordService(this);
        }
    }

    /**
     * Shows the empty view in place of the grid. The edit tip is hidden only if that view exists.
     */
    private void noRecord() {
        findViewById(R.id.no_fav).setVisibility(View.VISIBLE);
        findViewById(R.id.fgv_list).setVisibility(View.INVISIBLE);
        if (tipsEdit != null)
            tipsEdit.setVisibility(View.INVISIBLE);
    }

    private void deleteFav(View itemView) {
        // Stores the node in infoListNode so the Handler can finish a remote delete. Logged-in
        // users delete through the service; others delete only from the list and the database.
        InfoListNode node = ((ViewHolder) itemView.getTag()).getNode();
        infoListNode = null;
        infoListNode = node;
        if (isLogined)
            delNet(node);
        else
            removeLocal(node);
    }

    private void removeLocal(InfoListNode node) {
        // 从列表和数据库中删除该收藏，并重新定位选中项
        mDataList.remove(node);
        mDbManager.removeHistoryOrFavourite(node);
        final int position = mFocusedGridView.getCurrentPosition();
        updateCountTitle();
        if (mDataList.size() < 1) {
            noRecord();
        }
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // If the grid's current position equals the new list size, the last item was
                // removed, so the item before it is selected. Example: five items, delete at
                // position 4, size becomes 4, so position 3 is selected. Otherwise the same
                // position now holds the next item.
                if (mFocusedGridView.getCurrentPosition() == mDataList.size()) {
                    mFocusedGridView.selectItem(position - 1);
                    mFocusedGridView.setCurrentPosition(position - 1);
                } else {

                    mFocusedGridView.selectItem(position);
                    mFocusedGridView.setCurrentPosition(position);
                }
            }
        }, 200);
        infoListNode = null;
    }

    private void delNet(final InfoListNode node) {
        // Uses a new progress dialog for the delete, and the Handler closes it when the result
        // arrives. The service call runs on a background task and posts its result to mHandler.
        pDialog = new ProgressBarDialog(this);// 删除时调用进度条
        ToastUtil.setProgressMessage(pDialog, "正在删除");
        TaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                if (playRecordService == null) {
                    playRecordService = new PlayRecordService(FavoriteActivity.this);
                }
                playRecordService.removeCollection(mHandler, node);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears both lists before reloading so results from an earlier load are not merged twice.
        if (XlShareApplication.debugEnabled) {
            ToastUtil.showProgress(pDialog, "正在获取您的收藏记录");
            mAdapter = new FavoriteAdapter();
            mFocusedGridView.setAdapter(mAdapter);
            if (mDataList != null) {
                mDataList.clear();
            }
            if (playRecordList != null) {
                playRecordList.clear();
            }
            if (infoListNode != null) {
                playRecordList.clear();// 点了删除之后这里把整个列表清空再重新获取数据
            }
            loadData();
            // Setting isFirst back to true makes later count updates select the first item again
            // after the reload.
            isFirst = true;
            XlShareApplication.debugEnabled = false;
        }

        Analytics.onPageStart("FavoriteActivity");
        Analytics.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd("FavoriteActivity");
        Analytics.onPause(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Edit state for the selected item. EditMode is on between the long press and the next press;
     * deleteAlready blocks the key release that follows a delete.
     */
    private boolean EditMode = false;
    private boolean deleteAlready = false;
    public boolean isFirst = true;

    /**
     * Shows the shadow and edit overlay on the selected item and switches the tip text to the
     * cancel hint. outofEdit reverses both.
     */
    private void intoEdit(View select) {
        select.findViewById(R.id.grid_shadow).setVisibility(View.VISIBLE);
        select.findViewById(R.id.his_play_edit).setVisibility(View.VISIBLE);
        tipsEdit.setText(R.string.tips_cancel_edit);
    }

    private void outofEdit(View select) {
        select.findViewById(R.id.grid_shadow).setVisibility(View.INVISIBLE);
        select.findViewById(R.id.his_play_edit).setVisibility(View.INVISIBLE);
        tipsEdit.setText(R.string.tips_edit);
    }

    private void loadData() {
        loadLocalAndNetData();
    }

    /**
     * Local favourites come first. A non-empty list triggers a detail request. An empty list shows
     * the empty view at once, but only when no remote query will follow.
     */
    private void loadLocalAndNetData() {
        mDbManager = new HistoryDao(this);
        mDataList = mDbManager.queryFavourites();
        if (mDataList == null || mDataList.size() < 1) {
            if (isLogined == false) {
                pDialog.dismiss();
                noRecord();
            }
        } else {
            requestData();
            // 登录用户的网络请求由service处理
            if (!ToastUtil.isNetworkConnected(this)) {
                ToastUtil.showToast(FavoriteActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
                pDialog.dismiss();
            }
            mAdapter.notifyDataSetChanged();
        }
        // Logged-in users also query the remote collections in the background. The query is sent
        // even when offline, after a warning toast.
        if (isLogined) {
            if (!ToastUtil.isNetworkConnected(this)) {
                ToastUtil.showToast(FavoriteActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
                pDialog.dismiss();
            }

            TaskExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    if (playRecordService == null) {
                        playRecordService = new PlayRecordService(FavoriteActivity.this);
                    }
                    playRecordService.queryCollections(mHandler, 0, 100);

                }
            });
        }
        // Runs right away with the local list, before any remote reply arrives; the Handler calls
        // it again after each merge.
        updateCountTitle();
    }

    /**
     * Refreshes the adapter and the count title. On the first non-empty update it selects item 0
     * after a 200 ms delay, and clears isFirst so the first item is selected only once per reload.
     */
    private void updateCountTitle() {
        mAdapter.notifyDataSetChanged();
        if (mDataList == null || mDataList.size() < 1) {
            mCountTitle.setText(" | 空");
        } else {
            if (isFirst) {
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isFirst = false;
                        mFocusedGridView.selectItem(0);
                        mFocusedGridView.setCurrentPosition(0);
                    }
                }, 200);
            }
        }
        mCountTitle.setText(getString(R.string.favorite_count_title, mDataList.size()));
    }

    /**
     * Sends one request node per local favourite, in the same order as mDataList, with an empty
     * second argument. The reply comes back to mHandler.
     */
    private void requestData() {
        CloudDataRepository cloudData = CloudDataRepository.getInstance();
        ArrayList<InfoListRequesNode> list = new ArrayList<InfoListRequesNode>();
        // The request order matches mDataList.
        for (InfoListNode node : mDataList) {
            list.add(new InfoListRequesNode(node.movieid, ""));
        }
        cloudData.requestInfoList(mHandler, list);
    }

    /**
     * Holds the views of one grid item and the node bound to it. The key listener reads the node
     * from here to open or delete the item.
     */
    class ViewHolder {
        private InfoListNode node;
        private ImageView icon;
        private TextView titleView;
        private TextView updateView;
        private ImageView sourceIcon;// 用于显示播放记录来源

        public InfoListNode getNode() {
            return node;
        }
    }

    private class FavoriteAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero while no list has been loaded, so the grid can draw before any data
            // arrives.
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public Object getItem(int i) {
            return getNode(i);
        }

        public InfoListNode getNode(int i) {
            return mDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, final ViewGroup parent) {
            // Inflates and caches the child views only for new items. Reused items take the holder
            // from the tag and are rebound to the node at position i.
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.view_favorite_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.iv_app_icon);
                holder.titleView = (TextView) view.findViewById(R.id.tv_title);
                holder.updateView = (TextView) view.findViewById(R.id.tv_update);
                holder.sourceIcon = (ImageView) view.findViewById(R.id.source);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.node = getNode(i);
            holder.titleView.setText(holder.node.title);

            // Loads the poster into the icon, with a default image set for the request. Any
            // exception from the loader is caught, so one bad poster does not stop the item from
            // drawing.
            if (holder.icon != null) {
                try {
                    CacheBitmapFetcher.getInstance().loadImage(new com.android.bitmapfun.cache.UrlImageRequest(holder.node.poster, null), holder.icon, R.drawable.default_history_item);
                } catch (Exception e) {

                }
            }
            // The update line is hidden, not removed, when there is no status, so every item keeps
            // the same layout.
            if (TextUtils.isEmpty(holder.node.update_status)) {
                holder.updateView.setVisibility(View.INVISIBLE);
            } else {
                holder.updateView.setVisibility(View.VISIBLE);
                holder.updateView.setText(holder.node.update_status);
            }
            // The source icon shows only for logged-in users. "pc" and "phone" get their own
            // icons, matched case-insensitively; any other value, or null, gets the TV icon.
            if (isLogined) {
                if (holder.node.getDevicetype() != null) {
                    if (holder.node.getDevicetype().equalsIgnoreCase("pc"))
                        holder.sourceIcon.setImageResource(R.drawable.history_source_pc);
                    else if (holder.node.getDevicetype().equalsIgnoreCase("phone"))
                        holder.sourceIcon.setImageResource(R.drawable.history_source_ipad);
                    else
                        holder.sourceIcon.setImageResource(R.drawable.history_source_tv);
                } else {
                    holder.sourceIcon.setImageResource(R.drawable.history_source_tv);
                }
            } else {
                holder.sourceIcon.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Sorts nodes newest-first by modified time. Example: times 100, 300 and 200 become 300, 200,
     * 100.
     */
    public class ModifiedTimeComparator implements Comparator<Object> {

        @Override
        public int compare(Object lhs, Object rhs) {
            InfoListNode leftNode = (InfoListNode) lhs;
            InfoListNode rightNode = (InfoListNode) rhs;
            return compareByModifiedTimeDesc(leftNode, rightNode);
        }

        /**
         * Passes the right node's time first, which reverses the natural order. With left 100 and
         * right 300 it returns a positive value, so the left node sorts after the right one.
         * Long.compare avoids the overflow that subtracting the two times could cause.
         */
        public int compareByModifiedTimeDesc(InfoListNode leftNode, InfoListNode rightNode) {
            // 按照最新修改时间倒序排列
            return Long.compare(rightNode.getModified_time(), leftNode.getModified_time());
        }
    }

}
