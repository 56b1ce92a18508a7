/*
 * Shows a paged grid of records fetched through VodPlayManager, either the top-level cloud
 * playback list or, when a nonzero folder id arrives in the intent extras, one folder's contents,
 * on a D-pad driven screen. onCreate reads the extras, wires the views, clears the list and
 * requests the first page. Each response arrives as a Message on mCallBackHandler, which merges it
 * into mVodSpaceData, rebinds the grid through notifyDataChanged and switches screens with showUI.
 * Scrolling past the loaded rows requests the next page, and a key listener installed on item
 * click plays, opens or deletes items. onKeyDown and dispatchKeyEvent throttle keys and shake the
 * focused item at grid edges.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.action.vodplay.VodBtListActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VodPlayManager;
import com.cyvolio.cloud.manager.data.VodPlayData;
import com.cyvolio.cloud.model.VodGridAdapter;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.cloud.widget.MultiColumnFootListView;
import com.cyvolio.cloud.widget.PLA_AdapterView;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.List;

public class VodShoucangListActivity extends Activity {

    private ClassLogger log = new ClassLogger(VodShoucangListActivity.class);
    private MoveFrameGridView moveFrameGridView;
    private final String TAG = VodShoucangListActivity.class.getName();
    private VodGridAdapter mVodSpaceAdapter = null;
    /**
     * Starts as an empty list with zero counts, so list reads made before the first response find
     * an empty list rather than null. Later it is replaced by the manager's data or a response
     * object.
     */
    private VodPlayData.VodSpaceData mVodSpaceData = new VodPlayData.VodSpaceData(new ArrayList<DownloadTaskInfo>(), 0, 0, "shoucang");
    private float mScaleValue = 1.18f;
    /**
     * Page size: the first request asks for 30 records, and later pages ask for at most 30.
     */
    private final int REQ_NUM = 30;
    /**
     * Offset of the next page. notifyDataChanged and onRefreshData both reset it to the number of
     * loaded records.
     */
    private int mReqOffset = 0, mOldReqOffset = 0;
    private List<DownloadTaskInfo> mListData;
    private com.cyvolio.cloud.menu.adapter.ContextualUndoAdapter<DownloadTaskInfo> mContextualUndoAdapter;
    private UiState mCurrentUiState;
    /**
     * Minimum gap in milliseconds between two keys that onKeyDown accepts.
     */
    private final long KEY_INTERVEL = 200;
    private long mKeyTime = 0L;
    private RelativeLayout mfatherView;
    private LinearLayout mEmptylistLayout;
    private TextView mTvTitle;
    private ProgressBarDialog mDialog;
    /**
     * Set to UPDATELOADING only by onRefreshData. handleFailure uses it to treat failed next-page
     * loads differently from first loads.
     */
    private UpdateStatus mUpdateDataStatus = UpdateStatus.NONE;
    private VodPlayManager mVodPlayManager;
    private PlaybackLauncher mPlayAdapter;
    ProgressBarDialog mProgressDialog;
    /**
     * Guarded by synchronized(this) in both onRefreshComplete and onKeyDown; keys are accepted
     * only while this is COMPLETE.
     */
    private DataStatus mDataStaus = DataStatus.COMPLETE;
    private final StatisticsReporter.ModuleId mCurrentModuleId = StatisticsReporter.ModuleId.CloudSpace;

    private String mBtInfoHash;
    private String mBtOrinUrl;
    private String mBtFileName;
    private int mBtFromUI;
    int[] operate_text_ids;
    public LinearLayout  alert;
    /**
     * Largest list size that notifyDataChanged has acted on. Growth past it makes that method push
     * a synthetic DPAD_DOWN into the grid.
     */
    private int last_item_count = 0;
    /**
     * Server-side total (record_num). onKeyDown swallows DOWN once this many records are loaded.
     */
    private int person_total_count = 0;
    private String mFolderName;
    /**
     * 0 means the top-level list. A nonzero id selects the folder texts in dialogs, error messages
     * and the empty screen, and is passed to every list request.
     */
    private long mFolderId = 0;

    /**
     * Result string that finish puts into the result intent; set to "Failed" before failure exits.
     */
    String returnCode = "Succeed";
    /**
     * True from the moment a delete request is sent. It lets the key release that follows leave
     * edit mode instead of playing the item.
     */
    private boolean deleteAlready = false;
    private boolean editMode = false;
    private TextView editTipTextView = null;

    /**
     * Index of the record whose delete is in flight, or -1. delLocal removes this index once the
     * server confirms.
     */
    private int position = -1;
    /**
     * nowEditView is the item showing its edit button; lastView is the item whose title currently
     * scrolls as a marquee.
     */
    private View nowEditView = null, lastView = null;
    private Handler handler = new Handler();
    private CharSequence mLastItemTime;
    /**
     * Last selected grid index, restored in onResume.
     */
    private int selectPostion = 0;
    /**
     * Receives every reply from VodPlayManager. what is the request kind, arg1 the response code
     * (0 on success), arg2 for list replies is 0 for a first page and 1 for a next page, and obj
     * carries the list data. Any nonzero arg1 is routed to handleFailure before the switch.
     */
    @SuppressLint("HandlerLeak")
	private Handler mCallBackHandler = new Handler() {
   	 
        @Override
        public void handleMessage(Message msg) {

            LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(),  "handleMessage:" + msg);
            int nResp = msg.arg1;
            if (nResp != 0) {
            	handleFailure(msg.what, nResp);
                return;
            }
            switch (msg.what) {
                case 1000:
                    int resp = msg.arg1, req = msg.arg2;
                    LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(), "handleMessage test size=" + ((VodPlayData.VodSpaceData)msg.obj).list.size());
                    // This case takes the list from the manager's own copy instead of msg.obj; the
                    // object in msg.obj is only read for logging.
                    mVodSpaceData = mVodPlayManager.getVodSpaceData();
                    if (mVodSpaceData == null) {
                    	LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(), "handleMessage mVodSpaceData=null------------");
                    }else {
                    	LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(), "handleMessage mVodSpaceData=" + mVodSpaceData.list.size());
                    }
                    onRefreshComplete(resp, req);
                    if (resp == -20100) {
                        if (mVodSpaceData != null) {//有缓存列表时不显示错误提示，只显示List
                            showUI(UiState.SHOW_LIST);
                        } else {
                            showUI(UiState.SHOW_ERROR_TIP);
                        }
                    } else if (resp == 0) {
                    	if (mVodSpaceData.list.size() == 0) {
                    		showUI(UiState.SHOW_EMPTY_TIP);
                    	}else {
                    		// Keeps the total in step with the server so onKeyDown knows when
                    		// every record has been fetched.
                    		person_total_count = mVodSpaceData.record_num;

                            moveFrameGridView.getVisibility();
                            notifyDataChanged();
                            showUI(UiState.SHOW_LIST);
						}
                    } else {
                        if (mVodSpaceData != null) {
                            notifyDataChanged();
                            showUI(UiState.SHOW_LIST);
                        } else {
                            showUI(UiState.SHOW_ERROR_TIP);
                        }
                    }
                    break;
                // Result of a delete request sent by deleteYunBoRecord.
                case 1007:
                	int code = msg.arg1;
            		log.logDebug("delete record,resp:"+code);
                	if(code == -20100){
            			ToastUtil.dismissDialog(mDialog);
            			ToastUtil.showToast(VodShoucangListActivity.this, "当前无网络，删除失败", Toast.LENGTH_SHORT);
            		}else if (code == 0) {
                		// On success the early break skips the reset below, so position and
                		// deleteAlready stay set. delLocal reads position, and the next key
                		// release in edit mode clears deleteAlready.
                		delLocal();
                		break;
            		}else {
            			ToastUtil.dismissDialog(mDialog);
            			ToastUtil.showToast(VodShoucangListActivity.this, "删除失败,错误码:"+code+",请重试", Toast.LENGTH_SHORT);
    				}
                	// On failure, forgets the pending index and allows another delete attempt.
                	position = -1;
                	deleteAlready =  false;
                    break;
                // Page reply to commitOrCreate. req1 0 replaces the whole list; req1 1 appends the
                // page and copies the new counts. Example: 30 loaded, record_num 45, a page of 15
                // is appended, giving 45 of 45, so the next onLoadMore hides the alert instead of
                // requesting more.
                case 1016:
                    int resp1 = msg.arg1, req1 = msg.arg2;
                    if (resp1 == 0) {
                        if (req1 == 0) {
                            mVodSpaceData = (VodPlayData.VodSpaceData) msg.obj;                        	
                        }else if (req1 == 1) {
                        	VodPlayData.VodSpaceData vodSpaceData = (VodPlayData.VodSpaceData) msg.obj;
                            mVodSpaceData.list.addAll(vodSpaceData.list);
                            mVodSpaceData.record_num = vodSpaceData.record_num;
                            mVodSpaceData.record_max = vodSpaceData.record_max;
						}

                        int req_list_size = mVodSpaceData.list.size(), record_num = mVodSpaceData.record_num;
                        // Hides the "loading more" strip that onLoadMore shows.
                        alert.setVisibility(View.GONE);

                        notifyDataChanged();
                        showUI(mVodSpaceData.list.size() == 0 ? UiState.SHOW_EMPTY_TIP : UiState.SHOW_LIST);
                        LogUtil.logDebug("VodShoucangListActivity", "handleMessage VodSpaceData size:" + mVodSpaceData.list.size() + ",record_num:" + mVodSpaceData.record_num);
                        person_total_count = mVodSpaceData.record_num;
                    } else {
                        showUI(UiState.SHOW_ERROR_TIP);
                    }
                    
                    // Runs after both success and failure, so onKeyDown accepts keys again.
                    onRefreshComplete(resp1, req1);
                    break;
            }
        }
    };
    
    /**
     * Tapping the empty-tip view only switches to the loading screen; this listener sends no
     * request.
     */
    private View.OnClickListener mOnclickListenner = new View.OnClickListener() {

        public void onClick(View paramAnonymousView) {
            switch (paramAnonymousView.getId()) {
                case R.id.rl_empty_tip:
                    VodShoucangListActivity.this.showUI(UiState.SHOW_LOADING);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initVariable must run before initViews, because initViews reads the grid
        // and folder name set there. clearData empties the list before queryData, so queryData
        // always takes its fetch branch.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vod_shoucang_all);
        LogUtil.logDebug("VodShoucangListActivity", "onCreate:" + this + ",thread id:" + Thread.currentThread().getId());
        initVariable();
        initViews();
        clearData();
        queryData();
    }

    /**
     * Looks up the views, binds the shared VodPlayManager and reads the folder id and name from
     * the extras. When they are absent, the id stays 0 and the name keeps its field value; when
     * present without a name, the fallback text is used.
     */
    private boolean initVariable() {
        mUpdateDataStatus = UpdateStatus.NONE;
        moveFrameGridView = (MoveFrameGridView) this.findViewById(R.id.gridview_vodlistall);
        mfatherView = (RelativeLayout) this.findViewById(R.id.father_layout);
        mEmptylistLayout = (LinearLayout) this.findViewById(R.id.shoucang_empty_tip);
        LogUtil.logDebug("VodShoucangListActivity", "VodShoucangListActivity mEmptylistLayout:" + mEmptylistLayout);
        mProgressDialog = new ProgressBarDialog(this);
        mVodPlayManager = VodPlayManager.getInstance();
        alert = (LinearLayout)this.findViewById(R.id.alert);
        Bundle extras  = getIntent().getExtras();
        if (extras != null)
        {
        	mFolderId = extras.getLong("ac_foulder_id",0);
        	mFolderName = extras.getString("ac_foulder_name","未知文件名");
        }
        if (mVodSpaceData != null) {
        	person_total_count = mVodSpaceData.record_num;
        	
        }
        mPlayAdapter = new PlaybackLauncher(this);
        
        return true;
    }

    /**
     * Reveals the edit button kept in the item's view-holder tag and swaps the tip text. The view
     * is stored even when null, so onItemSelected can close edit mode on the next selection
     * change.
     */
    private void enterEditMode(View vodItemView){
    	this.nowEditView = vodItemView;
    	if(vodItemView!=null){
    		VodGridAdapter.VodGridViewHolder holder = (VodGridAdapter.VodGridViewHolder)vodItemView.getTag();
    		if(holder.editButton != null){
    			holder.editButton.setVisibility(View.VISIBLE);
    			log.logDebug("enter eidt mode.vod_eidt:"+holder.editButton);
    			editTipTextView.setText(R.string.tips_cancel_edit);
    		}
    	}
    }

    /**
     * Undoes enterEditMode for the given item. INVISIBLE keeps the button's space in the layout.
     */
    private void quitEidtMode(View vodItemView){
    	if(vodItemView != null){
    		VodGridAdapter.VodGridViewHolder holder = (VodGridAdapter.VodGridViewHolder)vodItemView.getTag();
    		if(holder.editButton != null){
    			holder.editButton.setVisibility(View.INVISIBLE);
    			editTipTextView.setText(R.string.tips_edit);
    			log.logDebug("quit eidt mode.vod_eidt:"+holder.editButton);
    		}
    	}
    }

    /**
     * Three outcomes. sourceType 2 opens another instance of this activity, with lastModified
     * passed as the folder id. A set paused flag opens VodBtListActivity, with srcUrl as the
     * original URL and thumbUrl as the info hash. Any other item is handed to PlaybackLauncher
     * together with this screen's module id.
     */
    private void playVideo(DownloadTaskInfo vod){
    	if (vod.sourceType == 2) {
            Intent i = new Intent(VodShoucangListActivity.this, VodShoucangListActivity.class);
            i.putExtra("ac_foulder_id", vod.lastModified);
            i.putExtra("ac_foulder_name", vod.fileName);
            startActivity(i);
            LogUtil.logDebug("VodShoucangListActivity", "vod.is_bt vod comeback");
        } else if (vod.paused) {
            Intent i = new Intent(VodShoucangListActivity.this, VodBtListActivity.class);
            i.putExtra("ac_bt_orin_url", vod.srcUrl);
            i.putExtra("ac_bt_infohash", vod.thumbUrl);
            i.putExtra("ac_bt_name", vod.fileName);
            startActivity(i);
            LogUtil.logDebug("VodShoucangListActivity", "vod.is_bt vod comeback");
        } else {
            mPlayAdapter.playSingleMovie(vod, mCurrentModuleId.getId());
        }
    }

    /**
     * Returns false without any request when no network is available, clearing deleteAlready so
     * the caller does not mark a delete as pending. Otherwise it stores the index for delLocal and
     * sends a one-item delete. The source is VODSPACE when extra is "kongjian" and HISTORY
     * otherwise; the mode is DELETE_FOLDER when lastModified > 0 and DELETE_BATCH otherwise. The
     * reply comes back as message 1007.
     */
    private boolean deleteYunBoRecord(DownloadTaskInfo vod,int position){
    	if(!ToastUtil.isNetworkAvailable(VodShoucangListActivity.this)){
    		ToastUtil.showToast(VodShoucangListActivity.this, "当前无网络，删除失败", 0);
    		deleteAlready = false;
    		return false;
    	}
    	if(mDialog == null) {
    		mDialog = new ProgressBarDialog(this);
    		ToastUtil.showProgressDialog(mDialog,"正在删除");
    	} 
    	List<DownloadTaskInfo> vods = new ArrayList<DownloadTaskInfo>();
    	vods.add(vod);
    	this.position = position;
    	mVodPlayManager.requestList(vod.extra.equals("kongjian")?Settings.ListSource.VODSPACE: Settings.ListSource.HISTORY,
    			vod.lastModified>0?Settings.DeleteMode.DELETE_FOLDER : Settings.DeleteMode.DELETE_BATCH,vods, mCallBackHandler,StatisticsReporter.ModuleId.CloudSpace);
    	
    	return true;
    }
    
    /**
     * Applies a confirmed delete locally, because the page is not re-fetched. It removes the
     * stored index, refreshes the adapter, then either shows the empty screen or restores focus 50
     * ms later, after the grid has relaid out.
     */
    private void delLocal(){
    	noselect(VodShoucangListActivity.this.lastView);
    	// Captured before removal so the delayed task can pick the neighbour of the removed item.
    	final int currentIndex = moveFrameGridView.getCurrentPosition();
		if (position != -1) {
			log.logDebug("delLocal position:" + position);
			// An out-of-range index is ignored, and the adapter is still refreshed.
			try {
				mVodSpaceData.list.remove(position);
			} catch (IndexOutOfBoundsException e) {
			}
			mVodSpaceAdapter.notifyDataSetChanged();
			
			if (mVodSpaceData.list.size() == 0) {
				showUI(UiState.SHOW_EMPTY_TIP);
			} else {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Example: 5 items, focus at index 4 is deleted, the size becomes 4 and
						// equals the current position, so index 3 is selected. Deleting index 2 of
						// 5 keeps focus at index 2, which now holds the next item.
						if (moveFrameGridView.getCurrentPosition() == mVodSpaceData.list
								.size()) {// 删除的是最后一个，直接上移一行
							moveFrameGridView.selectItem(currentIndex - 1);
							moveFrameGridView.setCurrentPosition(currentIndex - 1);
						} else {
							moveFrameGridView.selectItem(currentIndex);
							moveFrameGridView.setCurrentPosition(currentIndex);
						}
					}
				}, 50);
			}
		}
		// Runs on every path, including when no index was pending.
		ToastUtil.dismissDialog(mDialog);
    }

    /**
     * Stops the title marquee of an item that loses selection; select turns it on for the newly
     * selected item.
     */
    private void noselect(View item) {
        if (item != null) {
            TextView itemName = (TextView) item.findViewById(R.id.item_text);
            itemName.setEllipsize(TextUtils.TruncateAt.END);
            itemName.setMarqueeRepeatLimit(0);
        }
    }

    private void select(View item) {
        if (item != null) {
            TextView itemName = (TextView) item.findViewById(R.id.item_text);
            itemName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            itemName.setMarqueeRepeatLimit(10000);
        }
    }

    private void initViews() {
        editTipTextView = (TextView) findViewById(R.id.edit_tip);
        mTvTitle = (TextView)findViewById(R.id.tv_title);
        mTvTitle.setText(mFolderName);
        // Requests the next page unless every record is already loaded. A record_num of 0 also
        // counts as not loaded, so it still requests and shows the alert.
        moveFrameGridView.setLoadMoreListener(new MultiColumnFootListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
					if (mVodSpaceData.list != null
							&& mVodSpaceData.record_num == mVodSpaceData.list
									.size()
							&& mVodSpaceData.record_num > 0) {
						alert.setVisibility(View.GONE);
					} else {
						alert.setVisibility(View.VISIBLE);
						onRefreshData();
					}
            }
        });
        // Each click installs a new key listener on the grid that captures the clicked item and
        // replaces the previous listener. Keys do nothing item-specific until an item has been
        // clicked once.
        moveFrameGridView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(PLA_AdapterView<?> paramAnonymousAdapterView, final View itemView, final int position, long id) {
            	if (position <= mVodSpaceData.list.size()) {
					final DownloadTaskInfo vod = mVodSpaceAdapter.getVodItem(position);
					if (vod == null) {
						LogUtil.logDebug("VodShoucangListActivity", "onItemClick none");
						return;
					}
					mVodSpaceAdapter.setSelectedIndex(position);
					LogUtil.logDebug("VodShoucangListActivity", "vodinfo:" + vod.toString());
					moveFrameGridView
							.setOnKeyListener(new View.OnKeyListener() {
								@Override
								public boolean onKey(View view, int keyCode,
										KeyEvent event) {
									log.logDebug("view:" + view + ",keycode:"
											+ keyCode + ",event");
									if (editMode && keyCode == KeyEvent.KEYCODE_BACK) {// 取消编辑模式
										quitEidtMode(itemView);
										editMode = false;
									} else if (keyCode == KeyEvent.KEYCODE_ENTER
											|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {// 删除或播放
										// On key down, a long press with repeats enters edit mode,
										// and a fresh single press while already in edit mode
										// sends the delete. On key up, an item outside edit mode
										// is played, and edit mode is closed after a delete has
										// been sent.
										if (event.getAction() == KeyEvent.ACTION_DOWN) {
											log.logDebug("islongPress:"
													+ event.isLongPress()
													+ ",repeatCount:"
													+ event.getRepeatCount());
											if (event.isLongPress()
													&& event.getRepeatCount() > 0) {
												editMode = true;
												enterEditMode(itemView);
											} else if (editMode
													&& !event.isLongPress()
													&& event.getRepeatCount() == 0) {
												if (deleteYunBoRecord(vod,
														position)) {
													deleteAlready = true;
												};
											}
										} else {
											if (!deleteAlready
													&& !editMode) {
												playVideo(vod);
											} else if (deleteAlready
													&& editMode) {
												editMode = false;
												deleteAlready = false;
												quitEidtMode(itemView);
											}
										}
									} else {
										// Any other key closes edit mode and returns false, so the
										// grid still handles navigation.
										editMode = false;
										quitEidtMode(itemView);
										return false;
									}
									return true;
								}
							});
				}
            }
        });
        moveFrameGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View v, int arg2, long arg3) {
            	// Moves the marquee to the newly selected item and closes edit mode on the
            	// previously edited item.
            	selectPostion = arg2;
            	LogUtil.logDebug("onItemSelected", "parent:" + arg0 + ",view:" + v + ",position:" + arg2 + ",id:" + arg3  );
            	noselect(lastView);
				select(v);
				lastView = v;
				if(nowEditView != null){
					quitEidtMode(nowEditView);
					nowEditView = null;
            	}

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                LogUtil.logDebug("onItemSelected", "parent:" + arg0 );
                lastView = null;
            }
        });
        // Chooses the operation label ids from the module stored in mBtFromUI.
        if (mBtFromUI == StatisticsReporter.ModuleId.Search_Engine.getId() || mBtFromUI == StatisticsReporter.ModuleId.ShakeUser.getId()) {
            operate_text_ids = new int[]{R.string.operate_collect, R.string.operate_download};
        } else if (mBtFromUI == StatisticsReporter.ModuleId.ShakeMineFile.getId()){
            operate_text_ids = new int[]{R.string.operate_download};
        } else{
            operate_text_ids = new int[]{R.string.operate_share, R.string.operate_download};
        }
    }

    private boolean clearData() {
        if (mVodSpaceData != null && mVodSpaceData.list != null) {
            mVodSpaceData.list.clear();
        }
        return true;
    }

    /**
     * When the list is empty, shows the loading dialog and requests the first page with kind 0 at
     * the current offset; otherwise it shows the list already held.
     */
    private boolean queryData () {
        if (mVodSpaceData == null || mVodSpaceData.list == null || mVodSpaceData.list.size() == 0 ) {
            showUI(UiState.SHOW_LOADING);
            mVodPlayManager.commitOrCreate(REQ_NUM, mReqOffset, 0, mFolderId, mCallBackHandler);

        } else {
        	if (mVodSpaceData.list.size() == 0) {
        		showUI(UiState.SHOW_EMPTY_TIP);
        	}else {
        		LogUtil.logDebug("VodAllListActivity", "mVodSpaceData 3 size = " + mVodSpaceData.list.size());
        		showUI(UiState.SHOW_LIST);
        		notifyDataChanged();
			}
        }

        return true;
    }

    /**
     * Requests the next page starting at the loaded count, for at most REQ_NUM records. Example:
     * record_num 75 with 60 loaded gives offset 60 and req_num 15; with 30 loaded it gives 30.
     * Kind 1 makes the handler append the page rather than replace the list.
     */
    public void onRefreshData() {
        mReqOffset = mVodSpaceData.list.size();
        int last_list_size = (mVodSpaceData != null && mVodSpaceData.list != null) ? mVodSpaceData.list.size() : 0;
        mOldReqOffset = mReqOffset;
        int req_num = mVodSpaceData.record_num - mVodSpaceData.list.size() > REQ_NUM ? REQ_NUM : mVodSpaceData.record_num - mVodSpaceData.list.size();
        LogUtil.logDebug("VodShoucangListActivity", "onRefresh req,mReqOffset:" + mReqOffset + ",req_num:" + req_num);
        mVodPlayManager.commitOrCreate(req_num, mReqOffset, 1, mFolderId, mCallBackHandler);
        // From here a failure is handled as a next-page failure in handleFailure.
        mUpdateDataStatus = UpdateStatus.UPDATELOADING;
    }

    private void onRefreshComplete(int resp, int req) {
        LogUtil.logDebug("VodShoucangListActivity", "onRefreshComplete aaa");
        mUpdateDataStatus = UpdateStatus.UPDATECOMPLETE;
        // Same lock as onKeyDown's check of mDataStaus.
        synchronized (this){//将onkeydown中阻塞的事件打开
            mDataStaus = DataStatus.COMPLETE;
        }
    }

    /**
     * Every exit, including Back through onBackPressed, passes here, so the caller always receives
     * returnCode under ACTIVITY_RETCODE.
     */
    public void finish() {
        Intent data = new Intent();

        Bundle b = new Bundle();
        b.putString(TVCloudActivity.RETURN_CODE_STRING, returnCode);
        data.putExtras(b);
        this.setResult(TVCloudActivity.ACTIVITY_RETCODE, data);

        LogUtil.logDebug("VodShoucangListActivity", "finish");
        super.finish();
    }

    /**
     * The first non-empty call creates the adapter and attaches it along with its image loader;
     * later calls only refresh it. When the list has grown past last_item_count, a synthetic
     * DPAD_DOWN moves focus into the new rows. Example: last 30, now 60 sends DOWN and stores 60;
     * a second call with 60 shows the "list fetched completely" toast instead.
     */
    private void notifyDataChanged () {
        boolean need_update = false;
        mReqOffset = mVodSpaceData.list.size();
        
        if (mReqOffset == 0) {
        	showUI(UiState.SHOW_EMPTY_TIP);
        } else if (mVodSpaceAdapter == null) {
            mVodSpaceAdapter = new VodGridAdapter(mVodSpaceData, true,moveFrameGridView);
            LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(), "mGridView w:" + moveFrameGridView.getWidth() + ",h:" + moveFrameGridView.getHeight());
            moveFrameGridView.setImageLoader(mVodSpaceAdapter.getImageLoader());
            moveFrameGridView.setAdapter(mVodSpaceAdapter);
        } else {
            LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(), "mGridView2 w:" + moveFrameGridView.getWidth() + ",h:" + moveFrameGridView.getHeight() + " obj = " + moveFrameGridView);
            mVodSpaceAdapter.notifyDataSetChanged();           
            
            if (mReqOffset != 0 && mReqOffset > last_item_count) {
                need_update = true;
                last_item_count = mReqOffset;
            } else {
                if (mReqOffset != 0)
                    ToastUtil.showToast(this, "云播列表已获取完成", 2);
            }
            
            if (need_update) {
                if(moveFrameGridView.getVisibility() == View.VISIBLE) {
                	LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(), "human onkeydown------------");
                	moveFrameGridView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_DOWN));
                }
            }
        }
    }

    /**
     * Hides the grid and shows either the folder image with the folder name or the top-level image
     * with the records title, each marked as empty.
     */
    private void ShowEmptyList(boolean isFolder) {
        moveFrameGridView.setVisibility(View.GONE);
        mEmptylistLayout.setVisibility(View.VISIBLE);
        if (isFolder) {
            ((ImageView) mEmptylistLayout.findViewById(R.id.shoucang_empty_folder_img)).setVisibility(View.VISIBLE);
            mTvTitle.setText(mFolderName + " | 空");
            
        } else {
            ((ImageView) mEmptylistLayout.findViewById(R.id.shoucang_empty_img)).setVisibility(View.VISIBLE);
            mTvTitle.setText("云播记录 | 空");
        }
    }

    /**
     * Screens chosen through showUI; only SHOW_LIST leaves the grid visible.
     */
    enum UiState {
        SHOW_LIST, SHOW_LOADING, SHOW_ERROR_TIP, SHOW_EMPTY_TIP
    }

    /**
     * Set by onRefreshData and onRefreshComplete; read by handleFailure.
     */
    private enum UpdateStatus {
        NONE, UPDATELOADING, UPDATECOMPLETE
    }

    /**
     * Gate that onKeyDown checks before accepting a key.
     */
    private enum DataStatus {
        LOADING, COMPLETE
    }

    /**
     * Shows or hides the grid for the state, then gives it focus when visible, so D-pad keys reach
     * it. SHOW_LOADING creates a dialog only when none exists, with folder or record text chosen
     * by mFolderId. The other states dismiss the dialog and null it, so the next loading state
     * builds a new one.
     */
    private void showUI(UiState uistate) {
        mCurrentUiState = uistate;

        LogUtil.logDebug("VodShoucangListActivity", "mGridView:" + moveFrameGridView + ",Visibility:" + moveFrameGridView.getVisibility() + ",ui_state:" + uistate + ",thread id:" + Thread.currentThread().getId());
        moveFrameGridView.setVisibility(uistate == UiState.SHOW_LIST ? View.VISIBLE :View.GONE);
        if (uistate == UiState.SHOW_LOADING) {
            LogUtil.logDebug("showUI", "ui_state:" + uistate + ",SHOW_LOADING");
            ToastUtil.resetDialogs();
            if (mDialog == null){
                mDialog = new ProgressBarDialog(this);
                if(mFolderId == 0){
                	ToastUtil.showLoadingDialog(mDialog, "正在获取云播记录列表");
                }else {
                	ToastUtil.showLoadingDialog(mDialog, "正在获取文件夹列表");
				}
                
            }	
        } else if (uistate == UiState.SHOW_LIST) {
            mfatherView.setVisibility(View.VISIBLE);
            editTipTextView.setVisibility(View.VISIBLE);
            ToastUtil.dismissDialog(mDialog);
            mDialog = null;
        } else if (uistate == UiState.SHOW_EMPTY_TIP) {
            mfatherView.setVisibility(View.VISIBLE);
            editTipTextView.setVisibility(View.INVISIBLE);
            ToastUtil.dismissDialog(mDialog);
            mDialog = null;
            if(mFolderId != 0){
            	ShowEmptyList(true);
            }else {
            	ShowEmptyList(false);
			}
        } else if (uistate == UiState.SHOW_ERROR_TIP) {
            ToastUtil.dismissDialog(mDialog);
            editTipTextView.setVisibility(View.INVISIBLE);
            mDialog = null;
        }
        if(moveFrameGridView.getVisibility() == View.VISIBLE) {
          boolean rs = moveFrameGridView.requestFocus();
          LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(), "mGridView requestFocus:" + rs + ",ui_state:" + uistate);
        }
        LogUtil.logDebug(VodShoucangListActivity.class.getSimpleName(), "getCurrentFocus view:" + this.getCurrentFocus() + ",mGridView Visibility:" + moveFrameGridView.getVisibility());

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.logDebug("VodShoucangListActivity", "onResume,mGridView:" + moveFrameGridView);
        // Redraws items that may have changed while another screen was on top.
        if (mVodSpaceAdapter != null) {
            mVodSpaceAdapter.notifyDataSetChanged();
        }
        // Paired with unregisterObserver in onStop, so replies arrive only while the screen is
        // started.
        mVodPlayManager.registerObserver(mCallBackHandler);

        // Delayed by 100 ms so the grid has laid out before the stored index is selected again.
        mCallBackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                moveFrameGridView.selectItem(selectPostion);

            }
        },100);
        com.a.a.c.a("VodShoucangListActivity");
        com.a.a.c.b(this);
    }

    /**
     * DOWN is swallowed once list size >= person_total_count and the total is nonzero; RIGHT is
     * swallowed on the last record. Other keys pass only when more than 200 ms have passed since
     * the last accepted key and data is COMPLETE, and Back always passes. Example: a key accepted
     * at 1000 ms, then one at 1150 is dropped and one at 1250 is accepted.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 200毫秒内的点击按键会被忽略
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && mVodSpaceData.list.size() >= person_total_count && person_total_count != 0) {
            LogUtil.logDebug("VodShoucangListActivity", "onKeyDown keyCode =" + keyCode + ", all fetched!");
            return true;
        }
        
        if (moveFrameGridView.getCurrentPosition() == person_total_count - 1 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        	  LogUtil.logDebug("VodShoucangListActivity", "onKeyDown keyCode =" + keyCode + ", all fetched!");
        	return true;
		}else{
            LogUtil.logDebug("VodShoucangListActivity", "onKeyDown keyCode = " + keyCode + " event = " + event.getAction() + ",curfocus:" + this.getCurrentFocus() +",mVodSpaceData.list.size():" + mVodSpaceData.list.size()+ ", person_total_count:"+person_total_count);

			synchronized (this) {
				if ((System.currentTimeMillis() - mKeyTime > KEY_INTERVEL && mDataStaus == DataStatus.COMPLETE)
						|| keyCode == KeyEvent.KEYCODE_BACK) {
					mKeyTime = System.currentTimeMillis();
				} else {
					LogUtil.logDebug("VodShoucangListActivity", "onKeyDown LastTime = " + mKeyTime
							+ " -- current time = " + System.currentTimeMillis());
					return true;
				}
			}
		}
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.logDebug("VodShoucangListActivity", "onPause");
        com.a.a.c.b("VodShoucangListActivity");
        com.a.a.c.a(this);
        
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.logDebug("VodShoucangListActivity", "onStop");
        // Stops delivery of manager replies to this handler while the screen is not visible.
        mVodPlayManager.unregisterObserver(mCallBackHandler);
    }

    @Override
    protected void onDestroy() {
        LogUtil.logDebug("VodShoucangListActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Reload used by the retry dialog: it empties the list, resets the offset to 0 and requests
     * the first page with kind 0, which replaces the list.
     */
    public void reQuestHistoryList() {
        LogUtil.logDebug("VodShoucangListActivity", "reQuestHistoryList mVodSpaceData" + mVodSpaceData);
        if (mVodSpaceData != null && mVodSpaceData.list != null) {
            mVodSpaceData.list.clear();
            mReqOffset = 0;
        }
        if (mVodSpaceData == null || mVodSpaceData.list == null || mVodSpaceData.list.size() == 0) {
            showUI(UiState.SHOW_LOADING);
            mVodPlayManager.commitOrCreate(REQ_NUM, mReqOffset, 0, mFolderId, mCallBackHandler);
        }
    }

    /**
     * Cancel marks the result "Failed" and closes the screen; retry reloads the list from the
     * start. A ToastUtil instance is needed because DialogButtonListener is created as an inner
     * class of it.
     */
    private void ShowTryDialog(String msg) {
        ToastUtil toastUtil = new ToastUtil();
        ToastUtil.showConfirmDialog(VodShoucangListActivity.this, msg, "取消", "重试", toastUtil.new DialogButtonListener() {
            @Override
            public void onClick(View v) {
                returnCode = "Failed";
                finish();
            }
        }, toastUtil.new DialogButtonListener() {
            @Override
            public void onClick(View v) {
                reQuestHistoryList();
            }
        }, null);
    }

    /**
     * Logs out, then logs in again with the saved account. It stops after the logout when either
     * saved value is null.
     */
    private void reLogin() {
        UserManager.getInstance().logout(false, false);
        String name = UserManager.getInstance().getSavedAccount();
        String passwd = UserManager.getInstance().getSavedPassword();
        if (name == null || passwd == null) return;
        UserManager.getInstance().login(name, passwd);
    }

    /**
     * Always hides the load-more alert and closes any open dialog. During a next-page load, only
     * code 1 ends the screen and every other code is ignored. Otherwise, for list replies 1000 and
     * 1016, -20100, -20002 and unknown codes offer the retry dialog, 1 shows a toast and finishes
     * with "Failed", and 4 shows a toast only. Other types, such as a failed delete 1007, get no
     * further handling here.
     */
    private void handleFailure(int type, int fail) {
        LogUtil.logDebug("failure", "type:" + type + ",fail:" + fail);
        alert.setVisibility(View.GONE);
        if (fail != 0) {
            if (mDialog != null) {
                ToastUtil.dismissDialog(mDialog);
                mDialog = null;
            }
            if (mUpdateDataStatus == UpdateStatus.UPDATELOADING) {
                switch (fail) {

                    case 1:
                        returnCode = "Failed";
                        finish();
                        break;
                    default:
                        break;
                }
            } else {
                switch (type) {
                    case 1016:
                    case 1000:
                        switch (fail) {
                            case -20100:
                                ShowTryDialog(mFolderId == 0 ? "获取云播记录失败(网络异常)" : "获取文件夹列表失败(网络异常)");
                                break;
                            case -20002:
                                ShowTryDialog(mFolderId == 0 ? "获取云播记录失败(网络超时)" : "获取文件夹列表失败(网络超时)");
                                break;
                            case 1:
                                ToastUtil.showToast(this, mFolderId == 0 ? "抱歉,获取云播记录失败(Session过期),请重新登录" : "抱歉,获取文件夹列表失败(Session过期),请重新登录", Toast.LENGTH_SHORT);
                                returnCode = "Failed";
                                finish();
                                break;
                            case 4:
                                ToastUtil.showToast(this, mFolderId == 0 ? "抱歉,获取云播记录失败(登录IP过多)" : "抱歉,获取文件夹列表失败(登录IP过多)", Toast.LENGTH_SHORT);
                                break;
                            default:
                                ShowTryDialog(mFolderId == 0 ? "抱歉,获取云播记录失败(错误码:" + fail + ")" : "抱歉,获取文件夹列表失败(错误码:" + fail + ")");
                                break;
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Routed through finish so the result intent is set.
        finish();
    }

    // Shakes the focused item when the focus cannot move further in the pressed direction.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
		// Despite its name, keyCode holds the event action. The outer switch handles only
		// ACTION_DOWN, and the inner switch reads the actual key.
		final int keyCode = event.getAction();
		final int currentIndex = moveFrameGridView.getCurrentPosition();
		final int first_visable = moveFrameGridView.getFirstVisiblePosition();
		moveFrameGridView.getLastVisiblePosition(); 
		// The column count doubles as the number of items per row in the row arithmetic below.
		final int item_num_per_page = moveFrameGridView.getColumnCount(); 
		// 最后一页
		int lastindex = moveFrameGridView.getCount();
		// True when the current row is the row of index count-2. Example: 4 columns and count 10
		// give (10-2)/4 = 2; index 9 gives row 2, so the result is true, while index 5 gives row
		// 1, so it is false.
		Boolean islastpage = (currentIndex / item_num_per_page) == ((lastindex - 2) / item_num_per_page);
		// Child views are indexed from the first visible item, so the offset is subtracted to
		// reach the focused view.
		View view = moveFrameGridView.getChildAt(currentIndex
				- moveFrameGridView.getFirstVisiblePosition());

		switch (keyCode) {
			case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
					case KeyEvent.KEYCODE_DPAD_UP:
						// UP is consumed in the first row, after the shake.
						if (moveFrameGridView.hasFocus() && currentIndex < item_num_per_page) {
							ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN, view,this);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						if (moveFrameGridView.hasFocus()) {
							// DOWN on the last row shakes but is not consumed. Its break leaves
							// only the inner switch, so control falls into the outer default and
							// the event is still dispatched.
							if (islastpage) {
								ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN, view,this);
							}
						}
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						if (moveFrameGridView.hasFocus()
								&& currentIndex == first_visable) {
							ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT,
									view, this);
							return true;
						}
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						if (moveFrameGridView.hasFocus()
								&& currentIndex == lastindex - 1) {
							ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT, view, this);
							return true;
						}
						break;
					default:
						return super.dispatchKeyEvent(event);
				}
			default:
				return super.dispatchKeyEvent(event);
		}
	}

}
