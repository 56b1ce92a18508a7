/*
 * Shows a focusable grid of special topics loaded from the shared data repository and opens a
 * detail screen for the clicked topic. reqSepcialTopicList schedules a delayed progress-dialog
 * message and passes mMainHandler to the repository; the reply arrives on that handler and goes to
 * onLoadFinished. onLoadFinished closes the dialog, appends to or replaces mChannelResult, and
 * creates or refreshes the adapter, which reads that shared result on every call. On failure a
 * retry dialog repeats the request, and its cancel callback closes the activity. dispatchKeyEvent
 * shakes the selected cell when a D-pad press would leave the grid's edge.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.model.SpecialTopicListResult;
import com.cyvolio.cloud.model.SpecialTopicListResultNode;
import com.cyvolio.cloud.model.TVConfig;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.cloud.widget.OptionMenuPopup;
import com.cyvolio.tvcloud.R;

import java.util.Objects;

public class SpecialTopicActivity extends Activity {

	/**
	 * Log tag passed to LogUtil; it is the fully qualified class name.
	 */
	String TAG = SpecialTopicActivity.class.getName();
	
	final String TAG_ALL = "全部";
	final String TAG_NBSP = " ";
	final String TAG_EMPTY = "";
	/**
	 * Both dialog codes are negative, so they never collide with the positive load-result code
	 * that the handler also receives.
	 */
	final int DIALOG_SHOW = -1;
	final int DIALOG_DISMISS = -2;
	/**
	 * Handler delays are in milliseconds, so the progress dialog is requested 10 ms after a load
	 * starts.
	 */
	final int PROGRESS_DELAY_TIME = 10;
	
    LayoutInflater inflater;
    BitmapImageLoader imageFetcher;
    TVConfig mTVConfig;
    CloudDataRepository mMediaLibManager;
    
    FocusedGridView mFocusedGridView;
    /**
     * Shared by onLoadFinished, which appends to or replaces it, and by the adapter, which reads
     * its nodes on every call.
     */
    SpecialTopicListResult mChannelResult = new SpecialTopicListResult();
    
    private enum DataStatus{
    	LOADING,
    	COMPLETE
    };
    /**
     * Reset to COMPLETE under the activity's lock at the end of every onLoadFinished, whether the
     * load succeeded or failed.
     */
    private DataStatus mDataStaus = DataStatus.COMPLETE;
    
    private enum UpdateStatus {NONE, UPDATELOADING, UPDATECOMPLETE};
    private UpdateStatus mUpdateDataStatus = UpdateStatus.NONE;
    
    //当前页数
  	private int mCurrentReqPage = 0;
  	//上一次页数
  	private int mPreviousReqPage = 0;
  	
  	/**
  	 * 统计上报器
  	 */
  	private StatisticsReporter statisticalReport;
    
    /**
     * 菜单弹出窗口
     */
    private OptionMenuPopup mOptionsMenuWindow;

    /**
     * 进度显示窗口
     */
    private ProgressBarDialog mDialog;

    /**
     * 消息处理类
     */
    @SuppressLint("HandlerLeak")
	Handler mMainHandler = new Handler() {
        // Built with no looper argument during field setup, so the handler is bound to the main
        // thread and each case here may touch views.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Result code for the list request; this handler is the one passed to
                // requestSpecialTopicList.
                case 18800216:
                    onLoadFinished(msg);
                    break;
                
                case DIALOG_SHOW:
                	LogUtil.logDebug(TAG, "mMainHandler DIALOG_SHOW");
                	trigProgressDialog(true);
                	break;
                	
                case DIALOG_DISMISS:
                	LogUtil.logDebug(TAG, "mMainHandler DIALOG_DISMISS");
                	// Drops a DIALOG_SHOW that is still pending, so a reply arriving within the 10
                	// ms delay never leaves a dialog open after the load has ended.
                	mMainHandler.removeMessages(DIALOG_SHOW);
                	trigProgressDialog(false);
                	break;
            }
        }
    };
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_specialtopic);
        
        mMediaLibManager = CloudDataRepository.getInstance();
        
        inflater = LayoutInflater.from(getApplicationContext());
        imageFetcher = new BitmapImageLoader(getApplicationContext());
        // Placeholder resource given to the image loader for grid posters.
        imageFetcher.setLoadingImage(R.drawable.default_special_item);
        
        //获取统计上报实例
        statisticalReport = StatisticsReporter.getInstance();
        
        initViews();
        
        // Shadows the application-context field with an activity-context inflater, which is used
        // only for the menu popup.
        LayoutInflater inflater = LayoutInflater.from(this);
        View barview = findViewById(android.R.id.content);
        mOptionsMenuWindow = new OptionMenuPopup(this, inflater, barview);
        
        // 请求专题列表
        reqSepcialTopicList();

    }
    
    @Override
	protected void onStart() {
		super.onStart();
	}
	
    
    @Override
    protected void onResume() {
        super.onResume();
        // Page-start and page-end tracking is paired across onResume and onPause under the same
        // page name.
        com.analytics.agent.Analytics.onPageStart("SpecialTopicActivity");
		com.analytics.agent.Analytics.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        com.analytics.agent.Analytics.onPageEnd("SpecialTopicActivity");
		com.analytics.agent.Analytics.onPause(this);
    }
    
    /**
     * 初始化各视图组件
     */
    private void initViews() {
        // 数据显示进度条
    	mDialog = new ProgressBarDialog(this);
    	mUpdateDataStatus = UpdateStatus.NONE;
    	
    	mFocusedGridView = (FocusedGridView) findViewById(R.id.gridview_content);
        mFocusedGridView.setFocusDrawable(R.drawable.tui_grid_focus2);
        mFocusedGridView.setSelectedDrawable(R.drawable.tui_grid_focus2);
        // The focus drawable is drawn around the child view with this id, the same icon id used in
        // the item layout.
        mFocusedGridView.setFocusViewId(R.id.iv_app_icon);
        mFocusedGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
                // No network means a toast and no navigation, so the detail screen is never opened
                // offline.
                if (ToastUtil.isNetworkAvailable(SpecialTopicActivity.this)) {
                    // The node is looked up through the adapter, so the position maps onto the
                    // current mChannelResult list.
                    SpecialTopicListResultNode node = ((SpecialTopicGridAdapter)mFocusedGridView
							.getAdapter()).getNode(position);
                    
                    //上报点击信息
    				statisticalReport.reportTopicClick(node.topicid, node.title);
					Intent intent = new Intent(SpecialTopicActivity.this, SpecialTopicDetailActivity.class);

					LogUtil.logDebug(TAG, "onItemClick movieid = " + node.topicid);
					// The detail activity receives only the topic id, under the key "topicid".
					intent.putExtra("topicid", node.topicid);
					startActivity(intent);
		        
		        } else {
					ToastUtil.showToast(SpecialTopicActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
		        }
			}
        });
    }
    
    /**
     * Appends className straight after a fixed base address, then the page and size parameters;
     * for example page 2 with size 20 ends the string with "&page=2&pagesize=20".
     */
    public String getQueryUrl(String className, int pageIndex, int pageOffset){
    	StringBuilder queryUrlBuilder = new StringBuilder();
		queryUrlBuilder.append("http://media.example")
		.append(className)
		.append("&page=").append(String.valueOf(pageIndex))
		.append("&pagesize=").append(String.valueOf(pageOffset));
		return queryUrlBuilder.toString();
    }
    
    /**
     * 网络数据获取完毕事件处理
     * 
     * @param msg
     *            消息
     */
    private void onLoadFinished(Message msg) {
    	// Dismissal is posted before anything else, so the dialog closes on both the success and
    	// the error paths.
    	mMainHandler.sendEmptyMessage(DIALOG_DISMISS);
    	
        // arg1 carries the error number, and zero means success.
        int errorno = msg.arg1;
        if (errorno == 0) {
            // The result is read from the message Bundle under the class's own name as the key.
            SpecialTopicListResult result = (SpecialTopicListResult) msg.getData().get(
            		SpecialTopicListResult.class.getName());
            
            // A later page is appended, and anything else replaces the list; for example current 1
            // against previous 0 appends, while 0 against 0 replaces.
            if (mCurrentReqPage > mPreviousReqPage) {
				mChannelResult.nodes.addAll(result.nodes);
			} else {
				mChannelResult = result;
			}
            LogUtil.logDebug("dev", "size:" + mChannelResult.nodes.size());
            
            // The first successful reply creates and attaches the adapter; later replies only
            // notify it, because it reads mChannelResult directly.
            if (mSpecialGridViewAdapter == null) {
            	
            	mSpecialGridViewAdapter = new SpecialTopicGridAdapter();
    			mFocusedGridView.setAdapter(mSpecialGridViewAdapter);
    		} else {
                mSpecialGridViewAdapter.notifyDataSetChanged();
                if (mFocusedGridView.getVisibility() == View.VISIBLE) {
                	// While the grid is shown, it is fed a synthetic DPAD_DOWN press after the
                	// refresh.
                	mFocusedGridView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
				}
    		}

            // An empty result shows a toast and hides the grid; otherwise the grid is made visible
            // again.
            if(mChannelResult.nodes.size() == 0){
    			ToastUtil.showToast(getApplicationContext(), "没找到匹配的内容", Toast.LENGTH_SHORT);
    			mFocusedGridView.setVisibility(View.GONE);
    		}else{
    			mFocusedGridView.setVisibility(View.VISIBLE);
    		}
        } else {
        	ShowTryDialog("获取专题列表失败(错误码" + errorno + ")");
        	// Rolls back a failed page step; for example current 3 and previous 2 become 2 and 2,
        	// so a retry starts from the same state.
        	if (mCurrentReqPage > mPreviousReqPage) {
        		--mCurrentReqPage;
        		mPreviousReqPage = mCurrentReqPage;
        	}
        }
        
        LogUtil.logDebug(TAG, "onRefreshComplete");
        mUpdateDataStatus = UpdateStatus.UPDATECOMPLETE;
        synchronized (this) {
        	mDataStaus = DataStatus.COMPLETE;
		}
    }
    
    /**
     * The left button does nothing, the right button shows progress and repeats the request, and
     * cancelling the dialog finishes the activity.
     */
    private void ShowTryDialog(String errorStr){
    	ToastUtil toastUtil = new ToastUtil();
    	ToastUtil.showConfirmDialog(SpecialTopicActivity.this, errorStr, "取消", "重试", Objects.requireNonNull(toastUtil).new DialogButtonListener(){
    		@Override
    		public void onClick(View view) {
    			
    		}
    	}, Objects.requireNonNull(toastUtil).new DialogButtonListener(){
    		@Override
    		public void onClick(View view) {
    			mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW, PROGRESS_DELAY_TIME);
    			reqSepcialTopicList();
    		}
    	}, new ToastUtil.DialogCallback() {
            public void onCancel() {
            	finish();
            }
        });
    }
    /**
     * 触发进度条显示/隐藏
     * 
     * @param bShow
     *            是否显示
     */
    private void trigProgressDialog(boolean bShow) {
        if (mDialog != null) {
            if (bShow) {
                // Guards against calling show on a dialog that is already visible when several
                // DIALOG_SHOW messages arrive.
                if(!mDialog.isShowing()){
    				mDialog.show();
    			}
            } else {
                mDialog.dismiss();
            }
        }
    }
    
    /**
     * 请求专题列表数据
     */
    final void reqSepcialTopicList() {
        // Progress is delayed rather than shown at once, so a DIALOG_DISMISS that arrives first
        // can cancel it.
        mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW, PROGRESS_DELAY_TIME);
        mMediaLibManager.requestSpecialTopicList(mMainHandler);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Reads the outer mChannelResult on every call, so after the field is replaced a
     * notifyDataSetChanged is enough to show the new list.
     */
    class SpecialTopicGridAdapter extends BaseAdapter {

        public Object getItem(int position) {
            return getNode(position);
        }
        @Override
        public int getCount() {
            return mChannelResult.nodes.size();
        }
        
        public SpecialTopicListResultNode getNode(int position) {
            return mChannelResult.nodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, so the click listener's id equals its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	GridItemViewHolder holder;

    		
    		// Only new views are inflated and given a holder; recycled views reuse the holder
    		// stored in their tag.
    		if (convertView == null) {
    			convertView = inflater.inflate(R.layout.layout_special_list, null);
    			holder = new GridItemViewHolder();
    			holder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
    			holder.title = (TextView) convertView.findViewById(R.id.item_text);
    			
                convertView.setTag(holder);
    		} else {
    			holder = (GridItemViewHolder) convertView.getTag();
    		}

            SpecialTopicListResultNode node = getNode(position);
            LogUtil.logDebug("dev", "name:" + node.title + "  poster:" + node.poster + " id:" + node.topicid);
            holder.title.setText(node.title);
            String poster = node.poster;
            
			// Runs for every bind, so a recycled view gets the poster of its new node rather than
			// the old one.
			imageFetcher.loadImage(poster, holder.icon);

             return convertView;
        }
        
    	class GridItemViewHolder {
    		public ImageView icon;
    		public TextView title;
    	}
    
    }
    
    SpecialTopicGridAdapter mSpecialGridViewAdapter;
    
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		final int action = event.getAction();
		final int selcetionPosition = mFocusedGridView
				.getSelectedItemPosition();
		final int numColumns = mFocusedGridView.getNumColumns();
		final int countItem = mFocusedGridView.getCount();
		// Child indexes are relative to the first visible item, so the selected cell's view is
		// found by subtracting that position.
		View view = mFocusedGridView.getChildAt(selcetionPosition
				- mFocusedGridView.getFirstVisiblePosition());
		if (action == KeyEvent.ACTION_DOWN) {
			boolean handled = false;
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:

				if (mFocusedGridView.hasFocus()) {
					// 如果是多行显示 第一排不能往上移动
					if (selcetionPosition < numColumns) {
						ToastUtil.playShake(ShakeAnimation.ShakeDirection.UP_DOWN, view, this);
						handled = true;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				if (mFocusedGridView.hasFocus()) {

					// Compares the index of the last row with the selected row; with 10 items in 4
					// columns the last row is 9/4 = 2, and position 8 shakes but still passes the
					// key on.
					int dValue = ((countItem - 1) / numColumns);
					int selectRowValue = selcetionPosition / numColumns;
					// 最后一排只做抖动提示，按键仍交给默认处理
					if (dValue == selectRowValue) {
						ToastUtil.playShake(ShakeAnimation.ShakeDirection.UP_DOWN, view, this);
					}
				}
			}
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (mFocusedGridView.hasFocus()
						&& selcetionPosition == 0) {
					ToastUtil.playShake(ShakeAnimation.ShakeDirection.LEFT_RIGHT, view, this);
					handled = true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Only the last item consumes RIGHT, so a right press from the last cell never
				// leaves the grid.
				if (mFocusedGridView.hasFocus()
						&& (mFocusedGridView.getSelectedItemPosition() == mFocusedGridView
								.getCount() - 1)) {
					ToastUtil.playShake(ShakeAnimation.ShakeDirection.LEFT_RIGHT, view, this);
					handled = true;
				}
				break;
			}
			// Any edge case not consumed above goes to the normal dispatch, which includes
			// onKeyDown.
			return handled ? true : super.dispatchKeyEvent(event);
		}

		return super.dispatchKeyEvent(event);
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The MENU key opens the option popup built in onCreate and is consumed.
		if (KeyEvent.KEYCODE_MENU == keyCode) {
			LogUtil.logDebug("onKeyDown", "onkey menu");
			mOptionsMenuWindow.show();
			return true;
        }else{
        	return super.onKeyDown(keyCode, event);
        }
    }
}
