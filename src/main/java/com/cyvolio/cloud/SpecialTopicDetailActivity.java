/*
 * Shows the items of one topic in a focus-driven grid whose background image slides with the
 * selection. onCreate reads the "topicid" extra, builds the grid and adapter, asks
 * CloudDataRepository for the topic with this activity's handler, and schedules a loading dialog
 * 200 ms later. When the handler receives the result, onLoadFinished stores the nodes and poster,
 * widens the grid and background so they can scroll, binds the adapter and loads the poster on a
 * worker thread. Each focus step restyles the item and scrolls mainLayout by PACE, and
 * dispatchKeyEvent shakes the selected item at row edges instead of moving. The image preloader is
 * paused in onPause, resumed in onResume and released in onDestroy.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.action.recommend.RecommendBitmapLoader;
import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.ChannelSortedResultNode;
import com.cyvolio.cloud.model.SpecialTopicDetailResult;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ShakeAnimation;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapPreloader;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.cloud.widget.FocusedGridView;
import com.cyvolio.cloud.widget.MotionImageLayout;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

public class SpecialTopicDetailActivity extends Activity {

	public static final String TAG = SpecialTopicDetailActivity.class.getName();
	/**
	 * Replaced as a whole by the result's node list in onLoadFinished; GridAdapter reads this
	 * field directly, so getCount is 0 until data arrives.
	 */
	private ArrayList<ChannelSortedResultNode> specialTopicDetailList = new ArrayList<ChannelSortedResultNode>();
	private ProgressBarDialog mDialog;
	private StatisticsReporter statisticalReport;

	private FocusedGridView mFocusedGridView;
	private MotionImageLayout mainLayout;

	CloudDataRepository mediaLibManager;
	private GridAdapter adapter;
	/**
	 * Pixel distance mainLayout scrolls per focus step; it also adds width to the background so
	 * there is room to scroll.
	 */
	private int PACE;
	private ImageView bgView;
	/**
	 * Static, so one slot shared by every instance; written on the worker thread in fetchBigBitmap
	 * and read in the Runnable it posts.
	 */
	private static Bitmap bitmap = null;
	private Resources resources;
	private BitmapPreloader imageFetcher;

	String topicid;
	private String poster;
	private HorizontalScrollView horizontalScrollView;

	private final int DIALOG_SHOW = 1;
	private final int DIALOG_DISMISS = 0;
	private LayoutInflater inflater;
	/**
	 * Position of the item that most recently lost focus; motion compares the newly focused
	 * position with it to pick the scroll direction, and -1 makes the first focus count as
	 * forward.
	 */
	private int lastPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_special_detail);

		inflater = LayoutInflater.from(this);
		imageFetcher = new BitmapPreloader(getApplicationContext(), 15);
		imageFetcher.setDefaultImage(R.drawable.topic_detail_default_poster);

		statisticalReport = StatisticsReporter.getInstance();

		resources = getResources();
		topicid = getTopicId();
		initViews();
		mediaLibManager = CloudDataRepository.getInstance();
		// The result arrives later on handler; the dialog message is delayed so dismissLoading can
		// cancel it when the result comes back within 200 ms.
		mediaLibManager.requestSpecialTopic(handler, topicid);
		handler.sendEmptyMessageDelayed(DIALOG_SHOW, 200);
		// Safe to read after the request starts, because handler runs on the main thread and
		// cannot deliver the result before onCreate returns.
		PACE = (int) resources.getDimension(R.dimen.topic_detail_move_distance);

	}

	/**
	 * Created while the activity is constructed on the main thread, so both the repository result
	 * and DIALOG_SHOW are handled there and may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// result of the special topic request
			case 18800216: {
				onLoadFinished(msg);
				break;
			}
			case DIALOG_SHOW:
				showLoading();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * One dialog is created lazily and reused for the first load and for every retry.
	 */
	private void showLoading() {
		if (mDialog == null) {
			mDialog = new ProgressBarDialog(this);
		}
		ToastUtil.showProgressDialog(mDialog, "正在获取专题详情...");
	}

	private void dismissLoading() {
		// Dropping a pending DIALOG_SHOW covers a result that beats the 200 ms delay, so the
		// dialog then never appears.
		handler.removeMessages(DIALOG_SHOW);
		if (mDialog != null) {
			ToastUtil.dismissProgressDialog(mDialog);
		}
	}

	private void onLoadFinished(Message msg) {
		dismissLoading();

		// arg1 carries the result code: 0 is success, any other value goes to the retry dialog.
		int errcode = msg.arg1;
		LogUtil.logDebug(TAG, "media return code:" + errcode);

		if (errcode == 0) {
			Bundle data = msg.getData();
			if (data != null) {
				SpecialTopicDetailResult result = data
						.getParcelable(SpecialTopicDetailResult.class.getName());
				// An empty node list counts as no data: a short toast, then the activity finishes.
				if (result.nodes.size() > 0) {
					specialTopicDetailList = result.nodes;
					poster = result.poster;
					
					notifyDataChanged();

				} else {
					ToastUtil.showToast(this, "抱歉，暂无数据", Toast.LENGTH_SHORT);
					finish();
				}
			}

		} else {
			showTryDialog(errcode);
		}
	}

	/**
	 * Order matters: initGridViewLayout and setImageBgWidth size views from adapter.getCount(),
	 * which already reflects the new list, before the adapter is bound.
	 */
	public void notifyDataChanged() {
		initGridViewLayout();
		mFocusedGridView.setAdapter(adapter);
		mFocusedGridView.setSelected(true);
		mFocusedGridView.requestFocus();
		if (poster != null) {
			setImageBgWidth();
			fetchBigBitmap(poster, bgView, handler, imageFetcher, this);
		}
	}

	/**
	 * 背景图宽度：屏幕宽度加上每个条目移动的距离
	 */
	private void setImageBgWidth() {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bgView
				.getLayoutParams();
		// Example: a 1920 px screen, 10 items and PACE 40 give 1920 + 11 * 40 = 2360 px, one PACE
		// more than the item count needs.
		int width = layoutParams.width = ToastUtil.getScreenWidth(this)
				+ (adapter.getCount() + 1) * PACE;
		LogUtil.logDebug(TAG, "bg width:" + width);
		bgView.setLayoutParams(layoutParams);
	}

	/**
	 * Starts from a generic text carrying the code; 1043 and 1049 get network-specific texts.
	 * Cancel and the back-cancel callback finish the activity, while retry repeats the request so
	 * the result flows through onLoadFinished again.
	 */
	private void showTryDialog(int errcode) {
		String text = "获取专题详情失败(错误码" + errcode + ")";
		switch (errcode) {
		case 1043:
			text = "获取专题详情失败， 请检查网络是否连接正确";
			break;
		case 1049:
			text = "获取专题详情超时， 请检查网络是否连接正确";
			break;
		default:
			break;
		}
		ToastUtil toastUtil = new ToastUtil();
		
		ToastUtil.showConfirmDialog(this, text, "取消", "重试",
				toastUtil.new DialogButtonListener() {

					@Override
					public void onClick(View view) {
						finish();

					}
				}, toastUtil.new DialogButtonListener() {

					@Override
					public void onClick(View view) {
						// On retry the dialog is shown at once instead of after the 200 ms delay
						// used in onCreate.
						handler.sendEmptyMessage(DIALOG_SHOW);
						mediaLibManager.requestSpecialTopic(handler, topicid);

					}
				}, new ToastUtil.DialogCallback() {
					@Override
					public void onCancel() {
						finish();
					}
				});

	}

	private String getTopicId() {
		Intent intent = getIntent();
		// Returns null when the extra is absent; that value is passed unchanged to
		// requestSpecialTopic.
		return intent.getStringExtra("topicid");
	}

	/**
	 * Appends 20 generated nodes with scores 1 to 20, the poster alternating by whether the index
	 * is even or odd.
	 */
	public void populateData() {
		for (int i = 0; i < 20; i++) {
			ChannelSortedResultNode node = new ChannelSortedResultNode();
			node.title = "标题很长啊，够不够长啊，尼玛的" + i;
			node.type = "movie";
			node.douban_score = 1 + i;
			node.hd = "high";
			node.movieid = "mi1254194";
			if (i % 2 == 0) {
				node.poster = "http://img.media.example/s/35/83/35838cd3449032c65151451e17623763.jpg";
			} else {
				node.poster = "http://img.media.example/s/36/83/35838cd3449032c65151451e17623763.jpg";
			}

			specialTopicDetailList.add(node);
		}

	}

	public void initViews() {
		horizontalScrollView = (HorizontalScrollView) findViewById(R.id.special_topic_detail_hsv);
		mainLayout = (MotionImageLayout) findViewById(R.id.topic_detail_layout);
		bgView = (ImageView) findViewById(R.id.topic_detail_bg);

		// The adapter exists before the grid is set up, but it is attached only in
		// notifyDataChanged once data has loaded.
		initAdapter();
		initGridView();

	}

	public void initAdapter() {
		adapter = new GridAdapter();
	}

	/**
	 * 设置gridview的总宽度，使之可以移动
	 */
	public void initGridViewLayout() {

		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mFocusedGridView
				.getLayoutParams();
		int count = adapter.getCount();

		float gridItemWidth = resources
				.getDimension(R.dimen.topic_detail_grid_width);
		float horizontalSpacing = resources
				.getDimension(R.dimen.common_grid_item_horizontalSpacing);
		float rightPadding = resources
				.getDimension(R.dimen.myyunbo_gridview_right);
		float leftMArgin = resources
				.getDimension(R.dimen.topic_detail_grid_marginLeft);

		// Example: 10 items, item width 200, spacing 20, right padding 30, left margin 40 gives 20
		// * 9 + 200 * 11 + 30 + 40 = 2450 px. Empty results finish earlier, so count is at least 1
		// here.
		int width = (int) (horizontalSpacing * (count - 1) + gridItemWidth
				* (count + 1) + rightPadding + leftMArgin);

		layoutParams.width = width;
		mFocusedGridView.setLayoutParams(layoutParams);
	}

	public void initGridView() {
		mFocusedGridView = (FocusedGridView) findViewById(R.id.gridview_special_topic_detail);

		mFocusedGridView.setFocusEffectEnabled(true);
		// With a network, the click is reported and the detail screen opens for the node's
		// movieid; without one only a toast is shown.
		mFocusedGridView.setOnItemClickListener(new EmptyItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (ToastUtil.isNetworkAvailable()) {
					final ChannelSortedResultNode node = ((GridAdapter) (mFocusedGridView
							.getAdapter())).getNodeAt(position);
					statisticalReport.reportMovieClick(topicid,
							node.movieid, node.title);
					VideoDetailManager.DetailParams params = new VideoDetailManager.DetailParams();
					params.movieId = node.movieid;
					VideoDetailManager.open(SpecialTopicDetailActivity.this, params);
					HaboReporter.getInstance().reportChannelClick();
				} else {
					ToastUtil.showToast(SpecialTopicDetailActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
				}

			}
		});

		mFocusedGridView.setOnEffectListener(new FocusedGridView.OnEffectListener() {
			@Override
			public void onEffect() {

			}

		});

		// setLeftEdge acts at position 5, the sixth item, which matches this visible count of 6.
		mFocusedGridView.setVisibleCount(6);
		mFocusedGridView.setFocusScale(1.08f, 1.08f);
		mFocusedGridView.setFocusDrawable(R.drawable.tui_grid_focus2);
		mFocusedGridView.setSelectedDrawable(R.drawable.tui_grid_focus2);
		mFocusedGridView.setFocusViewId(R.id.iv_app_icon);
		int rightPadding = (int) resources
				.getDimension(R.dimen.topic_detail_view_right);
		mFocusedGridView.setRightOffset(rightPadding);
		mFocusedGridView.setFocusMode(1);
		mFocusedGridView.setOnItemFocusListener(new FocusedGridView.OnItemFocusListener() {

			@Override
			public void onItemFocusChanged(View paramView, int position, boolean isSlected,
					AdapterView paramAdapterView) {
				// The holder comes from the tag set in GridAdapter.getView; when it is null the
				// text and mask steps are skipped.
				ItemViewHolder holder = (ItemViewHolder) paramView.getTag();
				TextView name = (holder == null) ? null: holder.nameView;
				ImageView unfoucMask = (holder == null) ?null : holder.unfocusMask;
						

				// Gaining focus scrolls the title as a marquee, hides the mask and moves the
				// background; losing focus ellipsizes the title, shows the mask and records
				// lastPosition.
				if (isSlected) {
					LogUtil.logDebug("onItemSelected", "postion:" + position
							+ ",isSlected:" + isSlected);
					setLeftEdge(position);
					if (holder != null
							&& name.getText() != "") {
						name.setTextColor(resources.getColor(R.color.special_topic_grid_text_color));// 设置颜色
						name.setVisibility(View.VISIBLE);
						name.setGravity(Gravity.CENTER); // 居中
						name.setEllipsize(TruncateAt.MARQUEE);
						name.setMarqueeRepeatLimit(10000);
					}

					if (holder != null & unfoucMask != null) {
						unfoucMask.setVisibility(View.INVISIBLE);
					}
					motion(position);
				} else {
					LogUtil.logDebug("onItemSelected", "postion:" + position
							+ ",isSlected:" + isSlected);
					if (name != null && name.getText() != "") {
						name.setTextColor(resources.getColor(R.color.special_topic_grid_text_focus_color));// 设置颜色
						name.setVisibility(View.VISIBLE);
						name.setGravity(Gravity.CENTER); // 居中
						name.setEllipsize(TruncateAt.END);
						name.setMarqueeRepeatLimit(0);
					}

					if (holder != null & unfoucMask != null) {
						unfoucMask.setVisibility(View.VISIBLE);
					}
					lastPosition = position;
				}

			}
		});
		LogUtil.logDebug(TAG, "focus:" + mFocusedGridView.isFocused()
				+ ",child:" + mFocusedGridView.findFocus());
	}

	/**
	 * Clears the left padding once, when position 5 gets focus while the padding is still
	 * non-zero; top, right and bottom padding are kept.
	 */
	private void setLeftEdge(int position) {
		LogUtil.logDebug(TAG, "paddingLeft:" + mFocusedGridView.getPaddingLeft());
		if (mFocusedGridView.getPaddingLeft() != 0 && position == 5) {
			LogUtil.logDebug("setLeftEdge", "setPadding 0");
			mFocusedGridView.setPadding(0, mFocusedGridView.getPaddingTop(),
					mFocusedGridView.getPaddingRight(),
					mFocusedGridView.getPaddingBottom());
		}

	}

	/**
	 * 移动图片，显示 部分 图片，以使整个gridview 可以移动
	 * 
	 * @param position
	 */
	public void motion(int position) {
		// Without a poster there is no background to slide, so focus moves do not scroll.
		if (poster == null || poster.equals("")) {
			return;
		}
		LogUtil.logDebug(TAG, "lastPosition:" + lastPosition + ",position:" + position);
		// Example: lastPosition 3 and focus on 4 scrolls right by PACE; focus on 2 scrolls left.
		// An equal position also scrolls left.
		if (position > lastPosition) {
			mainLayout.smoothScrollBy(PACE, 0);
		} else {
			mainLayout.smoothScrollBy(-PACE, 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pausing and cancelling stops grid image loads while the screen is hidden; onResume
		// enables them again and rebinds.
		if (imageFetcher != null) {
			imageFetcher.setPaused(true);
			imageFetcher.setLoadEnabled(false);
			imageFetcher.cancelAll();
		}

		Analytics.onPageEnd("SpecialTopicDetailActivity");
		Analytics.onPause(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (imageFetcher != null) {
			imageFetcher.release();
		}
	}

	/**
	 * 在首列按左键或在末列/最后一项按右键时抖动当前项
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Starts true, so an edge press that only shakes the item is consumed and never reaches
		// super.
		boolean flag = true;
		int action = event.getAction();
		int currentSelectedItemNum = mFocusedGridView.getSelectedItemPosition();
		int columns = mFocusedGridView.getNumColumns();
		int totalItems = mFocusedGridView.getCount();

		// Turns the adapter position into a child index by subtracting the first visible position,
		// since getChildAt counts only on-screen children.
		View currentSelectedView = mFocusedGridView
				.getChildAt(currentSelectedItemNum
						- mFocusedGridView.getFirstVisiblePosition());
		if (action == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:                                           
				// Example with 6 columns: position 6 gives 6 % 6 == 0, the start of a row, so
				// pressing left there shakes the item.
				boolean isStartNum = currentSelectedItemNum % columns == 0;
				boolean isFristChild = mFocusedGridView.hasFocus();
				if (isFristChild && isStartNum) {
					ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT,
							currentSelectedView, this);
					break;
				} else {
					flag = super.dispatchKeyEvent(event);
					break;
				}
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				int lastSelectedItemNum = columns - 1;
				boolean isFirstChild = mFocusedGridView.hasFocus();
				boolean isLastNum = mFocusedGridView.getSelectedItemPosition() == mFocusedGridView
						.getCount() - 1;
				// Example with 6 columns and 10 items: position 5 (5 % 6 == 5) or position 9, the
				// final item, is a right edge.
				boolean isEndNum = (currentSelectedItemNum % columns) == lastSelectedItemNum
						|| isLastNum;
				if (isFirstChild && isEndNum) {
					ToastUtil.shakeView(ShakeAnimation.ShakeDirection.LEFT_RIGHT,
							currentSelectedView, this);
					break;
				} else {
					flag = super.dispatchKeyEvent(event);
					break;
				}
			default:
				flag = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			// Key-up and other actions pass to super unchanged.
			flag = super.dispatchKeyEvent(event);
		}

		return flag;
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (imageFetcher != null) {
			imageFetcher.setPaused(false);
			imageFetcher.setLoadEnabled(true);
			// Rebinding the visible items reloads images cancelled in onPause.
			adapter.notifyDataSetChanged();
		}

		Analytics.onPageStart("SpecialTopicDetailActivity");
		Analytics.onResume(this);
	}

	/**
	 * Reads the activity's list rather than its own copy, so every position maps straight to
	 * specialTopicDetailList.
	 */
	class GridAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getNodeAt(position);
		}

		@Override
		public int getCount() {
			return specialTopicDetailList.size();
		}

		public ChannelSortedResultNode getNodeAt(int position) {
			return specialTopicDetailList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ItemViewHolder holder;
			// Each inflated view gets one holder stored as its tag; recycled views reuse it, and
			// the focus listener reads the same tag.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.special_topic_detail_gridview_item, null);
				holder = new ItemViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.iv_app_icon);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.scoreView = (TextView) convertView
						.findViewById(R.id.tv_score);
				holder.statusView = (TextView) convertView
						.findViewById(R.id.tv_status);
				holder.tagView = (ImageView) convertView
						.findViewById(R.id.iv_tag);
				holder.unfocusMask = (ImageView) convertView
						.findViewById(R.id.grid_item_unfocus_mask);
				convertView.setTag(holder);
			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			final ChannelSortedResultNode node = getNodeAt(position);

			holder.nameView.setText(node.title);

			String imgUrl = node.poster;
			imageFetcher.load(imgUrl, holder.icon);

			// Priority: the new flag first, then hd "blueray", "super" and "high"; anything else
			// hides the tag, so a new high-definition item shows the new tag.
			holder.tagView.setVisibility(View.VISIBLE);
			if (node.is_new == 1) {
				holder.tagView.setImageResource(R.drawable.channel_tag_new);
			} else if ("blueray".equals(node.hd)) {
				holder.tagView.setImageResource(R.drawable.channel_tag_blue);
			} else if ("super".equals(node.hd)) {
				holder.tagView
						.setImageResource(R.drawable.channel_tag_super_high);
			} else if ("high".equals(node.hd)) {
				holder.tagView.setImageResource(R.drawable.channel_tag_high);
			} else {
				holder.tagView.setVisibility(View.INVISIBLE);
			}

			// Movies show a score and hide the status; other types hide the score and show
			// update_status only when it is non-empty.
			if (node.type.equals(CategoryLabels.movieType)) {
				holder.statusView.setVisibility(View.INVISIBLE);
				double douban_score;
				douban_score = node.douban_score;
				// The span covers the character at index 2, so a score of 7.5 becomes "7.5" with
				// the "5" at 0.64 size. A score of 0 hides the view.
				SpannableString spannableString = new SpannableString(
						new StringBuilder(douban_score + "").toString());
				spannableString.setSpan(new RelativeSizeSpan((float) 0.64), 2,
						3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.scoreView.setText(spannableString);
				if (douban_score == 0) {
					holder.scoreView.setVisibility(View.INVISIBLE);
				} else {
					holder.scoreView.setVisibility(View.VISIBLE);
				}
			} else {
				holder.scoreView.setVisibility(View.INVISIBLE);
				if (node.update_status == null
						|| node.update_status.length() < 1) {
					holder.statusView.setVisibility(View.INVISIBLE);
				} else {
					holder.statusView.setVisibility(View.VISIBLE);
					holder.statusView.setText(node.update_status);
				}
			}

			return convertView;
		}

	}

	/**
	 * Caches the views of one grid item so getView and the focus listener do not search the layout
	 * again.
	 */
	class ItemViewHolder {
		public ImageView icon;
		public TextView nameView;
		public TextView scoreView;
		public TextView statusView;
		public ImageView tagView;
		public ImageView unfocusMask;
	}

	/**
	 * Fetch Bitmap
	 * 
	 * @param url
	 */
	public static void fetchBigBitmap(final String url,
			final View target, final Handler handler, final BaseImageLoader imageLoader,
			final Context context) {
		// Loads from the BaseImageLoader cache on a background thread and falls back to
		// RecommendBitmapLoader. It saves to the cache only when the fallback succeeded, and does
		// nothing when both return null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Makes the cache write conditional on where the bitmap came from.
				boolean needSave = false;
			
				bitmap = imageLoader.loadBitmap(url, Settings.counterP, Settings.counterO);
				LogUtil.logDebug(TAG, "bitmap:" + bitmap);
				if (bitmap == null) {
					bitmap = RecommendBitmapLoader.loadBitmap(url);
					if (bitmap != null) {
						needSave = true;
					} else {
						return;
					}
				}

				// The view is updated through handler.post, which runs on the thread of the
				// handler the caller passed, here the activity's main-thread handler.
				handler.post(new Runnable() {

					@Override
					public void run() {
						target.setBackgroundDrawable(new BitmapDrawable(bitmap));
					}
				});

				if (needSave) {
					// The cache write runs on the worker thread after the post, so showing the
					// image does not wait for it.
					imageLoader.saveToCache(url, bitmap);
				}
			}
		}).start();
	}
}
