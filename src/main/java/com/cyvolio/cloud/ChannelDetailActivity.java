/*
 * Shows a filterable grid of channel items for a remote-controlled screen and loads results page
 * by page through CloudDataRepository, whose replies arrive on mMainHandler. The filter fragments
 * report a choice through FilterCallback.applyFilter. That call stores the query and the filter
 * labels, resets paging to page 1 and requests data. The sort menu rewrites the sort= part of the
 * same query and then calls applyFilter again. onLoadFinished either replaces the result or
 * appends a further page, then rebuilds or refreshes the adapter and updates the summary text.
 * Until the first real reply arrives, isFirstCome keeps twenty empty placeholder nodes on screen
 * and hides the summary.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvolio.cloud.adapter.ChannelGridAdapter;
import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.ChannelSortedResult;
import com.cyvolio.cloud.model.ChannelSortedResultNode;
import com.cyvolio.cloud.model.TVConfig;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.ChannelSortMenu;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.cloud.widget.MultiColumnFootListView;
import com.cyvolio.cloud.widget.PLA_AdapterView;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("HandlerLeak")
public class ChannelDetailActivity extends FragmentActivity implements ChannelSortMenu.SortChangeListener {
	String TAG = ChannelDetailActivity.class.getName();
	/**
	 * Sent as pagesize in every request, so page N covers items (N-1)*100 to N*100-1.
	 */
	private static final int SIZE_PER_REQ = 100;
	CloudDataRepository mMediaLibManager;
	MoveFrameGridView gridview_content;
	View rootView;
	RelativeLayout channeldetailbg;
	public LinearLayout alert;
	LayoutInflater inflater, selInflater;
	/**
	 * Decoded once in initBitmap, handed unchanged to every ChannelGridAdapter, and recycled in
	 * onDestroy.
	 */
	Bitmap iv_tag[] = new Bitmap[5];
	TextView tv_filter_info;
	RelativeLayout layout_fragment_filter_movie;

	/**
	 * Filter value meaning no restriction: setFilterTextView omits any label equal to it, and
	 * getIntSortTypeByFromUrl maps it to sort index 0.
	 */
	final String TAG_ALL = "全部";
	final String TAG_NBSP = " ";
	final String TAG_EMPTY = "";

	/**
	 * Values written into the query's sort= part; sort menu indices 0, 1 and 2 map to these keys
	 * in this order.
	 */
	private final String SORT_HOT_STR = "hot";
	private final String SORT_SCORE_STR = "votes";
	private final String SORT_TIME_STR = "updates";

	/**
	 * Message codes for mMainHandler. A DIALOG_SHOW queued with PROGRESS_DELAY_TIME (milliseconds)
	 * is removed by DIALOG_DISMISS, so a reply that arrives within that delay never shows the
	 * dialog.
	 */
	final int DIALOG_SHOW = -1;
	final int DIALOG_DISMISS = -2;
	final int PROGRESS_DELAY_TIME = 10;

	/**
	 * The list the adapter displays; further pages are appended to its nodes, so nodes must be
	 * non-null before a load-more reply arrives.
	 */
	ChannelSortedResult mChannelResult = new ChannelSortedResult();
	ChannelGridAdapter mChannelGridViewAdapter;
	private FragmentManager mFragmentManager;

	TVConfig mTVConfig;
	
	private ProgressBarDialog mDialog;
	
	private enum DataStatus{
		LOADING,
		COMPLETE
	}
	
	private enum UpdateStatus{
		NONE,
		UPDATELOADING,
		UPDATECOMPLETE
	}
	
	/**
	 * LOADING blocks onRefreshData from starting an overlapping page request; it is written under
	 * synchronized(this) and also read by clickCheck. mUpdateDataStatus is only set and logged.
	 */
	private DataStatus mDataStaus = DataStatus.COMPLETE;
	private UpdateStatus mUpdateDataStatus = UpdateStatus.NONE;
	private long mKeyTime = 0;
	private final long KEY_INTERVEL = 200;
	/**
	 * The two pages differ only after onRefreshData advances mCurrentReqPage; onLoadFinished and
	 * ShowTryDialog read that difference as "this reply is a further page".
	 */
	private int mCurrentReqPage = 0;
	private int mPreviousReqPage = 0;
	private String mEnterType;

	/**
	 * Query path from the filter fragment, with parameters joined by '&' and including a sort=
	 * part; getQueryUrl adds the host, page and pagesize.
	 */
	String mBaseQueryUrl;
	ChannelMovieTypeFragment.FilterCallback mOnClickMovieTypeListener;
	/**
	 * Filter tab index: 0 gives the short area-only summary and uses the area as the detail
	 * subtitle.
	 */
	int mChanleType = 0;
	String mArea;
	String mSort;
	String mType;
	String mTime;

	private ChannelFilterFragment filterMovieFragment;
	@Override
	public void onSortChanged(int sortType) {
		LogUtil.logDebug(TAG, "onSortChanged mBaseQueryUrl = " + mBaseQueryUrl +
				" sortType = " + sortType);
		if (mBaseQueryUrl != null) {
			String[] args = mBaseQueryUrl.split("&");
			if (args != null) {
				String sortStr = null;
				for (String s : args) {
					if (s.contains("sort=")) {
						sortStr = s;
						break;
					}
				}

				LogUtil.logDebug(TAG, "onSortChanged args = " + Arrays.toString(args) + 
						" sortStr = " + sortStr);

				String sortName = "全部";
				if (sortType == 0) {
					mBaseQueryUrl = mBaseQueryUrl.replace(sortStr,  "sort=" + SORT_HOT_STR);
					sortName =  TVConfig.sortKeyAndNameMap.get(SORT_HOT_STR);
					if (sortName == null) {
						sortName = "按热度排序";
					}
				}else if (sortType == 1) {
					mBaseQueryUrl = mBaseQueryUrl.replace(sortStr,  "sort=" + SORT_SCORE_STR);
					sortName =  TVConfig.sortKeyAndNameMap.get(SORT_SCORE_STR);
					if (sortName == null) {
						sortName = "按评分排序";
					}
				}else if(sortType == 2){
					mBaseQueryUrl = mBaseQueryUrl.replace(sortStr,  "sort=" + SORT_TIME_STR);
					sortName =  TVConfig.sortKeyAndNameMap.get(SORT_TIME_STR);
					if (sortName == null) {
						sortName = "按更新排序";
					}
				} else {
					// Any index other than 0 to 2 writes TAG_ALL as the sort value and uses it as
					// the label.
					mBaseQueryUrl = mBaseQueryUrl.replace(sortStr,  "sort=" + TAG_ALL);
					sortName = TAG_ALL;
				}

				LogUtil.logDebug(TAG, "onSortChanged mBaseQueryUrl = " + mBaseQueryUrl);
				mOnClickMovieTypeListener.applyFilter(mBaseQueryUrl, mChanleType, mArea, mType, mTime, sortName);
			}
		}
	}

	/**
	 * Maps the current sort= value back to a menu index: TAG_ALL or hot gives 0, votes gives 1,
	 * updates gives 2, and a null query gives -1. An unknown value, or no sort= part, leaves 0.
	 * Example: "a=1&sort=updates" gives "updates", which gives 2.
	 */
	private int getIntSortTypeByFromUrl() {
		int result = 0;
		if (mBaseQueryUrl == null) {
			result = -1;
		}else {
			String[] args = mBaseQueryUrl.split("&");
			LogUtil.logDebug(TAG, "getIntSortTypeByFromUrl args = " + Arrays.toString(args));
			if (args != null) {
				String sortStr = null;
				for (String s : args) {
					if (s.contains("sort=")) {
						sortStr = s.replace("sort=", TAG_EMPTY);
						break;
					}
				}
				if (sortStr != null) {
					if (TAG_ALL.equals(sortStr) || sortStr.equals(SORT_HOT_STR)) {
						result = 0;
					}else if (sortStr.equals(SORT_SCORE_STR)) {
						result = 1;
					} else if(sortStr.equals(SORT_TIME_STR)){
						result = 2;
					}
				}
			} else {
				result = -1;
			}
		}
		return result;
	}


	private void initBitmap() {
		iv_tag[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.channel_tag_new);
		iv_tag[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.channel_tag_high);
		iv_tag[2] = BitmapFactory.decodeResource(this.getResources(), R.drawable.channel_tag_super_high);
		iv_tag[3] = BitmapFactory.decodeResource(this.getResources(), R.drawable.channel_tag_blue);
		iv_tag[4] = BitmapFactory.decodeResource(this.getResources(), R.drawable.poster_text_mask);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		selInflater = LayoutInflater.from(this);
		// Kept as a field because onKeyDown passes it to ChannelSortMenu as its parent view.
		rootView = selInflater.inflate(R.layout.channel_detail, null);
		setContentView(rootView);

		channeldetailbg = (RelativeLayout) findViewById(R.id.channeldetailbg);
		alert = (LinearLayout)findViewById(R.id.alert);

		mMediaLibManager = CloudDataRepository.getInstance();
		// The adapter builds its item views with this application-context inflater; selInflater,
		// from the activity, is used for the root layout and the sort menu.
		inflater = LayoutInflater.from(getApplicationContext());

		// Both calls must come before initLoadingData: onLoadFinished touches the views and
		// mMainHandler set up in initViews, and the adapter it creates receives iv_tag.
		initViews();
		initBitmap();

		initLoadingData();

	}

	/**
	 * Builds a success message with no result bundle. Because isFirstCome is still true,
	 * onLoadFinished never reads the missing result and shows the initFirstData placeholders
	 * instead.
	 */
	private void initLoadingData() {
		Message msg = new Message();
		msg.arg1 = 0;
		onLoadFinished(msg);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onPause() {
		super.onPause();
		com.a.a.c.b("ChannelDetailActivity");
		com.a.a.c.a(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the five bitmaps decoded in initBitmap.
		for(int i = 0; i < iv_tag.length; i++) {
			iv_tag[i].recycle();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		//放内存
		Drawable d = channeldetailbg.getBackground();
		if (d instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) d;
			channeldetailbg.setBackgroundColor(Color.TRANSPARENT);
			bitmapDrawable.setCallback(null);
			bitmapDrawable.getBitmap().recycle();
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Decoded on every resume because onStop recycles the previous background bitmap.
		Bitmap map=BitmapFactory.decodeResource(this.getResources(),R.drawable.normal_bg);
		BitmapDrawable drawable = new BitmapDrawable(getResources(),map);
		channeldetailbg.setBackgroundDrawable(drawable); 
		com.a.a.c.a("ChannelDetailActivity");
		com.a.a.c.b(this);
	}

	private void initViews() {
		mDialog = new ProgressBarDialog(this);
		float leftViewWidth = getResources().getDimension(R.dimen.chanel_layout_left_width);
		Window dialogWindow = mDialog.getWindow();  
		LayoutParams lp = dialogWindow.getAttributes();  
		// Moves the progress dialog right by half the left panel width; a width of 300 gives lp.x
		// += 150.
		lp.x += (leftViewWidth / 2);
		dialogWindow.setAttributes(lp);
		LogUtil.logDebug(TAG, "leftView leftViewWidth = " + leftViewWidth + " lp.x = " + lp.x);
		layout_fragment_filter_movie = (RelativeLayout) findViewById(R.id.layout_fragment_filter_movie);
		mUpdateDataStatus = UpdateStatus.NONE;
		gridview_content = (MoveFrameGridView) findViewById(R.id.pull_gridview_content);
		gridview_content.setFocusDrawableEnabled(true);

		gridview_content.keepFocusAtEdge = true;
		gridview_content.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(PLA_AdapterView<?> adapterView, View arg1, int position, long arg3) {
				// Opening a detail page is refused while ToastUtil reports no network.
				if (!ToastUtil.isNetworkAvailable()) {
					ToastUtil.showToast(ChannelDetailActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
					return;
				}

				if (null == mChannelGridViewAdapter) {
					return;
				}
				ChannelSortedResultNode n = mChannelGridViewAdapter.getNode(position);
				if (null != n) {
					LogUtil.logDebug(TAG, "onItemClick movieid = " + n.movieid );
					HaboReporter.getInstance().reportChannelClick();
					VideoDetailManager.DetailParams dp = new VideoDetailManager.DetailParams();
					dp.movieId = n.movieid;
					dp.title = mEnterType;
					// Tab 0 passes the area as subtitle; the other tabs pass the literal "filter".
					dp.subtitle = mChanleType == 0 ? mArea : "filter";
					VideoDetailManager.open(ChannelDetailActivity.this, dp);
				}
			}
		});
		gridview_content.setLoadMoreListener(new MultiColumnFootListView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Skips the request once all total_count items are held. Example: with total 250
				// and 200 nodes, it shows the alert and onRefreshData requests the next page.
				if (mChannelResult.nodes != null &&
						mChannelResult.total_count == mChannelResult.nodes.size() &&
						mChannelResult.total_count > 0) {
					alert.setVisibility(View.GONE);
				} else {
					alert.setVisibility(View.VISIBLE);
					onRefreshData();
				}
			}
		});
		gridview_content.setOnItemSelectedListener(new OnItemSelectedListener() {
			private int lastPosition = 0;
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LogUtil.logDebug("onItemSelected", "parent:" + parent + ",view:" + view + ",position:" + position + ",id:" + id);
				// Stops the marquee on the previously highlighted item before another one is
				// scheduled.
				if(lastView != null){
					TextView tv = (TextView)lastView.findViewById(R.id.tv_name);
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setMarqueeRepeatLimit(0);
				}
				if(view != null ){
					curView = view;
					// Cancelling the pending runnable restarts the 1000 ms delay, so only an item
					// that stays selected for a full second starts scrolling its name.
					handler.removeCallbacks(textViewRunable);
					handler.postDelayed(textViewRunable, 1000);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				LogUtil.logDebug("onItemSelected", "parent:" + parent);
				// Cleared so the next selection does not reset a view that is no longer
				// highlighted.
				lastView = null;
			}
		});
		tv_filter_info = (TextView) findViewById(R.id.tv_filter_info);
		mOnClickMovieTypeListener = new ChannelMovieTypeFragment.FilterCallback() {
			@Override
			public void applyFilter(String baseQueryUrl, int currentValueTab, String area, String type, String time, String sort) {

				LogUtil.logDebug(TAG, "area = " + area + " type = " + type + " time = " + time + " sort = " + sort);
				mBaseQueryUrl = baseQueryUrl;
				// Setting both pages to 1 makes the coming reply a replacement, not an append; the
				// null adapter forces onLoadFinished to build a new one.
				mCurrentReqPage = 1;
				mPreviousReqPage = mCurrentReqPage;

				mChannelGridViewAdapter = null;

				mChanleType = currentValueTab;
				mArea = area;
				mType = type;
				mTime = time;
				mSort = sort;

				reqChannelSortedResult();
				// While no real reply has been handled, the placeholders stand in for the progress
				// dialog.
				if(!isFirstCome){
					mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW, PROGRESS_DELAY_TIME);
				}
			}

			@Override
			public void clearFocus() {
				// Shows the filter panel, hands it focus and has it dispatch its current filter.
				layout_fragment_filter_movie.setVisibility(View.VISIBLE);
				filterMovieFragment.requestInitialFocus();
				filterMovieFragment.dispatchFilter(); 
			}
		};
		Bundle bundle = getIntent().getExtras();
		 // Falls back to CategoryLabels.movieType when the intent carries no channel name.
		 String enterType = bundle.getString(CategoryLabels.channelNameKey, CategoryLabels.movieType);
		 LogUtil.logDebug(TAG, "enterType = " + enterType);
		 mEnterType = enterType;
		StatisticsReporter.getInstance().reportChannelEnter(0, enterType);
		// Both fragments share the same callback, so a choice in either starts a fresh query.
		Fragment filterMenuFragment = new ChannelMovieTypeFragment(mOnClickMovieTypeListener,enterType);
		addFragment(R.id.layout_fragment_movie_type, filterMenuFragment);
		filterMovieFragment = new ChannelFilterFragment(mOnClickMovieTypeListener,enterType);
		addFragment(R.id.layout_fragment_filter_movie, filterMovieFragment);


	}

	/**
	 * Appends paging to the host plus baseUrl; the added parameters begin with '&', so baseUrl
	 * already carries its query part. Example: "/list?sort=hot", page 2, size 100 becomes
	 * "/list?sort=hot&page=2&pagesize=100" after the host.
	 */
	public String getQueryUrl(String baseUrl, int pageNum, int pageSize) {

		StringBuilder builder = new StringBuilder();

		builder.append("http://media.video.example");
		builder.append(baseUrl);
		builder.append("&page=" + String.valueOf(pageNum));
		builder.append("&pagesize=" + String.valueOf(pageSize));
		return builder.toString(); 
	}

	/**
	 * Twenty empty nodes fill the grid before the first reply; total_count keeps its default.
	 */
	private ChannelSortedResult initFirstData(){
		ChannelSortedResult data = new ChannelSortedResult();
		ArrayList<ChannelSortedResultNode> temp = new ArrayList<ChannelSortedResultNode>();
		for (int i=0;i<20;i++) {
			temp.add(new ChannelSortedResultNode());
		}
		data.nodes = temp;
		return data;
	}

	/**
	 * Handles every load reply. msg.arg1 of 0 means success and anything else means an error code.
	 * On success it appends or replaces the data and refreshes the grid and the summary. On error
	 * it offers a retry and undoes the page step.
	 */
	private void onLoadFinished(Message msg) {
		// Runs first on every reply, so a still-queued DIALOG_SHOW is also removed.
		mMainHandler.sendEmptyMessage(DIALOG_DISMISS);
		int errorCode = msg.arg1;
		StatisticsReporter.getInstance().reportChannelLoad(errorCode, mEnterType, mArea, mChanleType, mType + "-" + mTime + "-" + mSort);
		if (errorCode == 0) {

			ChannelSortedResult result =(ChannelSortedResult) msg.getData().get(ChannelSortedResult.class.getName());
			boolean isFromFoot = mCurrentReqPage > mPreviousReqPage;
			if(isFromFoot){
				mChannelResult.nodes.addAll(result.nodes);
			}else {
				mChannelResult = isFirstCome ? initFirstData() : result;
				mChannelGridViewAdapter = null;
			}
			if(mChannelGridViewAdapter == null) {
				mChannelGridViewAdapter = new ChannelGridAdapter(ChannelDetailActivity.this, inflater, mChannelResult, iv_tag);
				gridview_content.setAdapter(mChannelGridViewAdapter);
			}else {
				// After rows are appended, a synthetic DPAD down is sent to the grid while it is
				// visible.
				mChannelGridViewAdapter.notifyDataSetChanged();
				if(gridview_content.getVisibility() == View.VISIBLE){
					KeyEvent event = new KeyEvent(MotionEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
					gridview_content.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, event);
				}
			}
			if(!isFromFoot){
				// A replaced result always starts again at the first item.
				gridview_content.setCurrentPosition(0);
				gridview_content.clearFocus();

			}
			setFilterTextView(true);

			int adapter_size = mChannelResult.nodes.size();
			if (adapter_size == 0) {
				ToastUtil.showToast(getApplicationContext(), "没找到匹配的内容", Toast.LENGTH_SHORT);
				gridview_content.setVisibility(View.GONE);
				alert.setVisibility(View.GONE);
			}else{
				gridview_content.setVisibility(View.VISIBLE);
				// isSwitchover is set whenever a DIALOG_SHOW is handled; the grid position is
				// reset once and the flag is cleared.
				if(isSwitchover){
					gridview_content.currentPosition = 0;
					isSwitchover = false;
				}
			}

			if(mChannelResult.nodes != null &&
					mChannelResult.total_count == mChannelResult.nodes.size() &&
					mChannelResult.total_count > 0) {
				alert.setVisibility(View.GONE);
			}
			// The alert shown by onLoadMore is hidden after every successful load.
			alert.setVisibility(View.GONE);

		} else {
			// The dialog is shown before the rollback so it still sees the page step. Example:
			// page 3 fails, the pages go back to 2 and 2, and Retry calls onRefreshData, which
			// asks for page 3 again.
			ShowTryDialog(errorCode);
			if (mCurrentReqPage > mPreviousReqPage) {
				mCurrentReqPage--;
				mPreviousReqPage = mCurrentReqPage;
			}
		}

		LogUtil.logDebug(TAG, "onRefreshComplete");
		mUpdateDataStatus = UpdateStatus.UPDATECOMPLETE;
		// Setting COMPLETE allows onRefreshData to issue the next page request.
		synchronized (this) {
			mDataStaus = DataStatus.COMPLETE;
		}
	}
	@SuppressWarnings("deprecation")
	private void ShowTryDialog(int errorCode)
	{
		String dialogTxt = "获取列表失败(错误码" + errorCode +")";
		switch (errorCode) {
		case 1043:
			dialogTxt = "获取列表失败， 请检查网络是否连接正确";
			break;
		case 1049:
			dialogTxt = "获取列表超时， 请检查网络是否连接正确";
			break;
		default:
			break;
		}
		ToastUtil toastUtil = new ToastUtil();
		// Captured now, before onLoadFinished rolls the pages back, so Retry knows whether a
		// further page or a fresh query failed.
		final boolean isLoadMore = mCurrentReqPage > mPreviousReqPage;
		ToastUtil.showDialog(this,
				dialogTxt,
				"取消",
				"重试",
				toastUtil.new DialogButtonListener(){
			@Override
			public void onClick(View v){
			}
		},
		toastUtil.new DialogButtonListener(){
			@Override
			public void onClick(View v){
				// retry loading the list
				mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW, PROGRESS_DELAY_TIME);
				if (isLoadMore) {
					onRefreshData();
				} else {
					reqChannelSortedResult();
				}
			}
		},
		null);
	}
	/**
	 * Shows the dialog only if it is not already showing; hiding always calls dismiss.
	 */
	private void trigProgressDialog(boolean show) {
		if (mDialog != null) {
			if (show) {
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
			} else {
				mDialog.dismiss();
			}
		}
	}

	/**
	 * Tab 0 shows the area, unless it is TAG_ALL, before the count. Other tabs show the "筛选|"
	 * prefix, then each of area, type, time and sort that is not TAG_ALL followed by a space, then
	 * the count.
	 */
	private void setFilterTextView(boolean visible) {
		if (visible) {
			String filterText = "";

			if (mChanleType == 0) {
				filterText = "共" + mChannelResult.total_count + "部";
				if (!TAG_ALL.equals(mArea)) {
					filterText = mArea + TAG_NBSP + filterText;
				}
			} else {
				String area_str = TAG_ALL.equals(mArea) ? TAG_EMPTY : (mArea + TAG_NBSP);
				String type_str = TAG_ALL.equals(mType) ? TAG_EMPTY : (mType + TAG_NBSP);
				String time_str = TAG_ALL.equals(mTime) ? TAG_EMPTY : (mTime + TAG_NBSP);
				String sort_str = TAG_ALL.equals(mSort) ? TAG_EMPTY : (mSort + TAG_NBSP);

				StringBuffer sb = new StringBuffer();
				sb.append("筛选|");
				sb.append(area_str).append(type_str).append(time_str).append(sort_str);
				sb.append("共" + mChannelResult.total_count + "部");
				filterText = sb.toString();
			}
			tv_filter_info.setText(filterText);
			tv_filter_info.setVisibility(View.VISIBLE);
			// Kept invisible while the placeholders are shown, because their count would be
			// meaningless.
			if(isFirstCome){
				tv_filter_info.setVisibility(View.INVISIBLE);
			}
		} else {
			tv_filter_info.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Requests the page in mCurrentReqPage; the repository receives mMainHandler to post its reply
	 * to.
	 */
	final void reqChannelSortedResult() {

		String baseUrl = getQueryUrl(mBaseQueryUrl, mCurrentReqPage, SIZE_PER_REQ);
		LogUtil.logDebug(TAG,"reqChannelSortedResult url = " + baseUrl);
		mMediaLibManager.requestChannelSortedResult(mMainHandler, baseUrl);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean re = true;

		int action = event.getAction();
		int location = gridview_content.getCurrentPosition();
		int first = gridview_content.getFirstVisiblePosition();
		int last = gridview_content.getLastVisiblePosition();
		int pageCount = gridview_content.getColumnCount();

		int totalcount  = gridview_content.getCount();
		LogUtil.logInfo(TAG, "当前页面总共有"+totalcount+"个item___当前是第"+location+"个___"+"当前页面第一个item是"+first+"___当前页面最后一个item是"+last+"___本行有"+pageCount+"个item");
		// Compares the focused item's row with the row of item totalcount-2. Example: 5 columns
		// and 23 items gives 21/5 = 4, so positions 20 to 24 count as the last line.
		Boolean isLastLine = location/pageCount == (totalcount-2)/pageCount;
		LogUtil.logInfo(TAG, "最后一行"+isLastLine+"第一个值是"+location/pageCount+"第二个值是"+(totalcount-1)/pageCount);
		// The focused child, indexed from the first visible one; it is the view that shakes.
		View rightView = gridview_content.getChildAt(location - first);

		switch (action) {
		case KeyEvent.ACTION_DOWN:
			if(gridview_content.hasFocus()) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// With the grid focused, BACK closes an open filter panel instead of leaving
					// the activity.
					if (layout_fragment_filter_movie.getVisibility() == View.VISIBLE) {
						layout_fragment_filter_movie.setVisibility(View.INVISIBLE);
					} else {
						re = super.dispatchKeyEvent(event);
					}
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					// On the first row, UP shakes the item and is consumed.
					if(location < pageCount){
						ToastUtil.shake(ShakeAnimation.ShakeDirection.UP_DOWN, rightView, ChannelDetailActivity.this);
					}else {
						re = super.dispatchKeyEvent(event);
					}
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					// shake on the last row, the event is still passed on
					if(isLastLine){
						ToastUtil.shake(ShakeAnimation.ShakeDirection.UP_DOWN, rightView, ChannelDetailActivity.this);
					}
					re = super.dispatchKeyEvent(event);
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					// swallowed while the placeholder items are shown
					if (isFirstCome) {
						break;
					}
					boolean showBubble = false;
					// RIGHT on the final item shakes it and is consumed instead of moving focus.
					if (!isFirstCome && location == (totalcount - 1)) {
						showBubble = true;
					} 
					if (showBubble) {
						ToastUtil.shake(ShakeAnimation.ShakeDirection.LEFT_RIGHT, rightView, ChannelDetailActivity.this);
					} else {
						re = super.dispatchKeyEvent(event);
					}
					break;
				default:
					re = super.dispatchKeyEvent(event);
					break;
				}
			} else {
				re = super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.ACTION_UP:
			re = super.dispatchKeyEvent(event);
			break;
		default:
			re = super.dispatchKeyEvent(event);
			break;
		}
		return re;
	}

	/**
	 * Returns true, meaning reject, for any key other than BACK that arrives within KEY_INTERVEL
	 * ms of the last accepted key or while a page is loading. Every accepted key updates mKeyTime.
	 */
	private boolean clickCheck(int keyCode) {
		synchronized (this) {
			if (System.currentTimeMillis() - mKeyTime <= KEY_INTERVEL || mDataStaus == DataStatus.LOADING) {
				if (keyCode != KeyEvent.KEYCODE_BACK) {
					LogUtil.logDebug(TAG, "onKeyDown LastTime = " + mKeyTime + " -- current time = " + System.currentTimeMillis());
					return true;
				}
			}
			mKeyTime = System.currentTimeMillis();
		}
		return false;
	}

	/**
	 * Steps one page forward and requests it, unless a request is already LOADING.
	 * mPreviousReqPage keeps the old page, so the reply is treated as an append.
	 */
	public void onRefreshData() {
		LogUtil.logDebug(TAG, "onRefresh mDataStaus = " + mDataStaus + " mUpdateDataStatus = " + mUpdateDataStatus);
		if (mDataStaus != DataStatus.LOADING) {
			synchronized (this) {
				mDataStaus = DataStatus.LOADING;
			}
			mPreviousReqPage = mCurrentReqPage;
			mCurrentReqPage ++;
			reqChannelSortedResult();
			mUpdateDataStatus = UpdateStatus.UPDATELOADING;
		}
	}

	/**
	 * Reuses one fragment manager for every add; each transaction is committed at once.
	 */
	public void addFragment(int containerViewId, Fragment newFrg) {
		if (mFragmentManager == null) {
			mFragmentManager = getSupportFragmentManager();
		}
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		transaction.add(containerViewId, newFrg);
		transaction.commit();
	}



	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean re = true;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// MENU hides the filter panel and opens the sort menu with the index parsed from the
			// current query preselected.
			layout_fragment_filter_movie.setVisibility(View.GONE);
			 int sortType = getIntSortTypeByFromUrl();
		        LogUtil.logDebug(TAG, "onkey menu sortType = " + sortType);
			 new ChannelSortMenu(this, selInflater, rootView, ChannelDetailActivity.this).show(sortType);
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (layout_fragment_filter_movie.getVisibility() == View.VISIBLE) {
				layout_fragment_filter_movie.setVisibility(View.GONE);
			} else {
				re = super.onKeyDown(keyCode, event);
			}
		} else {
			re = super.onKeyDown(keyCode, event);
		}
		return re;
	}

	/**
	 * Created as a field, so it posts to the thread that constructs the activity. It routes the
	 * load-result message to onLoadFinished and handles the dialog show and dismiss codes.
	 */
	Handler mMainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 18800216:
				// Cleared before onLoadFinished so this reply replaces the placeholders and the
				// summary becomes visible.
				isFirstCome = false;
				onLoadFinished(msg);
				break;
			case DIALOG_SHOW:
				isSwitchover = true;
				trigProgressDialog(true);
				break;
			case DIALOG_DISMISS:
				mMainHandler.removeMessages(DIALOG_SHOW);
				trigProgressDialog(false);
				break;
			default:
				break;
			}

		}
	};
	public boolean isSwitchover = false;
	/**
	 * Switches the selected item's name to a marquee and records it in lastView so the next
	 * selection can reset it.
	 */
	private class TextViewRunnable implements Runnable{

		@Override
		public void run() {
			TextView tv = (TextView)curView.findViewById(R.id.tv_name);
			tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			tv.setMarqueeRepeatLimit(10000);
			lastView = curView;
		}

	}
	private View lastView = null;
	TextViewRunnable textViewRunable = new TextViewRunnable();
	public View curView;
	private Handler handler = new Handler();
	boolean hasSet = false;
	/**
	 * True until the first reply reaches mMainHandler; it controls placeholders, the hidden
	 * summary, the RIGHT key and whether applyFilter queues the dialog.
	 */
	private boolean isFirstCome = true;
}
