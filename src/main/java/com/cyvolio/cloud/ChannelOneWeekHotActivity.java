/*
 * Shows the weekly hot list in a focus grid supplied by SecBaseActivity. onCreate issues
 * requestWeeklyHot with mMainHandler as the reply target, and a progress dialog is scheduled 10 ms
 * later. The reply arrives as message 18800216 and goes to onLoadFinished. That method cancels or
 * dismisses the dialog, and it either replaces the result or appends to it depending on the page
 * counters. It creates or refreshes the adapter and toggles the grid for empty results. onRefresh
 * and onLoadFinished share the page counters and status fields, with the data status read and
 * written under the activity's lock. A failed load offers a retry dialog that repeats the request.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.ChannelSortedResult;
import com.cyvolio.cloud.model.ChannelSortedResultNode;
import com.cyvolio.cloud.model.TVConfig;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.widget.PLA_AdapterView;
import com.cyvolio.cloud.widget.SlideGridView;
import com.cyvolio.tvcloud.R;

public class ChannelOneWeekHotActivity extends SecBaseActivity implements SlideGridView.OnRefreshListener{

	String TAG = ChannelOneWeekHotActivity.class.getName();
	
	CloudDataRepository mMediaLibManager;
	BitmapImageLoader imageFetcher;
	
	TextView tv_filter_info;
	
	final String TAG_ALL = "全部";
	final String TAG_NBSP= " ";
	final String TAG_EMPTY = "";
	/**
	 * Negative message codes for the progress dialog, handled by mMainHandler alongside the load
	 * result code.
	 */
	final int DIALOG_SHOW= -1;
	final int DIALOG_DISMISS= -2;
	/**
	 * Delay in milliseconds before the dialog is shown, so a reply handled within it cancels the
	 * dialog before it appears.
	 */
	final int PROGRESS_DELAY_TIME= 10;
	
    TVConfig mTVConfig;
    
    /**
     * Written by onRefresh and onLoadFinished under synchronized(this); LOADING makes onRefresh
     * ignore further calls.
     */
    private enum DataStatus {
        LOADING, // 正在加载数据
        COMPLETE; // 数据加载完毕
    }
    
    private enum UpdateStatus {
        NONE, UPDATELOADING, UPDATECOMPLETE;
    }
	
	ChannelSortedResult mChannelResult = new ChannelSortedResult();
    private DataStatus mDataStaus = DataStatus.COMPLETE;
    private UpdateStatus mUpdateDataStatus = UpdateStatus.NONE;
    /**
     * onRefresh copies current into previous and then increments current, so current > previous
     * marks a next-page load whose result is appended.
     */
    private int mCurrentReqPage = 0;
    private int mPreviousReqPage = 0;
	
    private ProgressBarDialog mDialog; 
    
    WeekChannelAdapter mWeekChannelGridViewAdapter ;
    
    @SuppressLint("HandlerLeak")
	Handler mMainHandler = new Handler() {
        public void handleMessage(Message msg) {
        	switch (msg.what) {
            	default:
            		break; 
            	case DIALOG_DISMISS:
            		LogUtil.logDebug(TAG, "mMainHandler DIALOG_DISMISS");
            		// Dropping a pending DIALOG_SHOW first means a fast reply never flashes the
            		// dialog.
            		mMainHandler.removeMessages(DIALOG_SHOW);
            		trigProgressDialog(false);
            		break;
            	case DIALOG_SHOW:
            		LogUtil.logDebug(TAG, "mMainHandler DIALOG_SHOW");
            		trigProgressDialog(true);
            		break;
            	// weekly hot list loaded
        		case 18800216: 
        			onLoadFinished(msg); 
        			break;
        	}
	  }
    };

    boolean hasSet = false;
	  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMediaLibManager = CloudDataRepository.getInstance();
		imageFetcher = new BitmapImageLoader(getApplicationContext());
    	imageFetcher.prepare();
    	
    	// tv_title, tipsEdit, mFocusedGridView and inflater are not declared here and come from
    	// SecBaseActivity.
    	tv_title.setText("一周热播");
    	tipsEdit.setVisibility(View.INVISIBLE);
		initViews();
		
		// The first request happens here, so the initial page loads with mCurrentReqPage and
		// mPreviousReqPage both 0 and its result replaces the empty default.
		reqChannelSortedResult();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        com.a.a.c.a("ChannelOneWeekHotActivity");
		com.a.a.c.b(this);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        com.a.a.c.b("ChannelOneWeekHotActivity");
		com.a.a.c.a(this);
    }
		
	private void initViews() {
		
		mDialog = new ProgressBarDialog(this);
		mUpdateDataStatus= UpdateStatus.NONE;
		
		
		mFocusedGridView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> parent,
					View view, int position, long id) {
				// Offline clicks only show a toast; online clicks open the detail page by the
				// node's movieid.
				if(ToastUtil.isNetworkAvailable(ChannelOneWeekHotActivity.this)){
					ChannelSortedResultNode node = (ChannelSortedResultNode)mFocusedGridView.getAdapter().getItem(position);
	                LogUtil.logDebug(TAG, "onItemClick movieid = " + node.movieid);
	                VideoDetailManager.open(
	                    ChannelOneWeekHotActivity.this,
	                    new VideoDetailManager.DetailParams(node.movieid));
				}else{
					ToastUtil.showToast(ChannelOneWeekHotActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
				}
			}
		});
		// Remembers the last selected cell so that only the current selection's title runs as a
		// marquee.
		mFocusedGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			private View lastSelectedView = null;
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtil.logDebug("DDD", "parent:"+parent+",view:"+view+",position:"+position+",id:"+id);
				// The previous cell's title goes back to end-ellipsis before the new one starts
				// scrolling.
				if(lastSelectedView!=null){
					TextView t = ((TextView)lastSelectedView.findViewById(R.id.item_text));
					t.setEllipsize(TextUtils.TruncateAt.END);
					t.setMarqueeRepeatLimit(0);
				}
				if(view!=null){
					TextView t = ((TextView)view.findViewById(R.id.item_text));
					t.setEllipsize(TextUtils.TruncateAt.MARQUEE);
					t.setMarqueeRepeatLimit(10000);
					lastSelectedView = view;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				LogUtil.logDebug("DDD", "parent:"+parent);
				lastSelectedView = null;
			}
		});
		tv_filter_info = (TextView)findViewById(R.id.tv_filter_info);
	}
	
	/**
	 * Appends url and then the paging parameters. For example, url "?id=5", start 2 and num 30 add
	 * "?id=5&page=2&pagesize=30" to the fixed base.
	 */
	public String getQueryUrl(String url, int start, int num) {
        StringBuilder buffer = new StringBuilder("http://catalog.example");
        buffer.append(url);
        buffer.append("&page=").append(String.valueOf(start))
            .append("&pagesize=").append(String.valueOf(num));
        return buffer.toString();
    }
	
    private void onLoadFinished(Message msg) {
    	// Sent first so the dialog closes on both the error and the success path.
    	mMainHandler.sendEmptyMessage(DIALOG_DISMISS);
    	
        int errorCode = msg.arg1;
        if (errorCode != 0) {
        	ShowTryDialog("获取列表失败(错误码" + errorCode + ")");
        	// Rolls back a page advance. With previous 0 and current 1, an error sets both to 0,
        	// so the next onRefresh asks for page 1 again.
        	if (mCurrentReqPage > mPreviousReqPage) {
                mCurrentReqPage--;
                mPreviousReqPage = mCurrentReqPage;
            }
        } else {
        	// The result is stored in the message data under the class name of
        	// ChannelSortedResult.
        	ChannelSortedResult result = (ChannelSortedResult) msg.getData().get(ChannelSortedResult.class.getName());
        	// An advanced page appends its nodes to the existing list; otherwise the new result
        	// object replaces it outright.
        	if (mCurrentReqPage > mPreviousReqPage) {
                mChannelResult.nodes.addAll(result.nodes);
            } else {
            	mChannelResult = result;
            } 
            
            // The adapter reads mChannelResult on each call, so after the first setAdapter a
            // notifyDataSetChanged is enough to show replaced or appended data.
            if(mWeekChannelGridViewAdapter == null){
            	mWeekChannelGridViewAdapter = new WeekChannelAdapter();
        		mFocusedGridView.setAdapter(mWeekChannelGridViewAdapter);
        	}else{
        		mWeekChannelGridViewAdapter.notifyDataSetChanged();
        		if(mFocusedGridView.getVisibility() == View.VISIBLE){
        			// A synthetic DPAD_DOWN key is sent to the visible grid after new data
        			// arrives.
        			mFocusedGridView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,  new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DPAD_DOWN));
        		}
        	}
        	// An empty list shows a toast and hides the grid instead of leaving a blank one.
        	if(mChannelResult.nodes.size() == 0){
    			ToastUtil.showToast(getApplicationContext(), "没找到匹配的内容", Toast.LENGTH_SHORT);
    			mFocusedGridView.setVisibility(View.GONE);
    		}else{
    			mFocusedGridView.setVisibility(View.VISIBLE);
    		}
        }
        
        LogUtil.logDebug(TAG, "onRefreshComplete");
        // Marks loading done so that the next onRefresh is accepted.
        mUpdateDataStatus = UpdateStatus.UPDATECOMPLETE;
        synchronized (this) {
            mDataStaus = DataStatus.COMPLETE;
        }
    } 
    
    
    /**
     * Cancel does nothing; retry schedules the progress dialog and repeats the same request.
     */
    private void ShowTryDialog(String aTips){
		ToastUtil mToastUtil = new ToastUtil();
		ToastUtil.showDialog(this, aTips,"取消","重试"
				,mToastUtil.new DialogButtonListener() {
					
					@Override
					public void onClick(View v) {
						
						
					}
				},mToastUtil.new DialogButtonListener() {
					
					@Override
					public void onClick(View v) {
						mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW, PROGRESS_DELAY_TIME);
						//重新发送请求 
						reqChannelSortedResult();
					}
				},null);
	}
    
    /**
     * All calls read mChannelResult.nodes directly, so they reflect whatever onLoadFinished last
     * stored there.
     */
    class WeekChannelAdapter extends BaseAdapter {
        
    	@Override
		public Object getItem(int arg0) {
			return getNode(arg0);
		}

		@Override
        public int getCount() {
            return mChannelResult.nodes.size();
        }
        
        public ChannelSortedResultNode getNode(int arg0){
        	return mChannelResult.nodes.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            if (arg1 == null) {
                arg1 = inflater.inflate(R.layout.one_week_hot_gridview_item, null);

                ViewHolder holder = new ViewHolder();
                holder.titleView = (TextView) arg1.findViewById(R.id.item_text);
                holder.maskView = (ImageView) arg1.findViewById(R.id.iv_app_mask);
                holder.iconView = (ImageView) arg1.findViewById(R.id.iv_app_icon);
                holder.stateView = (TextView)arg1.findViewById(R.id.tv_state);
                holder.scoreView = (TextView) arg1.findViewById(R.id.tv_score);
                holder.installIconView = (ImageView) arg1.findViewById(R.id.iv_install_icon);
                arg1.setTag(holder);
            }
            // The holder is read from the tag in both cases, so newly inflated and recycled cells
            // go through the same binding below.
            ViewHolder holder = (ViewHolder) arg1.getTag();

            ChannelSortedResultNode one_node = getNode(arg0);
            holder.titleView.setText(one_node.title);
            
            
            String videoPoster = one_node.poster;
            imageFetcher.loadImage(videoPoster, holder.iconView);
            
            // Only one badge is shown, in priority order: new, then blueray, super and high
            // picture; any other value hides the badge.
            holder.installIconView.setVisibility(View.VISIBLE);
            if(one_node.is_new == 1){
    			holder.installIconView.setImageResource(R.drawable.channel_tag_new);
    		}else  if("blueray".equals(one_node.hd)){
    			holder.installIconView.setImageResource(R.drawable.channel_tag_blue);
    		}else  if("super".equals(one_node.hd)){
    			holder.installIconView.setImageResource(R.drawable.channel_tag_super_high);
    		}else  if("high".equals(one_node.hd)){
    			holder.installIconView.setImageResource(R.drawable.channel_tag_high);
    		}else{
    			holder.installIconView.setVisibility(View.INVISIBLE);
    		}
            
            String type = one_node.type;
			// Scores apply only to movie and vmovie types; a score of 0 hides both the score and
			// its mask.
			if("movie".equals(type) || "vmovie".equals(type)){
				double score = one_node.douban_score;
				if(score == 0){
					holder.maskView.setVisibility(View.GONE);
					holder.scoreView.setVisibility(View.GONE);
				}else{
					holder.maskView.setVisibility(View.VISIBLE);
					holder.scoreView.setVisibility(View.VISIBLE);
					
					// The character at index 2 is drawn at 0.64 size, so 8.5 renders as "8." with
					// a smaller "5".
					SpannableString ss = new SpannableString(score + "");
					ss.setSpan(new RelativeSizeSpan((float) 0.64), 2, 3,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.scoreView.setText(ss);
				}
			}else{
				holder.scoreView.setVisibility(View.GONE);
				holder.maskView.setVisibility(View.GONE);
			}
			
			// The status line appears only when update_status has non-whitespace text.
			if(one_node.update_status!=null && one_node.update_status.trim().length() != 0){
	            holder.stateView.setVisibility(View.VISIBLE);
	            holder.stateView.setText(one_node.update_status);
			}else{
				holder.stateView.setVisibility(View.GONE);
			}
            
            return arg1;
        }
        
        class ViewHolder {
        	public TextView stateView;
        	public ImageView iconView;
        	public ImageView installIconView;
        	public TextView scoreView ;
            public TextView titleView;	
            public ImageView maskView;
        }
    }
    
    private void trigProgressDialog(boolean aShow){
        if(mDialog != null){
            if(aShow){
                // Checking isShowing avoids a second show call when a DIALOG_SHOW arrives while
                // the dialog is already up.
                if(!mDialog.isShowing())
                    mDialog.show();
            }else{
                mDialog.dismiss();
            }
        }

    }
	
    final void reqChannelSortedResult() {
    	// The dialog is scheduled before the request, so a reply handled within the delay removes
    	// it before it is shown.
    	mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW, PROGRESS_DELAY_TIME); 
		mMediaLibManager.requestWeeklyHot(mMainHandler);
	}
    
    // 刷新回调，记录下一页的页码
    @Override
    public void onRefresh() {
    	
    	LogUtil.logDebug(TAG, "onRefresh mDataStaus = " + mDataStaus + " mUpdateDataStatus = " + mUpdateDataStatus);
    	// Returns while a load is in progress, so repeated refresh callbacks advance the page only
    	// once per load.
    	synchronized (this) {
            if (mDataStaus == DataStatus.LOADING) {
                return;
            }
        }
    	synchronized (this) {
    		mDataStaus = DataStatus.LOADING;
    	}
        // For example, current 0 becomes previous 0 and current 1, which makes onLoadFinished
        // append the next result.
        mPreviousReqPage = mCurrentReqPage;
        ++mCurrentReqPage;
     	mUpdateDataStatus= UpdateStatus.UPDATELOADING;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
