/*
 * Shows the sub-tasks of one BT task in a grid and plays the clicked entry, taking the list from
 * VodPlayManager's cache or from a later handler message. onCreate reads the info hash, source URL
 * and name from the intent; a cached list is shown at once, while a null cache shows loading and
 * calls deleteRecord, after which message 1008 on mCallBackHandler brings the list or a failure
 * code. showUI switches between list, loading, empty and error states, and an empty list closes
 * the screen. Failures go to handleFailure, whose retry dialog restarts the request through
 * reQuestHistoryList, and every exit returns returnCode through finish.
 */
package com.cyvolio.cloud.action.vodplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.sdk.Analytics;
import com.cyvolio.cloud.TVCloudActivity;
import com.cyvolio.cloud.menu.adapter.ContextualUndoAdapter;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VodPlayManager;
import com.cyvolio.cloud.model.VodBtAdapter;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.StatisticsReporter.ModuleId;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.widget.CommonHeaderView;
import com.cyvolio.cloud.widget.SlideGridView;
import com.cyvolio.tvcloud.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class VodBtListActivity extends Activity{
	String TAG = VodBtListActivity.class.getSimpleName();
    /**
     * String ids of the operations offered for this list, chosen in onCreate from the module the
     * user came from.
     */
    int[] operate_text_ids;
	enum UiState {
		SHOW_LIST,
	    SHOW_LOADING,
	    SHOW_ERROR_TIP,
	    SHOW_EMPTY_TIP
	    }
	
	private float mScaleValue = 1.1f;
	private int mBtFromUI;
	private String mBtInfoHash;
	private String mBtOrinUrl;
	private String mBtFileName;
	/**
	 * Sub-task list shown by the grid; null means not yet loaded, and an empty list closes the
	 * screen through showUI.
	 */
	private List<DownloadTaskInfo> mListData;
	private VodBtAdapter mVodBtAdapter;
	private UiState mCurrentUiState;
	private CommonHeaderView mTvTitle;
	private SlideGridView mGridView;
	private ContextualUndoAdapter<DownloadTaskInfo> mContextualUndoAdapter;
	private VodPlayManager mVodPlayManager;
	private ProgressBarDialog mDialog;
	private PlaybackLauncher mPlayAdapter;
	/**
	 * Result sent back by finish; set to "Failed" on cancel from the retry dialog and on an
	 * expired session.
	 */
	String returnCode = "Succeed";
	private final ModuleId mCurrentModuleId = ModuleId.CloudSpace;
	private View mfatherView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vod_bt_list_main);
		mfatherView = findViewById(R.id.father_layout);
		LogUtil.logDebug(TAG, "onCreate:" + this);
		initViews();
		mVodPlayManager = VodPlayManager.getInstance();
		mVodPlayManager.registerObserver(mCallBackHandler);
		Bundle bundle = getIntent().getExtras();
		mBtFromUI = bundle.getInt("ac_bt_from_ui",
				ModuleId.Default.getValue());
		mBtInfoHash = bundle.getString("ac_bt_infohash");
		mBtOrinUrl = bundle.getString("ac_bt_orin_url");
		mListData = mVodPlayManager.getCachedList(mBtInfoHash);
		LogUtil.logDebug(TAG, "onCreate mListData:" + mListData);
		mBtFileName = bundle.getString("ac_bt_name");
		try {
			// The name arrives URL-encoded; on an IllegalArgumentException the still-encoded name
			// is kept as the title.
			mBtFileName = URLDecoder.decode(mBtFileName, "utf-8");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mTvTitle.setTitle(mBtFileName);
		if (mListData == null) {
			showUI(UiState.SHOW_LOADING);
			LogUtil.logDebug(TAG, "onCreate reqSubBt");
			mVodPlayManager.deleteRecord(mBtInfoHash);
		} else if(mListData.size() == 0){
			showUI(UiState.SHOW_EMPTY_TIP);
		} else {
			showUI(UiState.SHOW_LIST);
			notifyDataChanged();
		}
		mPlayAdapter = new PlaybackLauncher(this);
		
		  // Search and shake-user sources offer collect and download, shake-mine-file offers only
		  // download, and every other source offers share and download.
		  if(mBtFromUI == ModuleId.Search_Engine.getValue() || mBtFromUI ==
		  ModuleId.ShakeUser.getValue()) { operate_text_ids = new
		  int[]{R.string.operate_collect, R.string.operate_download}; } else
		  if(mBtFromUI == ModuleId.ShakeMineFile.getValue()){ operate_text_ids = new
		  int[]{R.string.operate_download}; } else{ operate_text_ids = new
		  int[]{R.string.operate_share, R.string.operate_download}; }
		 
	}
	
	private void initViews() {
		TextView tips = (TextView) findViewById(R.id.tv_loading);
		tips.setText("正在获取BT子任务");
		mTvTitle = (CommonHeaderView) findViewById(R.id.tv_title);
		mGridView = (SlideGridView) findViewById(R.id.gridview_bt);
		mGridView.setSelected(true);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position <= mListData.size()) {
					DownloadTaskInfo downloadTaskInfo = mVodBtAdapter
							.getVodItem(position);
					// Before playing, the item gets the BT source URL, or the string "null" when
					// none was passed, and the BT name as sign, falling back to its own file name;
					// the whole list then goes to PlaybackLauncher starting at the clicked
					// position under the CloudSpace module id.
					if (downloadTaskInfo != null) {
						downloadTaskInfo.srcUrl = mBtOrinUrl;
						downloadTaskInfo.sign = mBtFileName;
						if (downloadTaskInfo.srcUrl == null) {
							downloadTaskInfo.srcUrl = "null";
						}
						if (downloadTaskInfo.sign == null) {
							downloadTaskInfo.sign = downloadTaskInfo.fileName;
						}
						mPlayAdapter.playMovieList((ArrayList) mListData,
								position, mCurrentModuleId.getValue());
					}
				}
			}
		});

		mGridView
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						
						LogUtil.logWarn(TAG, "onItemSelected parent = " + parent + " view = " + view +
								" position = " + position + " id = " + id);
						
						// Only one item scrolls its text at a time: the previous selection goes
						// back to an end ellipsis, and the newly selected view gets a marquee and
						// becomes lastView for the next change.
						if(lastView != null) {
							TextView tv = (TextView)lastView.findViewById(R.id.item_text);
							tv.setEllipsize(TextUtils.TruncateAt.END);
							tv.setMarqueeRepeatLimit(0);
						}
						View _view = mGridView.getSelectedView();
						LogUtil.logWarn(TAG, "onItemSelected view = " + _view + " count = " + mGridView.getCount());
						if(_view != null){
							TextView tv = (TextView)_view.findViewById(R.id.item_text);
							tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						    tv.setMarqueeRepeatLimit(10000);
						    lastView = _view;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						LogUtil.logDebug("onItemSelected", "parent:" + parent);
						lastView = null;
					}
				});
	}
	
    /**
     * Grid item whose text currently scrolls as a marquee; set on selection and by the delayed
     * task in notifyDataChanged.
     */
    private View lastView = null;

	private Handler mCallBackHandler = new Handler() {
		public void handleMessage(Message msg) {
			LogUtil.logDebug(TAG, "handleMessage:" + msg.what
					+ ",fail_code:" + msg.arg1);
			// Any nonzero arg1 is a failure code and goes to handleFailure; only arg1 == 0 reaches
			// the switch.
			if (msg.arg1 != 0) {
				 handleFailure(msg.what, msg.arg1);
			} else {
				switch (msg.what) {
				case 1008:
					if (msg.arg1 == -20100) {
						if (mListData != null) {
							if (mListData.size() == 0) {
								showUI(UiState.SHOW_EMPTY_TIP);
							} else {
								showUI(UiState.SHOW_LIST);
									
							}
						} else {
							showUI(UiState.SHOW_ERROR_TIP);
						}
					} else if (msg.arg1 == 0) {
						// A successful result replaces the list; clearing the adapter makes
						// notifyDataChanged build a new one around this list instead of notifying
						// the old one, which still holds the previous list.
						mListData = (List<DownloadTaskInfo>) msg.obj;
						if(mListData.size() == 0){
							showUI(UiState.SHOW_EMPTY_TIP);
						}else {
							mVodBtAdapter = null;
							notifyDataChanged();
							showUI(UiState.SHOW_LIST);
						}
					} else {
						showUI(UiState.SHOW_ERROR_TIP);
					}
					break;

				}

			}
		};
	};
	
	private void notifyDataChanged() {
		LogUtil.logWarn(TAG, "notifyDataChanged mListData = " + (mListData == null ? "null" : mListData.size()) + " mVodBtAdapter = " + mVodBtAdapter);
		// The adapter is created around the current list when none is held. Later calls only notify it.
		if (mVodBtAdapter == null) {
			mVodBtAdapter = new VodBtAdapter(mListData, VodBtAdapter.viewTypeItem);
			mGridView.setAdapter(mVodBtAdapter);
			// After 500 ms, if the grid has items, its first child gets the marquee and becomes
			// lastView, so the first selection change can reset it.
			mCallBackHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(mGridView.getCount() > 0 ){
						View _view = mGridView.getChildAt(0);
						if(_view != null){
							TextView tv = (TextView)_view.findViewById(R.id.item_text);
							tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						    tv.setMarqueeRepeatLimit(10000);
						    lastView = _view;
						}
						
					}
					
				}
			}, 500);
			
			
		} else {
			mVodBtAdapter.notifyDataSetChanged();
		}
	}

	private void showUI(UiState ui_state) {
		mCurrentUiState = ui_state;
		LogUtil.logDebug(TAG, "mGridView:" + mGridView
				+ ",Visibility:" + mGridView.getVisibility()
				+ ",ui_state:" + ui_state 
				+ ",mfatherView Visibility:" + mfatherView.getVisibility());
		mGridView.setVisibility((ui_state == UiState.SHOW_LIST ? View.VISIBLE
				: View.GONE));
		if (ui_state == UiState.SHOW_LOADING) {
			LogUtil.logDebug("showUI", "ui_state:" + ui_state
					+ ",SHOW_LOADING");
			// Loading replaces mDialog with a new progress dialog after ToastUtil.resetDialog; the
			// list, empty and error states dismiss it.
			ToastUtil.resetDialog();
			mDialog = new ProgressBarDialog(this);
			ToastUtil.showProgress(mDialog,
					"正在获取云播任务");
		} else if (ui_state == UiState.SHOW_LIST) {
			mfatherView.setVisibility(View.VISIBLE);
			ToastUtil.dismissDialog(mDialog);
		} else if (ui_state == UiState.SHOW_EMPTY_TIP) {
			ToastUtil.dismissDialog(mDialog);
			ToastUtil.showToast(this, "云端下载中，请稍等",
					Toast.LENGTH_SHORT);
			//BT子任务为空情况下，要求自动返回到上一层;
			finish();
		} else if (ui_state == UiState.SHOW_ERROR_TIP) {
			ToastUtil.dismissDialog(mDialog);
		}
		if (mGridView.getVisibility() == View.VISIBLE) {
			// requestFocus is called while this log message is built, so removing the log call
			// would also remove the focus request.
			LogUtil.logDebug(TAG, "mGridView requestFocus:"
					+ mGridView.requestFocus() + ",ui_state:" + ui_state);
		}
		getCurrentFocus();
	}
	@Override
	public  void finish() {
		// Every exit, including back and the empty-list case, sets ACTIVITY_RETCODE with
		// returnCode under RETURN_CODE_STRING before closing.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString(TVCloudActivity.RETURN_CODE_STRING, returnCode);
		intent.putExtras(bundle);
		this.setResult(TVCloudActivity.ACTIVITY_RETCODE, intent);
		LogUtil.logDebug(TAG, "finish");
		super.finish();
	};

	protected void onResume() {
		super.onResume();
		LogUtil.logDebug(TAG, "onResume");
		mVodPlayManager.registerObserver(mCallBackHandler);
		Analytics.onPageStart(TAG);
		Analytics.onResume(this);
	};

	protected void onPause() {
		super.onPause();
		LogUtil.logDebug(TAG, "onPause");
		Analytics.onPageEnd(TAG);
		Analytics.onPause(this);

	};

	protected void onStop() {
		super.onStop();
		LogUtil.logDebug(TAG, "onStop");
		mVodPlayManager.unregisterObserver(mCallBackHandler);
	};

	protected void onDestroy() {
		LogUtil.logDebug(TAG, "onDestroy");
		super.onDestroy();
	};
    
	public void reQuestHistoryList(){
		LogUtil.logDebug(TAG, "reQuestHistoryList mListData:" + mListData);
		if (mListData != null) {
			// Clearing the list makes the check below always true, so a retry always shows loading
			// and repeats the deleteRecord request; the result comes back again as message 1008.
			mListData.clear();
		}
		if (mListData == null || mListData.size() == 0) {
			showUI(UiState.SHOW_LOADING);
			mVodPlayManager.deleteRecord(mBtInfoHash);
		}
	}
	/**
	 * Offers cancel and retry: cancel finishes with returnCode "Failed", and retry calls
	 * reQuestHistoryList.
	 */
	private void ShowTryDialog(String hintstr) {
		ToastUtil utdialog = new ToastUtil();
		ToastUtil.showConfirmDialog(this, hintstr,
				"取消", "重试",
				utdialog.new DialogButtonListener() {

					@Override
					public void onClick(View v) {
						returnCode = "Failed";
						finish();
					}
				}, utdialog.new DialogButtonListener() {

					@Override
					public void onClick(View v) {
						reQuestHistoryList();

					}
				}, null);
	}
	
	private void reLogin(){
		// Logs out, then logs in again only when both a saved account and a saved password exist.
		UserManager.getInstance().logout(false, false);
		String account = UserManager.getInstance().getSavedAccount();
		String passward = UserManager.getInstance().getSavedPassword();
		if (account != null && passward != null) {
			UserManager.getInstance().login(account, passward);
		}
	}
	
	private void handleFailure(int what, int fail_code) {
		if (fail_code == 0)
			return;
		// The loading dialog is dismissed before any message or dialog is shown for the failure.
		if (mDialog != null) {
			ToastUtil.dismissDialog(mDialog);
			mDialog = null;
		}
		switch (what) {
		case 1008:
			// For message 1008, network errors and unknown codes offer a retry, with the code
			// shown for unknown ones; code 1, an expired session, ends the screen with "Failed";
			// code 4 only shows a toast and leaves the screen open.
			switch (fail_code) {
			case -20100:
				ShowTryDialog("获取云播BT列表失败(网络异常)");
				break;
			case -20002:// 网络异常超时
				ShowTryDialog("获取云播BT列表失败(网络超时)");
				break;
			case 1:
				ToastUtil
						.showToast(this,
								"抱歉,获取云播BT列表失败(Session过期),请重新登录",
								Toast.LENGTH_SHORT);
				returnCode = "Failed";
				finish();
				break;

			case 4:
				ToastUtil
						.showToast(this,
								"抱歉,获取云播BT列表失败(登录IP过多)",
								Toast.LENGTH_SHORT);
				break;

			default:
				ShowTryDialog("抱歉,获取云播BT列表失败(错误码:"
						+ fail_code + ")");
				break;
			}
		default:
			break;
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		boolean callSuper = true;		
			// The edge checks use the grid's selected position and column count; the selected
			// child's index is its position minus the first visible position.
			int selectedItemPosition = mGridView.getSelectedItemPosition();
			int numColumns = mGridView.getNumColumns();		
			int count = mGridView.getCount();
			View selectedView = mGridView.getChildAt(selectedItemPosition - mGridView.getFirstVisiblePosition());
			if (action == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_UP:
					// Up on the first row, where the position is below numColumns, shakes the item
					// and consumes the key.
					if (mGridView.hasFocus() && selectedItemPosition < numColumns) {
						ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN, selectedView, this);
						callSuper = false;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// Down compares row numbers: with 7 items in 3 columns the last row is (7-1)/3
					// = 2, so position 6, in row 6/3 = 2, shakes.
					if(mGridView.hasFocus() && (selectedItemPosition/numColumns == (count-1)/numColumns)){
						// 最后一行只抖动提示，按键仍交给系统处理
						ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN, selectedView, this);
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					 if(mGridView.hasFocus()){
					 	boolean isLast = mGridView.getSelectedItemPosition() == mGridView.getCount() -1;
						// Right is blocked in the last column or on the last item: with 3 columns,
						// position 5 gives 5 % 3 = 2, the last column, and in a 7-item grid
						// position 6 is the last item.
						if ((selectedItemPosition % numColumns == numColumns -1) || isLast) {
							ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT, selectedView, this);
							callSuper = false;
						}
					}					
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if(mGridView.hasFocus() &&  selectedItemPosition % numColumns == 0){
						ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT, selectedView, this);
						callSuper = false;
					}
					break;
				}
				// A blocked key returns true without reaching the super dispatch; other down keys
				// and all non-down actions go to super.dispatchKeyEvent.
				if (!callSuper) {
					// 已处理的按键视为已消费
					callSuper = true;					
				} else {
					callSuper = super.dispatchKeyEvent(event);
				}
			} else {
				callSuper = super.dispatchKeyEvent(event);
			}
		return callSuper;
	}
	@Override
	public void onBackPressed() {
		// Back goes through finish so the caller still receives returnCode.
		finish();
	}
 
}
