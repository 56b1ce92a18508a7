/*
 * Shows the user's cloud-play task list as a remote-driven grid that loads in pages, plays or
 * opens an item on click, and deletes an item after a long press. onCreate wires the views and
 * then asks VodPlayManager for the first page. Replies arrive on mCallBackHandler: what 1000
 * carries list data and what 1007 carries a delete result, with any non-zero arg1 routed to
 * handleFailure. Scrolling to the end triggers onRefreshData for the next page, and
 * notifyDataChanged merges each page into the adapter. Key presses are throttled and shake the
 * focused tile at the grid edges, and finish always returns returnCode to the caller.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.cloud.action.vodplay.VodBtListActivity;
import com.cyvolio.cloud.menu.adapter.ContextualUndoAdapter;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VodPlayManager;
import com.cyvolio.cloud.manager.data.VodPlayData;
import com.cyvolio.cloud.model.VodGridAdapter;
import com.cyvolio.cloud.model.VodGridAdapter.VodGridViewHolder;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.StatisticsReporter.ModuleId;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ShakeAnimation.ShakeDirection;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.Settings.DeleteMode;
import com.cyvolio.cloud.util.Settings.ListSource;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.cloud.widget.MultiColumnFootListView.LoadMoreListener;
import com.cyvolio.cloud.widget.PLA_AdapterView;
import com.cyvolio.cloud.widget.PLA_AdapterView.OnItemClickListener;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

public class VodAllListActivity extends Activity {

    /**
     * Built lazily by notifyDataChanged on the first non-empty result, so it stays null until data
     * arrives; onResume checks for that.
     */
    private VodGridAdapter mVodSpaceAdapter;
    private MoveFrameGridView moveFrameGridView;
    public LinearLayout alert;
    /**
     * Filled in initViews according to mBtFromUI.
     */
    int[] operate_text_ids;
    private float mScaleValue = 1.18f;
    private ClassLogger log = new ClassLogger(VodAllListActivity.class);

    private PlaybackLauncher mPlayAdapter;

    private VodPlayManager mVodPlayManager;
    private ProgressBarDialog mDialog;
    ProgressBarDialog mProgressDialog;

    private RelativeLayout mfatherView;

    private CharSequence mLastItemTime;

    /***************************** 列表相关 ******************************/
    // 数据集合
    private VodPlayData.VodSpaceData mVodSpaceData = new VodPlayData.VodSpaceData(
            new ArrayList<DownloadTaskInfo>(), 0, 0, "kongjian");
    private ContextualUndoAdapter<DownloadTaskInfo> mContextualUndoAdapter;;

    /**
     * Not assigned anywhere in this class, so initViews compares the int default 0 against the
     * module ids.
     */
    private int mBtFromUI;
    private String mBtOrinUrl;
    private String mBtInfoHash;
    private String mBtFileName;

    // 分页相关
    private final int REQ_NUM = 30;
    /**
     * Start index of the next page request: set to the list size by onRefreshData and
     * notifyDataChanged, and reset to 0 by reQuestHistoryList.
     */
    private int mReqOffset = 0;

    /**
     * Screen states handled by showUI; SHOW_EMPTY_TIP also closes the activity.
     */
    enum UiState {
        SHOW_LIST, SHOW_LOADING, SHOW_ERROR_TIP, SHOW_EMPTY_TIP,
    }

    private UiState mCurrentUiState;

    // 下拉刷新相关
    private int mOldReqOffset = 0;

    /**
     * Minimum gap in milliseconds between two accepted key presses in onKeyDown.
     */
    private final long KEY_INTERVEL = 200;
    /**
     * Time of the last key press that onKeyDown let through.
     */
    private long mKeyTime = 0;

    private enum LoadStatus {
        LOADING, COMPLETE
    }

    /**
     * While LOADING, onKeyDown swallows every key except back. onRefreshComplete resets it under
     * the same lock as onKeyDown.
     */
    private LoadStatus mDataStaus = LoadStatus.COMPLETE;

    private enum UpdateStatus {
        NONE, UPDATELOADING, UPDATECOMPLETE
    }

    /**
     * onRefreshData sets UPDATELOADING so that handleFailure treats a failed load-more differently
     * from a failed first load.
     */
    private UpdateStatus mUpdateDataStatus = UpdateStatus.NONE;

    /**
     * Module id passed with playback and delete requests.
     */
    private final ModuleId mCurrentModuleId = ModuleId.CloudSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_list_all);
        LogUtil.logDebug("VodAllListActivity", "onCreate:" + this);
        // Order matters: initVariable looks up the grid and the managers that initViews attaches
        // listeners to. clearData empties the list so that queryData takes the network path.
        initVariable();
        initViews();
        clearData();
        queryData();

    }

    /**
     * Resolves views and singletons and creates the playback launcher; it always returns true.
     */
    private boolean initVariable() {

        mUpdateDataStatus = UpdateStatus.NONE;

        /*********************** 列表 **********************/
        moveFrameGridView = (MoveFrameGridView) findViewById(R.id.gridview_vodlistall);
        alert = (LinearLayout) findViewById(R.id.alert);
        mfatherView = (RelativeLayout) findViewById(R.id.father_layout);
        mProgressDialog = new ProgressBarDialog(this);
        mVodPlayManager = VodPlayManager.getInstance();
        mPlayAdapter = new PlaybackLauncher(this);

        return true;
    }

    /**
     * Item whose edit button is currently shown; the selection listener hides it when focus moves
     * away.
     */
    private View nowEditView = null;
    /**
     * Item whose title is currently scrolling as a marquee, so the next selection can stop it.
     */
    private View lastView = null;

    /**
     * Relies on the item view's tag being a VodGridViewHolder: it shows that holder's edit button
     * and switches the tip text to the cancel hint.
     */
    private void enterEditMode(View v) {
        nowEditView = v;
        if (v != null) {
            View vod_eidt = ((VodGridViewHolder) v.getTag()).editButton;

            if (vod_eidt != null) {
                vod_eidt.setVisibility(View.VISIBLE);
                log.logDebug("enter eidt mode.vod_eidt:" + vod_eidt);
                editTipTextView.setText(R.string.tips_cancel_edit);
            }
        }
    }

    /**
     * Reverse of enterEditMode: hides the edit button and restores the edit hint. It does nothing
     * if the view is null or has no edit button.
     */
    private void quitEidtMode(View v) {
        if (v != null) {
            View vod_eidt = ((VodGridViewHolder) v.getTag()).editButton;
            if (vod_eidt != null) {
                vod_eidt.setVisibility(View.INVISIBLE);
                editTipTextView.setText(R.string.tips_edit);
                log.logDebug("quit eidt mode.vod_eidt:" + vod_eidt);
            }
        }

    }

    /**
     * Picks one of three actions. A paused entry opens the BT list with srcUrl, thumbUrl and
     * fileName as extras. sourceType 2 opens the folder list, using lastModified as the folder id.
     * Anything else plays directly through PlaybackLauncher.
     */
    private void playVideo(DownloadTaskInfo info) {
        if (info != null) {
            if (info.paused) {
                Intent intent = new Intent(VodAllListActivity.this, VodBtListActivity.class);
                intent.putExtra("ac_bt_orin_url", info.srcUrl);
                intent.putExtra("ac_bt_infohash", info.thumbUrl);
                intent.putExtra("ac_bt_name", info.fileName);
                startActivity(intent);
                LogUtil.logDebug("onItemClick", "vod.is_bt vod comeback");
            } else if (info.sourceType == 2) {
                // 如果是收藏夹，则点击跳到下一个
                Intent intent = new Intent(VodAllListActivity.this, VodShoucangListActivity.class);
                intent.putExtra("ac_foulder_id", info.lastModified);
                intent.putExtra("ac_foulder_name", info.fileName);
                startActivity(intent);
            } else {
                mPlayAdapter.playSingleMovie(info, mCurrentModuleId.getId());
            }
        }
    }

    /**
     * Stops the marquee on an item title by ellipsizing it at the end with zero repeats.
     */
    private void noselect(View v) {
        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.item_text);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setMarqueeRepeatLimit(0);
        }
    }

    /**
     * Starts a long-running marquee on the focused item's title.
     */
    private void select(View v) {
        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.item_text);
            tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            tv.setMarqueeRepeatLimit(10000);
        }
    }

    /**
     * Runs after a successful delete reply and removes the entry at the index that
     * deleteYunBoRecord stored in the position field. An empty list switches to the empty state,
     * which closes the activity. Otherwise selection is restored: if the old focus index now
     * equals the list size, the last item was removed, so focus steps back one. For example, with
     * 5 items and focus on 4, the list drops to 4 items and focus moves to 3.
     */
    private void delLocal() {
        noselect(lastView);
        final int current = moveFrameGridView.getCurrentPosition();
        if (position != -1) {
            log.logDebug("delLocal position:" + position);
            // An out-of-range index is swallowed so that the adapter refresh and reselection below
            // still run.
            try {
                mVodSpaceData.list.remove(position);
            } catch (IndexOutOfBoundsException e) {
            }

            mVodSpaceAdapter.notifyDataSetChanged();
            if (mVodSpaceData.list.size() == 0) {
                showUI(UiState.SHOW_EMPTY_TIP);
            } else {
                // Posted 50 ms later so that reselection runs after the grid has handled the data
                // change.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (moveFrameGridView.getCurrentPosition() == mVodSpaceData.list.size()) {
                            moveFrameGridView.selectItem(current - 1);
                            moveFrameGridView.setCurrentPosition(current - 1);
                        } else {
                            moveFrameGridView.selectItem(current);
                            moveFrameGridView.setCurrentPosition(current);
                        }

                    }
                }, 50);

            }
        }
    }

    /**
     * Returns false when offline, after showing a toast and clearing deleteAlready. Otherwise it
     * shows a progress dialog (only if none exists), stores pos for delLocal and sends a one-item
     * delete request; mCallBackHandler handles the reply in case 1007.
     */
    private boolean deleteYunBoRecord(final DownloadTaskInfo info, int pos) {
        if (!ToastUtil.isNetworkAvailable(VodAllListActivity.this)) {
            // 当前无网
            ToastUtil.showToast(VodAllListActivity.this, "当前无网络，删除失败", 0);
            deleteAlready = false;
        } else {
            if (mDialog == null) {
                mDialog = new ProgressBarDialog(VodAllListActivity.this);
                ToastUtil.showProgressDialog(mDialog, "正在删除");
            }
            ArrayList<DownloadTaskInfo> delList = new ArrayList<DownloadTaskInfo>();
            delList.add(info);
            ListSource listSource;
            DeleteMode deleteMode;
            position = pos;
            // The "kongjian" tag is the same one the list requests use, and it marks the space
            // list; any other tag is treated as history.
            listSource = info.extra.equals("kongjian") ? ListSource.VODSPACE : ListSource.HISTORY;
            // A positive lastModified marks a folder entry, which is the same field playVideo
            // passes on as the folder id.
            deleteMode = info.lastModified > 0 ? DeleteMode.DELETE_FOLDER : DeleteMode.DELETE_BATCH;
            mVodPlayManager.requestList(listSource, deleteMode, delList, mCallBackHandler, ModuleId.CloudSpace);
            return true;
        }
        return false;
    }

    /**
     * Main-thread handler used only for the delayed reselection in delLocal.
     */
    private Handler handler = new Handler();
    /**
     * Index of the entry waiting to be deleted, or -1 for none; the failure branches of case 1007
     * reset it.
     */
    private int position = -1;

    private void initViews() {
        editTipTextView = (TextView) findViewById(R.id.edit_tip);
        ((TextView) findViewById(R.id.tv_loading)).setText("正在获取云播任务");
        // The list counts as fully fetched only when record_num is positive and equals the number
        // of loaded items. Otherwise the footer alert is shown and the next page is requested.
        moveFrameGridView.setLoadMoreListener(new LoadMoreListener() {

            @Override
            public void onLoadMore() {
                if ((mVodSpaceData.list != null) && (mVodSpaceData.record_num == mVodSpaceData.list.size())
                        && (mVodSpaceData.record_num > 0)) {
                    // 已获取完
                    alert.setVisibility(View.GONE);
                } else {
                    // 刷新
                    alert.setVisibility(View.VISIBLE);
                    onRefreshData();
                }

            }
        });

        // Each click installs a fresh key listener on the grid that captures this item's view,
        // data and index, replacing the listener from the previous click. That listener is a small
        // state machine over editMode and deleteAlready.
        moveFrameGridView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(PLA_AdapterView<?> adapterView, View view, int position, long id) {
                if (position > mVodSpaceData.list.size()) {
                    return;
                }
                final DownloadTaskInfo info = mVodSpaceAdapter.getVodItem(position);
                if (info == null) {
                    LogUtil.logDebug("onItemClick", "onItemClick none");
                }
                LogUtil.logDebug("onItemClick", "onItemClick vodinfo:" + info.toString());
                // Marks the clicked entry as selected in the adapter before the key listener takes
                // over.
                mVodSpaceAdapter.setSelectedIndex(position);

                final View itemView = view;
                final int pos = position;
                moveFrameGridView.setOnKeyListener(new View.OnKeyListener() {

                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        log.logDebug("view:" + v + ",keycode:" + keyCode + ",event");
                        // Back while editing only leaves edit mode and is consumed, so the
                        // activity stays open.
                        if (editMode && (keyCode == KeyEvent.KEYCODE_BACK)) {
                            quitEidtMode(itemView);
                            editMode = false;
                            return true;
                        } else {

                            if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                    // A held center or enter key, seen as a long press with
                                    // repeats, turns on edit mode for the clicked item.
                                    if (event.isLongPress() && (event.getRepeatCount() > 0)) {
                                        editMode = true;
                                        enterEditMode(itemView);

                                    } else {
                                        // In edit mode, a fresh press (not a long press, repeat 0)
                                        // sends the delete. deleteAlready is set only if the
                                        // request was actually sent.
                                        if (editMode) {
                                            if (!event.isLongPress()) {
                                                if (event.getRepeatCount() == 0) {
                                                    if (deleteYunBoRecord(info, pos)) {
                                                        deleteAlready = true;
                                                    }
                                                }
                                            }

                                        }

                                    }
                                } else {

                                    // On key up, an item plays only when neither a delete nor edit
                                    // mode is active. Right after a delete, the same key up
                                    // instead clears both flags and hides the edit button.
                                    if (!deleteAlready) {
                                        // 删除完成就不跳转了
                                        if (!editMode) {
                                            playVideo(info);
                                        }

                                    } else if (deleteAlready && editMode) {
                                        editMode = false;
                                        deleteAlready = false;
                                        quitEidtMode(itemView);
                                    }

                                }
                                // Center and enter are consumed on both down and up, so the grid's
                                // own click handling does not run for them.
                                return true;
                            } else {
                                // Any other key leaves edit mode and is passed on unconsumed.
                                editMode = false;
                                quitEidtMode(itemView);
                                return false;
                            }
                        }

                    }

                });

            }
        });
        // Tracks focus: it stores the index for onResume, moves the marquee from the old item to
        // the new one, and cancels any edit mode left on another item.
        moveFrameGridView.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                LogUtil.logDebug("onItemSelected", "parent:" + parent + ",view:" + view + ",position:" + position
                        + ",id:" + id);
                selectPostion = position;
                noselect(lastView);

                select(view);
                lastView = view;

                if (nowEditView != null) {
                    quitEidtMode(nowEditView);
                    nowEditView = null;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                LogUtil.logDebug("onItemSelected", "parent:" + parent);
                lastView = null;
            }
        });

        // Chooses the operation labels by the source module; anything other than the three listed
        // modules gets share and download.
        if (mBtFromUI == ModuleId.Search_Engine.getId() || mBtFromUI == ModuleId.ShakeUser.getId()) {
            operate_text_ids = new int[] { R.string.operate_collect, R.string.operate_download };
        } else if (mBtFromUI == ModuleId.ShakeMineFile.getId()) {
            operate_text_ids = new int[] { R.string.operate_download };
        } else {
            operate_text_ids = new int[] { R.string.operate_share, R.string.operate_download };
        }
    }

    /**
     * Empties the list in place without touching the offset; it always returns true.
     */
    private boolean clearData() {
        if ((mVodSpaceData != null) && (mVodSpaceData.list != null)) {
            mVodSpaceData.list.clear();

        }
        return true;
    }

    private boolean queryData() {

        // After clearData the list is empty, so the first load always goes to the network with
        // REQ_NUM items starting at mReqOffset. A non-empty list is shown directly.
        if ((mVodSpaceData == null) || (mVodSpaceData.list == null) || (mVodSpaceData.list.size() == 0)) {
            /*
             * 需要连网查询数据
             */
            showUI(UiState.SHOW_LOADING);
            mVodPlayManager.requestVod(REQ_NUM, mReqOffset, "kongjian", "create", 0, mCallBackHandler);
        } else {
            /*
             * 不需要连网查询数据
             */
            if (mVodSpaceData.list.size() == 0) {
                showUI(UiState.SHOW_EMPTY_TIP);
            } else {
                LogUtil.logDebug("VodAllListActivity", "mVodSpaceData 3 size = " + mVodSpaceData.list.size());
                showUI(UiState.SHOW_LIST);
                notifyDataChanged();
            }

        }
        return true;
    }

    /**
     * Requests the page that follows what is already loaded. For example, with 30 items loaded,
     * the offset becomes 30 and 30 more are asked for.
     */
    public void onRefreshData() {
        mReqOffset = mVodSpaceData.list.size();
        int req_num = REQ_NUM;
        if ((mVodSpaceData == null) || (mVodSpaceData.list == null) || (mVodSpaceData.list.size() == 0)) {
        } else {
        }

        mOldReqOffset = mReqOffset;
        LogUtil.logDebug("VodAllListActivity", "onRefresh req,mReqOffset:" + mReqOffset + ",req_num:" + req_num);
        mVodPlayManager.requestVod(req_num, mReqOffset, "kongjian", "create", 1, mCallBackHandler);
        // Marks the request as a load-more so that handleFailure can tell it apart from the first
        // load.
        mUpdateDataStatus = UpdateStatus.UPDATELOADING;
    }

    /**
     * Clears the LOADING key block under the same monitor that onKeyDown locks.
     */
    private void onRefreshComplete(int err_code, int backType) {
        LogUtil.logDebug("VodAllListActivity", "onRefreshComplete aaa");
        mUpdateDataStatus = UpdateStatus.UPDATECOMPLETE;
        synchronized (this) {
            mDataStaus = LoadStatus.COMPLETE;
        }

    }

    /**
     * Every exit, including back and the empty-list path, goes through here. It returns
     * returnCode, which is "Succeed" by default and "Failed" after fatal errors, under
     * ACTIVITY_RETCODE.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putString(TVCloudActivity.RETURN_CODE_STRING, returnCode);
        intent.putExtras(b);
        setResult(TVCloudActivity.ACTIVITY_RETCODE, intent);
        LogUtil.logDebug("VodAllListActivity", "finish");
        super.finish();
    }

    /*
     * 通知适配器数据发生改变
     */

    private void notifyDataChanged() {
        // Syncs mReqOffset to the list size, and an empty list leads to the empty state. The first
        // data creates the adapter and hands its image loader to the grid. Later calls compare the
        // size with last_item_count: growth records the new size and moves focus down, while no
        // growth shows a "list complete" toast. For example, with last_item_count at 30 and a size
        // of 60, focus moves; a second call at 60 shows the toast.
        boolean flag = false;
        mReqOffset = mVodSpaceData.list.size();
        if (mReqOffset == 0) {
            showUI(UiState.SHOW_EMPTY_TIP);
            return;
        } else {

            // The creation branch does not update last_item_count, so the next non-empty refresh
            // always counts as growth.
            if (mVodSpaceAdapter == null) {

                mVodSpaceAdapter = new VodGridAdapter(mVodSpaceData, true, moveFrameGridView);
                LogUtil.logDebug("VodAllListActivity", "mGridView w:" + moveFrameGridView.getWidth() + ",h:"
                        + moveFrameGridView.getHeight());
                moveFrameGridView.setAdapter(mVodSpaceAdapter);
                moveFrameGridView.setImageLoader(mVodSpaceAdapter.getImageLoader());
            } else {
                LogUtil.logDebug(
                        "VodAllListActivity",
                        "mGridView2 w:" + moveFrameGridView.getWidth() + ",h:" + moveFrameGridView.getHeight()
                                + " obj = " + moveFrameGridView);
                mVodSpaceAdapter.notifyDataSetChanged();
                if ((mReqOffset == 0) || (mReqOffset <= last_item_count)) {
                    flag = false;
                    if (mReqOffset != 0) {
                        ToastUtil.showToast(this, "云播列表已获取完成", 2);
                    }
                } else {
                    last_item_count = mReqOffset;
                    flag = true;
                }
                // 有新数据时模拟按下方向键，把焦点移到新加载的项
                if (flag && (moveFrameGridView.getVisibility() == View.VISIBLE)) {
                    LogUtil.logDebug("VodAllListActivity", "human onkeydown------------");
                    // The synthetic DOWN goes straight to the grid, so it skips the activity's
                    // throttle in onKeyDown and the edge checks in dispatchKeyEvent.
                    moveFrameGridView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN,
                            KeyEvent.KEYCODE_DPAD_DOWN));
                }
            }
        }
    }

    /*
     * 展示用户界面
     * @param ui_state界面类型
     */
    private void showUI(UiState ui_state) {
        // The grid is visible only in SHOW_LIST. The loading dialog is created only when none
        // exists, and the other states dismiss it and set it to null, so the next loading call
        // builds a new one.
        mCurrentUiState = ui_state;
        LogUtil.logDebug("VodAllListActivity", "mGridView:" + moveFrameGridView + ",Visibility:"
                + moveFrameGridView.getVisibility() + ",ui_state:" + ui_state);
        moveFrameGridView.setVisibility(ui_state == UiState.SHOW_LIST ? View.VISIBLE : View.GONE);
        if (ui_state == UiState.SHOW_LOADING) {
            LogUtil.logDebug("showUI", "ui_state:" + ui_state + ",SHOW_LOADING");
            ToastUtil.cancelToast();

            if (mDialog == null) {
                mDialog = new ProgressBarDialog(VodAllListActivity.this);
                ToastUtil.showLoadingDialog(mDialog, "正在获取云播任务");
            }
        } else if (ui_state == UiState.SHOW_LIST) {
            mfatherView.setVisibility(View.VISIBLE);
            editTipTextView.setVisibility(View.VISIBLE);
            ToastUtil.dismissDialog(mDialog);
            mDialog = null;
        } else if (ui_state == UiState.SHOW_EMPTY_TIP) {
            editTipTextView.setVisibility(View.INVISIBLE);
            ToastUtil.dismissDialog(mDialog);
            mDialog = null;
            // An empty list is not kept on screen: after the toast the activity finishes and
            // returns its result.
            ToastUtil.showToast(VodAllListActivity.this, "您的云播列表为空,可在电脑网页（vod.example）上添加视频", 1);
            finish();
        } else if (ui_state == UiState.SHOW_ERROR_TIP) {
            editTipTextView.setVisibility(View.INVISIBLE);
            ToastUtil.dismissDialog(mDialog);
            mDialog = null;
        }
        LogUtil.logDebug("VodAllListActivity",
                "getCurrentFocus view:" + getCurrentFocus() + ",mGridView Visibility:" + moveFrameGridView.getVisibility());
    }

    @Override
    protected void onResume() {
        // Refreshes the adapter in case items changed while the activity was away.
        super.onResume();
        LogUtil.logDebug("VodAllListActivity", "onResume,mGridView:" + moveFrameGridView);
        if (mVodSpaceAdapter != null) {
            mVodSpaceAdapter.notifyDataSetChanged();
        }
        // Paired with unregisterObserver in onStop, so the manager posts to this handler only
        // between resume and stop.
        mVodPlayManager.registerObserver(mCallBackHandler);
        // Restores the last focused index after 100 ms, once the grid has had time to lay out.
        mCallBackHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                moveFrameGridView.selectItem(selectPostion);
            }
        }, 100);
        com.a.a.c.a("VodAllListActivity");
        com.a.a.c.b(this);
    }

    /**
     * Two checks come first. DOWN is consumed once every record is loaded (this needs a non-zero
     * person_total_count), and RIGHT is consumed on the last item. After that comes throttling: a
     * key within 200 ms of the last accepted one, or any key while loading, is consumed, except
     * back. For example, keys at 1000 ms, 1150 ms and 1250 ms are accepted, swallowed and
     * accepted.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean canEventNext = true;
        if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (mVodSpaceData.list.size() >= person_total_count && person_total_count != 0)) {
            LogUtil.logDebug("VodAllListActivity", "onKeyDown keyCode =" + keyCode + ", all fetched!");
            return true;
        }else if ((moveFrameGridView.getCurrentPosition() == (person_total_count - 1)) && (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            LogUtil.logDebug("VodAllListActivity", "onKeyDown keyCode =" + keyCode + ", all fetched!");
            return true;
        }
        LogUtil.logDebug("VodAllListActivity",
                "onKeyDown keyCode = " + keyCode + " event = " + event.getAction() + ",curfocus:" + getCurrentFocus()
                + ",mVodSpaceData.list.size():" + mVodSpaceData.list.size() + ", person_total_count:"
                        + person_total_count);
        synchronized (this) {
            // 按键过快或正在加载时吞掉按键（返回键除外）
            if (((System.currentTimeMillis() - mKeyTime) <= KEY_INTERVEL) || (mDataStaus == LoadStatus.LOADING)) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    LogUtil.logDebug("VodAllListActivity",
                            "onKeyDown LastTime = " + mKeyTime + " -- current time = " + System.currentTimeMillis());
                    return canEventNext;
                }
            }

            // Updated only for keys that get through, so a swallowed key does not push the window
            // forward.
            mKeyTime = System.currentTimeMillis();
        }
        canEventNext = super.onKeyDown(keyCode, event);

        return canEventNext;
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.logDebug("VodAllListActivity", "onPause");
        com.a.a.c.b("VodAllListActivity");
        com.a.a.c.a(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.logDebug("VodAllListActivity", "onStop");
        // Stops manager callbacks once the activity is no longer visible.
        mVodPlayManager.unregisterObserver(mCallBackHandler);
    }

    @Override
    protected void onDestroy() {
        LogUtil.logDebug("VodAllListActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * reQuest hostory list data from server
     */
    public void reQuestHistoryList() {
        // Reloads from scratch by clearing the list and offset and then requesting the first page
        // with a loading dialog; the retry button of ShowTryDialog calls it.
        LogUtil.logDebug("reQuestHistoryList", "mVodSpaceData" + mVodSpaceData);
        if ((mVodSpaceData != null) && (mVodSpaceData.list != null)) {
            mVodSpaceData.list.clear();
            mReqOffset = 0;
        }
        if ((mVodSpaceData == null) || (mVodSpaceData.list == null) || (mVodSpaceData.list.size() == 0)) {
            /*
             * 需要连网查询数据
             */
            showUI(UiState.SHOW_LOADING);
            // The literal 30 matches REQ_NUM.
            mVodPlayManager.requestVod(30, mReqOffset, "kongjian", "create", 0, mCallBackHandler);
        }
    }

    private void reLogin() {
        // Logs out first, then logs back in only when both a saved account and a saved password
        // exist.
        UserManager.getInstance().logout(false, false);
        String username = UserManager.getInstance().getSavedAccount();
        String password = UserManager.getInstance().getSavedPassword();

        if (username != null && password != null) {
            UserManager.getInstance().login(username, password);
        }
    }

    /**
     * Cancel marks the result as "Failed" and closes the activity; retry reloads the list from the
     * first page.
     */
    private void ShowTryDialog(String strErrTips) {
        ToastUtil showToast = new ToastUtil();
        ToastUtil.showConfirmDialog(VodAllListActivity.this, strErrTips, "取消", "重试", showToast.new DialogButtonListener() {

            @Override
            public void onClick(View v) {
                returnCode = "Failed";
                finish();
            }
        }, showToast.new DialogButtonListener() {

            @Override
            public void onClick(View v) {
                reQuestHistoryList();
            }
        }, null);
    }

    /**
     * Handles only non-zero errors, and it dismisses any dialog first. During a load-more, only
     * error 1 closes the activity and every other error returns quietly. For a failed list load
     * (what 1000), network (-20100), timeout (-20002) and unknown codes offer a retry dialog. Code
     * 1 shows a session toast and finishes with "Failed". Code 4 shows a toast only. Other what
     * values do nothing here.
     */
    private void handleFailure(int what, int error) {
        String strErrTips = "";
        if (0 != error) {

            if (mDialog != null) {
                ToastUtil.dismissDialog(mDialog);
                mDialog = null;
            }
            if (mUpdateDataStatus == UpdateStatus.UPDATELOADING) {
                switch (error) {
                    case 1: {
                        returnCode = "Failed";
                        finish();
                        break;
                    }
                }
                return;
            }
            switch (what) {
                case 1000:
                    switch (error) {
                        case -20100:
                            strErrTips = "获取云播列表失败(网络异常";
                            break;
                        case -20002:
                            strErrTips = "获取云播列表失败(网络超时)";
                            break;
                        case 1:
                            ToastUtil.showToast(VodAllListActivity.this, "抱歉,获取云播列表失败(Session过期),请重新登录",
                                    0);
                            returnCode = "Failed";
                            finish();
                            break;
                        case 4:
                            ToastUtil.showToast(VodAllListActivity.this, "抱歉,获取云播列表失败(登录IP过多)",
                                    0);
                            break;
                        default:
                            strErrTips = "抱歉,获取云播列表失败(错误码:" + error + ")";
                    }
                    // Codes 1 and 4 are already handled above with their own toasts, so only the
                    // other codes reach the retry dialog.
                    if (!(4 == error)
                            && !(1 == error)) {
                        ShowTryDialog(strErrTips);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set once a delete request has gone out; the item key listener and the failure branches of
     * case 1007 clear it.
     */
    private boolean deleteAlready = false;
    /**
     * True while the clicked item shows its edit button; the key and selection listeners read and
     * clear it.
     */
    private boolean editMode = false;

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * List size recorded at the last refresh that grew the list; notifyDataChanged compares
     * against it.
     */
    private int last_item_count = 0;
    /**
     * record_num from the last successful load; 0 means unknown and turns off the "all fetched"
     * key blocks in onKeyDown.
     */
    private int person_total_count = 0;

    /**
     * Receives manager replies on the main thread: what is the request type, arg1 the error, arg2
     * the backType and obj the data.
     */
    private Handler mCallBackHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogUtil.logDebug("VodAllListActivity", "handleMessage:" + msg);
            final int error = msg.arg1;
            if (error != 0) {
                handleFailure(msg.what, msg.arg1);
            } else {
                switch (msg.what) {
                    case 1000: {
                        final int err = msg.arg1;
                        final int backType = msg.arg2;

                        if (err == 0) {/*
                                        * 联网查询数据返回成功
                                        */
                            if (backType == 0) {
                                // backType 0 replaces the list. The manager's cached copy is
                                // overwritten too, but only when that cache already holds items.
                                VodPlayData.VodSpaceData vodSpaceData = (VodPlayData.VodSpaceData) msg.obj;
                                mVodSpaceData.list.clear();
                                mVodSpaceData.list.addAll(vodSpaceData.list);
                                mVodSpaceData.record_num = vodSpaceData.record_num;
                                mVodSpaceData.record_max = vodSpaceData.record_max;
                                VodPlayData.VodSpaceData temp = mVodPlayManager.getVodSpaceData();
                                if ((temp != null) && (temp.list != null) && (temp.list.size() > 0)) {
                                    temp.list.clear();
                                    temp.list.addAll(mVodSpaceData.list);
                                }
                            } else if (backType == 1) {
                                // backType 1 appends a page and takes the server's updated counts.
                                VodPlayData.VodSpaceData vodSpaceData = (VodPlayData.VodSpaceData) msg.obj;
                                mVodSpaceData.list.addAll(vodSpaceData.list);
                                mVodSpaceData.record_num = vodSpaceData.record_num;
                                mVodSpaceData.record_max = vodSpaceData.record_max;
                            }
                            if (mVodSpaceData.list.size() == mVodSpaceData.record_num) {
                                alert.setVisibility(View.GONE);
                            }

                            LogUtil.logDebug("VodAllListActivity", "handleMessage VodSpaceData size:" + mVodSpaceData.list.size());
                            notifyDataChanged();
                            // Runs after notifyDataChanged; an empty result here leads to
                            // SHOW_EMPTY_TIP, which finishes the activity.
                            showUI(mVodSpaceData.list.size() == 0 ? UiState.SHOW_EMPTY_TIP : UiState.SHOW_LIST);
                            // Stores the server total that onKeyDown uses to stop DOWN and RIGHT
                            // past the end.
                            person_total_count = mVodSpaceData.record_num;
                            alert.setVisibility(View.GONE);

                        } else {
                            showUI(UiState.SHOW_ERROR_TIP);
                        }
                        break;
                    }

                    // A delete reply. On success it breaks before the reset below, leaving
                    // deleteAlready for the key-up branch of the item key listener to clear along
                    // with edit mode.
                    case 1007: {
                        int err = msg.arg1;
                        log.logDebug("delete record,resp:" + err);
                        ToastUtil.dismissDialog(mDialog);
                        if (err == -20100) {
                            ToastUtil.showToast(VodAllListActivity.this, "当前无网络，删除失败", 0);
                        } else if (err == 0) {
                            delLocal();

                            break;
                        } else {
                            ToastUtil.showToast(VodAllListActivity.this, "删除失败,错误码:" + err + ",请重试", 0);
                        }
                        position = -1;
                        deleteAlready = false;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    private View.OnClickListener mOnclickListenner = new View.OnClickListener() {

        // Clicking the empty-tip view only switches to the loading state; it sends no request
        // itself.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_empty_tip:
                    showUI(UiState.SHOW_LOADING);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs before onKeyDown. On a key down at a grid edge it shakes the focused tile and consumes
     * the key: UP in the first row, LEFT on the first visible item, and RIGHT on the last item.
     * DOWN on the last row shakes but is still dispatched.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = true;
        int i = event.getAction();
        final int lastIndex = moveFrameGridView.getCurrentPosition();
        final int lastOldIndex = moveFrameGridView.getFirstVisiblePosition();
        moveFrameGridView.getLastVisiblePosition();
        final int lastColumn = moveFrameGridView.getColumnCount();
        final int totoalIndex = moveFrameGridView.getCount();
        Boolean lastRowFlag = false;
        // Marks the last row by comparing the focus row with the row of index count minus 2. With
        // 4 columns and 10 items, that row is 8/4 = 2, so indexes 8 and 9 qualify and index 6 does
        // not.
        if ((lastIndex / lastColumn) == ((totoalIndex - 2) / lastColumn)) {
            lastRowFlag = true;

        }
        // 获取焦点所在item
        View focusChild = moveFrameGridView.getChildAt(lastIndex - moveFrameGridView.getFirstVisiblePosition());

        if (i == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (moveFrameGridView.hasFocus()) {
                        if (lastIndex < lastColumn) {

                            ToastUtil.shakeView(ShakeDirection.UP_DOWN, focusChild, VodAllListActivity.this);

                            return flag;
                        }
                    }

                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (moveFrameGridView.hasFocus()) {
                        // 判断是否左边最后一个
                        if (lastIndex == lastOldIndex) {

                            ToastUtil.shakeView(ShakeDirection.LEFT_RIGHT, focusChild, VodAllListActivity.this);
                            return flag;
                        }
                    }

                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (moveFrameGridView.hasFocus()) {
                        // Example with 4 columns and 10 items: index 8 passes both checks and
                        // shakes, while index 6 passes the first check but sits in row 1, so it
                        // does not.
                        if ((lastIndex >= (totoalIndex - lastColumn)) && lastRowFlag) {
                            ToastUtil.shakeView(ShakeDirection.UP_DOWN, focusChild, VodAllListActivity.this);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (moveFrameGridView.hasFocus()) {
                        // 判断是否右边最后一个
                        if (lastIndex == (totoalIndex - 1)) {

                            ToastUtil.shakeView(ShakeDirection.LEFT_RIGHT, focusChild, VodAllListActivity.this);
                            return flag;
                        }
                    }

                    break;
                default:
                    break;
            }
            flag = super.dispatchKeyEvent(event);
        } else {
            flag = super.dispatchKeyEvent(event);
        }

        return flag;
    }

    /**
     * Result string sent back by finish; error paths set it to "Failed" before finishing.
     */
    String returnCode = "Succeed";

    private TextView editTipTextView = null;

    /**
     * Last focused index, restored in onResume.
     */
    private int selectPostion = 0;

    private final String TAG = VodAllListActivity.class.getName();

}
