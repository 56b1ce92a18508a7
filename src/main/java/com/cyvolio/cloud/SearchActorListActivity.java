/*
 * Shows the works of one celebrity, whose name comes from the launching intent, as a poster grid
 * driven by a D-pad remote. onCreate builds the views and calls reqChannelSortedResult, which
 * posts a delayed DIALOG_SHOW and hands mMainHandler to the repository together with the query
 * string. A handler message with the load-result code goes to onLoadFinished, which dismisses the
 * progress dialog, appends to or replaces mChannelResult, and refreshes the adapter and title. The
 * inner adapter reads mChannelResult on every call, so that field is the state shared between
 * loading and drawing. dispatchKeyEvent shakes the focused cell when a D-pad key would move past a
 * grid edge.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.CelebrityListResult;
import com.cyvolio.cloud.model.SearchResultNode;
import com.cyvolio.cloud.model.TVConfig;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.cloud.widget.MultiColumnFootListView;
import com.cyvolio.cloud.widget.OptionMenuPopup;
import com.cyvolio.cloud.widget.PLA_AdapterView;
import com.cyvolio.cloud.widget.SlideGridView;
import com.cyvolio.tvcloud.R;

import java.net.URLEncoder;

public class SearchActorListActivity extends Activity implements SlideGridView.OnRefreshListener{
	String TAG = SearchActorListActivity.class.getName();

	// 数据列表
	private MoveFrameGridView gridview_content;

	/** 依赖的对象 */
	private ProgressBarDialog mDialog; // 进度条
	private OptionMenuPopup mOptionsMenuWindow; // 选项菜单
	CloudDataRepository mMediaLibManager;
	private SoundPool soundPool;
	LayoutInflater inflater;
	TextView tv_filter_info;// 过滤条件Text

	final String TAG_ALL = "全部";
	final String TAG_NBSP = " ";
	final String TAG_EMPTY = "";
	/**
	 * Sent as the type= parameter of every query.
	 */
	private static final String SearchType = "0";
	
	/**
	 * Message.what codes for mMainHandler; they must differ from the load-result code handled in
	 * handleMessage.
	 */
	final int DIALOG_SHOW = -1;
	final int DIALOG_DISMISS = -2;

	/**
	 * Delay in milliseconds before the progress dialog is shown; if DIALOG_DISMISS arrives first,
	 * the pending show is removed and the dialog never appears.
	 */
	final int PROGRESS_DELAY_TIME = 10;

	/** 数据持有对象 */
	CelebrityListResult mChannelResult = new CelebrityListResult(); // 网络数据接受容器对象
	BitmapImageLoader imageFetcher;// 获取bitmap对象

	SearchCelebrityAdapter mSearchGridViewAdapter;
	
	private enum LoadStatus { // 数据加载状态
		LOADING, COMPLETE
	};

	/**
	 * Becomes LOADING in onRefresh and returns to COMPLETE at the end of onLoadFinished; writes
	 * are made under synchronized (this).
	 */
	private LoadStatus mDataStaus = LoadStatus.COMPLETE;

	private enum UpdateStatus {// 底层数据更新状态
		NONE, UPDATELOADING, UPDATECOMPLETE
	};
	
	private UpdateStatus mUpdateDataStatus = UpdateStatus.NONE;
	
	
	/**
	 * Sent as count=, the number of items asked for per request.
	 */
	private static final int PageSize = 99;
	private static final int Movie_Type = 1;
	private static final int Teleplay_Type = 2;
	private static final int Tv_Type = 3;
	private static final int Anime_Type = 4;
	private static final int Lesson_Type = 5;
	private static final int VMovie_Type = 6;
	private static final int Documentary_Type = 7;
	TVConfig mTVConfig;

	
	/**
	 * Sent as since=; when it is greater than mPreviousReqPage, the loaded page counts as a
	 * follow-on page and is appended.
	 */
	private int mCurrentReqPage = 0;
	
	private int mPreviousReqPage = 0;
	
	private TextView tv_title;
	
	private String celebrityName;
	private int celebrityNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Used both in the title and as the URL-encoded wd= search term.
		celebrityName = intent.getStringExtra("name");
		celebrityNum = intent.getIntExtra("celebrityNum", 0);
		
		setContentView(R.layout.activity_search_celebrity);
		tv_title = (TextView) findViewById(R.id.tv_title);
		// onLoadFinished appends the total count to whatever this text holds at that time.
		tv_title.setText(celebrityName + "作品集" + " "  );
		
		gridview_content = (MoveFrameGridView) findViewById(R.id.gridview_content);
		gridview_content.setIncludePadding(true);
		mMediaLibManager = CloudDataRepository.getInstance();
		inflater = LayoutInflater.from(getApplicationContext());
		imageFetcher = new BitmapImageLoader(getApplicationContext());
		// The loader is initialised before the adapter can call loadImage in getView.
		imageFetcher.init();

		initViews();

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = findViewById(android.R.id.content);
		// The popup is anchored to the content root and shown from onKeyDown on the menu key.
		mOptionsMenuWindow = new OptionMenuPopup(this, inflater, view);

		// First request, with mCurrentReqPage still 0.
		reqChannelSortedResult();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.a.a.c.a("SearchActorListActivity"); // 页面统计
		com.a.a.c.b(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		com.a.a.c.b("SearchActorListActivity"); //页面统计
		com.a.a.c.a(this);
	}
	
	
	private void initViews() {
		mDialog = new ProgressBarDialog(this);

		mUpdateDataStatus = UpdateStatus.NONE;
		gridview_content.setFlingEnabled(false);
		gridview_content
				.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(PLA_AdapterView<?> parent,
							View view, int position, long id) {

						// Opens the detail page only when a network is available; otherwise it
						// shows a toast and nothing opens.
						if (ToastUtil
								.isNetworkAvailable(SearchActorListActivity.this)) {
							
								// Adapter items are SearchResultCelbListNode objects, as returned
								// by SearchCelebrityAdapter.getNode.
								SearchResultNode.SearchResultCelbListNode item = (SearchResultNode.SearchResultCelbListNode) gridview_content
										.getAdapter().getItem(position);
								LogUtil.logDebug(TAG,"onItemClick movieid = "
										+ item.movieId);
								
								VideoDetailManager.open(SearchActorListActivity.this,
										new VideoDetailManager.DetailParams(item.movieId));
						} else {
							ToastUtil.showToast(SearchActorListActivity.this,
									"当前无可用的网络", 0);
						}
					}
				});
		
		gridview_content
		.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Cell selected before this one, kept so that its title can go back to an end
					// ellipsis; this way only the selected cell scrolls its title.
					private View lastSelectedView=null;
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						LogUtil.logDebug("onItemSelected", "parent:" + parent+",view:"+view+",position:"+position+",id:"+id);
						if(lastSelectedView!=null){
							TextView textView = (TextView) lastSelectedView.findViewById(R.id.item_text);
							textView.setEllipsize(TextUtils.TruncateAt.END);
							textView.setMarqueeRepeatLimit(0);
						}
						if(view!=null){
							TextView textView = (TextView) view.findViewById(R.id.item_text);
							textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
							// A large repeat limit keeps the selected title scrolling for as long
							// as the cell stays selected.
							textView.setMarqueeRepeatLimit(10000);
							lastSelectedView = view;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						LogUtil.logDebug("onItemSelected", "parent:" + parent);
						lastSelectedView = null;
					}
				});
		
		// 加载更多监听
		MultiColumnFootListView.LoadMoreListener loadMoreListener = new MultiColumnFootListView.LoadMoreListener() {

			@Override
			public void onLoadMore() {
				if (gridview_content.getVisibility() == View.VISIBLE) {
					
				}
			}
		};
		gridview_content.setLoadMoreListener(loadMoreListener);
		tv_filter_info = (TextView) findViewById(R.id.tv_filter_info);

		// 得到SoundPool对象
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		// 加载音频
		soundPool.load(this, R.raw.move_sound, 1);
	}

	/**
	 * Non-zero msg.arg1 is an error code. On failure a follow-on page is rolled back: previous 0,
	 * current 1 becomes current 0, previous 0, so a retry asks for since=0 again and its result
	 * replaces the list.
	 */
	private void onLoadFinished(Message msg) {
		mMainHandler.sendEmptyMessage(DIALOG_DISMISS);
		int status = msg.arg1;
		if (status != 0) {
			// 显示dialog
			ShowTryDialog("获取列表失败" + "(错误码" + status + ")");
			if(mCurrentReqPage > mPreviousReqPage){
				mCurrentReqPage--;
				mPreviousReqPage = mCurrentReqPage;
			}
		} else {
			// The result travels in the message bundle under the class name of
			// CelebrityListResult.
			CelebrityListResult result = (CelebrityListResult) msg.getData()
					.get(CelebrityListResult.class.getName());

			// Example: after onRefresh, previous 0 and current 1, so the new nodes are added to
			// the existing list; with both equal, the whole result is swapped in.
			if(mCurrentReqPage > mPreviousReqPage){
				mChannelResult.nodes.addAll(result.nodes);
			}else{
				mChannelResult = result;
			}
			// The adapter is created on the first successful load; later loads only notify it.
			if (mSearchGridViewAdapter == null) {
				mSearchGridViewAdapter = new SearchCelebrityAdapter();
				gridview_content.setAdapter(mSearchGridViewAdapter);
			} else {
				mSearchGridViewAdapter.notifyDataSetChanged();

				
				// After the data changes, sends the grid a synthetic D-pad down key press when the
				// grid is showing.
				if (gridview_content.getVisibility() == View.VISIBLE) {
					gridview_content.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN,
							new KeyEvent(KeyEvent.ACTION_DOWN,
									KeyEvent.KEYCODE_DPAD_DOWN));
				}

			}

			// With no nodes, the grid is hidden and a "nothing found" toast is shown.
			if (mChannelResult.nodes.size() == 0) {
				ToastUtil.showToast(getApplicationContext(), "没找到匹配的内容",
						0);
				gridview_content.setVisibility(View.GONE);
			} else {
				gridview_content.setVisibility(View.VISIBLE);
				// Appends "|  N部" to the current title, where N is the total reported by the
				// latest result, so each successful non-empty load adds another segment.
				String tmp = tv_title.getText() + "";

				tv_title.setText(
						tmp
						+ "|  "
						+ result.total + "部");

			}
		}

		LogUtil.logDebug(TAG, "onRefreshComplete");
		// 更新结果通知
		mUpdateDataStatus = UpdateStatus.UPDATECOMPLETE;
		synchronized (this) {
			mDataStaus = LoadStatus.COMPLETE;
		}

	}
	@SuppressLint("HandlerLeak")
	Handler mMainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 18800216:
				onLoadFinished(msg);
				break;
			case DIALOG_SHOW:
				LogUtil.logDebug(TAG, "mMainHandler DIALOG_SHOW");
				trigProgressDialog(true);
				break;
			case DIALOG_DISMISS:
				LogUtil.logDebug(TAG, "mMainHandler DIALOG_DISMISS");
				// Drops a DIALOG_SHOW that is still pending, so a load that finishes within
				// PROGRESS_DELAY_TIME does not flash the dialog.
				mMainHandler.removeMessages(DIALOG_SHOW);
				trigProgressDialog(false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * "Cancel" only closes the dialog. "Retry" shows the progress dialog again and repeats the
	 * request with the page counters that onLoadFinished has already rolled back.
	 */
	private void ShowTryDialog(String msg) {
		ToastUtil toastUtil = new ToastUtil();
		ToastUtil.showDialog(SearchActorListActivity.this, msg, "取消", "重试", toastUtil.new DialogButtonListener() {

			@Override
			public void onClick(View v) {

			}
		}, toastUtil.new DialogButtonListener() {

			@Override
			public void onClick(View v) {
				// 重试
				mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW,
						PROGRESS_DELAY_TIME);
				reqChannelSortedResult();
			}
		}, null);
	}

	/**
	 * Shows the dialog only when it is not already showing; dismiss is called without that check.
	 */
	private void trigProgressDialog(boolean b) {
		if (mDialog != null) {
			if (b) {
				if (!mDialog.isShowing()) {
					mDialog.show();
				}

			} else {
				mDialog.dismiss();
			}
		}
	}
	
	/**
	 * Example query: wd=<encoded name>&type=0&since=0&count=99&ie=utf8&client=tv. The
	 * single-argument URLEncoder.encode uses the platform default charset.
	 */
	final void reqChannelSortedResult() {

		mMainHandler.sendEmptyMessageDelayed(DIALOG_SHOW, PROGRESS_DELAY_TIME);
		
		String searchStr = "wd="+URLEncoder.encode(celebrityName)
				+ "&type=" + SearchType + "&since=" +mCurrentReqPage + "&count="
				+ PageSize + "&ie=utf8" + "" + "&client=tv";

		mMediaLibManager.requestCelebrityList(mMainHandler, searchStr);
	}

	// 下拉刷新
		@Override
		public void onRefresh() {

			LogUtil.logDebug(TAG, "onRefresh mDataStaus = " + mDataStaus
					+ " mUpdateDataStatus = " + mUpdateDataStatus);

			if (mDataStaus != LoadStatus.LOADING) {
				synchronized (this) {
					mDataStaus = LoadStatus.LOADING;
				}
				
				mPreviousReqPage = mCurrentReqPage;
				mCurrentReqPage ++;
				mUpdateDataStatus = UpdateStatus.UPDATELOADING;
			}
		}
		
		@Override
		protected void onDestroy() {
			super.onDestroy();
			// 释放音频
			if (soundPool != null) {
				soundPool.release();
			}
		}

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		/**
		 * Edge checks are made on key-down only. Left, right and up at an edge shake the cell and
		 * consume the key. Down at the edge shakes the cell but still passes the key on. With 4
		 * columns: left at position 8 (8%4==0) shakes, right at 7 (7%4==3) shakes, and up at 2
		 * (<4) shakes.
		 */
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean firstOrLast = false, ret;
			int action = event.getAction();
			int currentPosition = gridview_content.getCurrentPosition();
			int columnCount = gridview_content.getColumnCount();
			int total = gridview_content.getCount();
			// Converts the adapter position to a child index, since getChildAt counts only the
			// visible children.
			View v = gridview_content.getChildAt(currentPosition - gridview_content.getFirstVisiblePosition());
			if (action == KeyEvent.ACTION_DOWN) {
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					if (gridview_content.hasFocus() && currentPosition % columnCount == 0) {
						ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT, v, this);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					// Right also shakes on the final item even when it is not in the last column,
					// for example item 9 of 10.
					firstOrLast = (currentPosition == gridview_content.getCount()-1);
					if (gridview_content.hasFocus()&&(firstOrLast||(currentPosition%columnCount == columnCount-1))) {
						ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT, v, this);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					firstOrLast = (currentPosition < columnCount);
					if (gridview_content.hasFocus()&&firstOrLast) {
						ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN, v, this);
						return true;
					}
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					if (gridview_content.hasFocus()) {
						firstOrLast = false;
						// Last-row test. With 10 items and 4 columns the last row is (10-1)/4 = 2,
						// so positions 8 and 9 shake.
						if (currentPosition / columnCount == (total - 1) / columnCount) {
							firstOrLast = true;
						}
						if (firstOrLast) {
							ToastUtil.shakeView(ShakeAnimation.ShakeDirection.UP_DOWN, v, this);
						}
					}
					break;
				}
				ret = super.dispatchKeyEvent(event);
			}else{
				ret = super.dispatchKeyEvent(event);
			}
			return ret;
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean ret;
			// The menu key opens the options popup and is consumed; all other keys go to the
			// default handling.
			if (KeyEvent.KEYCODE_MENU == keyCode) {// 菜单键
				LogUtil.logDebug("onKeyDown", "onkey menu");
				mOptionsMenuWindow.show();
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}

			return ret;
		}
		/**
		 * Reads mChannelResult on every call, so replacing that field in onLoadFinished is seen
		 * after notifyDataSetChanged.
		 */
		class SearchCelebrityAdapter extends BaseAdapter {

			@Override
			public Object getItem(int position) {
				return getNode(position);
			}

			@Override
			public int getCount() {
				return mChannelResult.nodes.size();
			}

			public SearchResultNode.SearchResultCelbListNode getNode(int position) {
				return mChannelResult.nodes.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The position serves as the id, so ids are not stable across a list replacement.
				return position;
			}
			
			class ViewHolder {
				public ImageView icon;
				public TextView itemText;
				public TextView stateText;
				public TextView scoreText;
				public ImageView installIcon;
				public ImageView maskImage;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// Inflates and caches child lookups in a ViewHolder only for new views; recycled
				// views reuse the holder stored in the tag.
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.search_celebrity_item, null);
					holder = new ViewHolder();
					holder.itemText = (TextView) convertView.findViewById(R.id.item_text);
					holder.maskImage = (ImageView) convertView.findViewById(R.id.iv_app_mask);
					holder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
					holder.stateText = (TextView) convertView.findViewById(R.id.tv_state);
					holder.scoreText = (TextView) convertView.findViewById(R.id.tv_score);
					holder.installIcon = (ImageView) convertView.findViewById(R.id.iv_install_icon);
					convertView.setTag(holder);
				}else{
					holder = (ViewHolder) convertView.getTag();
				}
				SearchResultNode.SearchResultCelbListNode item = getNode(position);
				holder.itemText.setText(item.title);
				String url = item.poster;
				imageFetcher.loadImage(url, holder.icon);
				
				try {
					int focusPosition = gridview_content.getCurrentPosition();
					focusPosition = (focusPosition >= 0) ? focusPosition : 0;
					int columnNumCount = gridview_content.getColumnCount();
					int lineNum = (focusPosition / columnNumCount) + 1;
				} catch (Exception e) {
					e.printStackTrace();
				}
				LogUtil.logDebug("dev", "in " + item.type);
				// A score is shown only for type 1 or 6 (Movie_Type, VMovie_Type); a score of 0.0
				// hides both the mask and the score text.
				if (Movie_Type == item.type|| 
					VMovie_Type == item.type) { 
					double score = item.score;
					if (score == 0.0) {
						holder.maskImage.setVisibility(View.GONE);
						holder.scoreText.setVisibility(View.GONE);
					}else{
						holder.maskImage.setVisibility(View.VISIBLE);
						holder.scoreText.setVisibility(View.VISIBLE);
						// Example: 8.5 becomes "8.5"; the span over characters 2 to 3 shrinks the
						// digit after the point to 0.64 of the size.
						SpannableString spannableString = new SpannableString(new StringBuilder()
								.append(score).toString());
						RelativeSizeSpan forePoint = new RelativeSizeSpan(0.64f);
						spannableString.setSpan(forePoint, 2, 3,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.scoreText.setText(spannableString);
					}
				}else{
					holder.scoreText.setVisibility(View.GONE);
				}
				// The update-status label appears only for a non-null, non-blank value.
				if(null!=item.updateStatus && item.updateStatus.trim().length()!=0){
					holder.stateText.setVisibility(View.VISIBLE);
					holder.stateText.setText(item.updateStatus);
				}else{
					holder.stateText.setVisibility(View.GONE);
				}
				
				return convertView;
			}
		}

}
