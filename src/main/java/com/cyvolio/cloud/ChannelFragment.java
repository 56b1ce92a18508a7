/*
 * Shows ten fixed channel tiles in a horizontal scroller and fills them with channel categories
 * from the shared repository. onStart asks the repository for categories and passes the handler.
 * When the reply arrives, the handler gives its nodes to showChannels, which sorts them and binds
 * them to the tiles in itemIds order. initItemViews gives each tile a built-in poster, one of two
 * image loaders and a click handler that opens a screen chosen by the bound category's type. Focus
 * on first view and on hide/show follows enterDirection, and key-end events from the container go
 * up to the host activity.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyvolio.cloud.constants.CategoryLabels;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.model.ChannelCategory;
import com.cyvolio.cloud.model.ChannelCategoryNode;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.widget.ChannelRecomendView;
import com.cyvolio.cloud.widget.FocusParentLayout;
import com.cyvolio.cloud.widget.MyHorizontalScrollView;
import com.cyvolio.cloud.widget.focus.FocusFragment;
import com.cyvolio.cloud.widget.focus.FocusEvents.KeyEndType;
import com.cyvolio.tvcloud.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ChannelFragment extends FocusFragment {
	String TAG = ChannelFragment.class.getName();
	private View rootView;
	private CloudDataRepository channelManager;
	private ChannelRecomendView movieItemView;
	private ChannelRecomendView weekHotItemView;
	private FocusParentLayout itemsContainer;
	private MyHorizontalScrollView scrollView;
	private float focusScale = 1.05f;
	private TVCloudActivity hostActivity;
	/**
	 * Tile ids in display order; index i here matches itemDefaultIcons[i] and receives the i-th
	 * sorted category in showChannels.
	 */
	private static final int[] itemIds = { R.id.item1, R.id.item2, R.id.item3,
			R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8,
			R.id.item9, R.id.item10 };
	// 第1、2、4、8、9为大图
	private static final int[] itemDefaultIcons = {
			R.drawable.default_horizontal_item,
			R.drawable.default_horizontal_item,
			R.drawable.default_list_item,
			R.drawable.default_horizontal_item,
			R.drawable.default_list_item, R.drawable.default_list_item,
			R.drawable.default_list_item,
			R.drawable.default_horizontal_item,
			R.drawable.default_horizontal_item, R.drawable.default_list_item };
	/**
	 * Filled in itemIds order by initItemViews, so position i in this list is the tile for
	 * itemIds[i].
	 */
	private List<ChannelRecomendView> itemViews;
	/**
	 * Two loaders, one per placeholder shape: tiles with the list placeholder use listImageLoader,
	 * all others use horizontalImageLoader.
	 */
	private BaseImageLoader listImageLoader;
	private BaseImageLoader horizontalImageLoader;

	private ClassLogger logger = new ClassLogger(ChannelFragment.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		channelManager = CloudDataRepository.getInstance();
		listImageLoader = new BitmapImageLoader(getActivity()
				.getApplicationContext());
		listImageLoader.setLoadingImage(R.drawable.default_list_item);
		horizontalImageLoader = new BitmapImageLoader(getActivity()
				.getApplicationContext());
		horizontalImageLoader
				.setLoadingImage(R.drawable.default_horizontal_item);
		// The host must be a TVCloudActivity or this cast throws; the focus listener forwards
		// key-end events to it.
		hostActivity = (TVCloudActivity) getActivity();
		fragmentName = "ChannelFragment";
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so categories are requested again each time; the reply comes back
		// through handler and ends in showChannels.
		channelManager.requestChannelCategory(handler);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_channel, null);
		initEmptyLayout();
		initItemViews();
		scrollView = (MyHorizontalScrollView) rootView
				.findViewById(R.id.hsv_scroll_view);
		itemsContainer = (FocusParentLayout) rootView
				.findViewById(R.id.layout_channel_main);
		// Passes the KeyEndType reported by the container straight to the host activity.
		itemsContainer.setFocusListener(new FocusParentLayout.FocusListener() {
			@Override
			public void onFocusTarget(KeyEndType state) {
				LogUtil.logDebug("LJD", "onkeyevent listerner state ==" + state);
				hostActivity.onKeyEndEvent(state);
			}
		});
		itemsContainer.setHorizontalScrollView(scrollView);
		movieItemView = (ChannelRecomendView) itemsContainer
				.findViewById(R.id.item1);
		LogUtil.logDebug("ChannelFragment", "onCreateView,mItemsContainer:"
				+ itemsContainer + ",mLeftView:" + movieItemView);
		weekHotItemView = (ChannelRecomendView) itemsContainer
				.findViewById(R.id.item9);
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		logger.logDebug("onHiddenChanged ==" + hidden + " mEnterFragmentState="
				+ enterDirection);
		// Hiding consumes any pending enter direction and drops focus, so the next show starts
		// from a fresh state.
		if (hidden) {
			restoreEnterState();
			if (itemsContainer != null) {
				itemsContainer.resetFocus();
			}
		} else {
			// 恢复到初始状态

			scrollView.scrollBy(0, 0);
			// Entering from the left puts focus on the container's right side, entering from the
			// right on its left side; with no direction the scroll position is reset instead.
			if (enterDirection == EnterDirection.ENTER_FLAGMENT_LEFT) {
				itemsContainer.requestRightFocus();
			} else if (enterDirection == EnterDirection.ENTER_FLAGMENT_RIGHT) {
				itemsContainer.requestLeftFocus();
			} else {
				itemsContainer.resetScroll();
			}
			// Reset only after enterDirection has been read, so a direction applies to this one
			// show.
			restoreEnterState();

		}
	}

	@Override
	public void clearFocus() {
		LogUtil.logError("ChannelFragment", "ClearFocus");
		// The container exists only after onCreateView, so before then this does nothing.
		if (itemsContainer != null) {
			itemsContainer.clearFocusInternal();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Same mapping as in onHiddenChanged, but with no direction nothing is done here.
		if (enterDirection == EnterDirection.ENTER_FLAGMENT_LEFT) {
			itemsContainer.requestRightFocus();
		} else if (enterDirection == EnterDirection.ENTER_FLAGMENT_RIGHT) {
			itemsContainer.requestLeftFocus();
		}
		restoreEnterState();
		logger.logDebug("onViewCreated  ==" + enterDirection);
	}

	private void initEmptyLayout() {

	}

	private void initItemViews() {
		itemViews = new LinkedList<ChannelRecomendView>();
		// Walks all ten ids; itemDefaultIcons must have at least as many entries, since both
		// arrays are read with the same index.
		for (int index = 0; index < itemIds.length; index++) {
			ChannelRecomendView itemView = (ChannelRecomendView) rootView
					.findViewById(itemIds[index]);
			// The loader is chosen by the tile's placeholder: the list placeholder selects
			// listImageLoader, the horizontal one selects horizontalImageLoader.
			if (itemDefaultIcons[index] == R.drawable.default_list_item) {
				itemView.setImageFetcher(listImageLoader);
			} else {
				itemView.setImageFetcher(horizontalImageLoader);
			}

			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ChannelRecomendView recomendView = (ChannelRecomendView) v;

					ChannelCategoryNode category = recomendView.getCategory();
					// Tiles with no bound category ignore clicks.
					if (category != null) {

						// The week-hot screen opens without a network check; every other type
						// needs a connection and shows a toast when there is none.
						if ("hot".equals(category.type)) {
							//周热点频道
							Intent intent = new Intent(getActivity(),ChannelOneWeekHotActivity.class);
							startActivity(intent);
						} else if (ToastUtil.isNetworkConnected(getActivity())) {
							Intent intent = null;
							// zhuanti opens the special-topic screen, any other type opens the
							// channel detail screen, and both receive the type under
							// channelNameKey.
							if ("zhuanti".equals(category.type)) {
								intent = new Intent(getActivity(),
										SpecialTopicActivity.class);
							} else {
								intent = new Intent(getActivity(),
										ChannelDetailActivity.class);
							}
							Bundle bundle = new Bundle();
							bundle.putString(CategoryLabels.channelNameKey,
									category.type);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							ToastUtil.showToast(getActivity(), "当前无可用的网络", Toast.LENGTH_SHORT);
						}
					}
				}
			});

			// Sets each tile's built-in poster and background by id; item7, item9 and item10 share
			// the same poster.
			switch (itemIds[index]) {
			case R.id.item1:
				itemView.setPosterResource(R.drawable.channel_recommend_movie);
				itemView.setPosition(R.drawable.channel_recommend_item2_bkg);
				break;
			case R.id.item2:
				itemView.setPosterResource(R.drawable.channel_recommend_tv);
				itemView.setPosition(R.drawable.channel_recommend_item2_bkg);
				break;
			case R.id.item3:
				itemView.setPosterResource(R.drawable.channel_recommend_zongyi);
				itemView.setPosition(R.drawable.channel_recommend_item1_bkg);
				break;
			case R.id.item4:
				itemView.setPosterResource(R.drawable.channel_recommend_anime);
				itemView.setPosition(R.drawable.channel_recommend_item2_bkg);
				break;
			case R.id.item5:
				itemView.setPosterResource(R.drawable.channel_recommend_public);
				itemView.setPosition(R.drawable.channel_recommend_item1_bkg);
				break;
			case R.id.item6:
				itemView.setPosterResource(R.drawable.channel_recommend_record);
				itemView.setPosition(R.drawable.channel_recommend_item1_bkg);
				break;
			case R.id.item7:
				itemView.setPosterResource(R.drawable.channel_week_hot);
				itemView.setPosition(R.drawable.channel_recommend_item1_bkg);
				break;
			case R.id.item8:
				itemView.setPosterResource(R.drawable.channel_recommend_micro_movie);
				itemView.setPosition(R.drawable.channel_recommend_item1_bkg);
				break;
			case R.id.item9:
				itemView.setPosterResource(R.drawable.channel_week_hot);
				itemView.setPosition(R.drawable.channel_recommend_item1_bkg);
				break;
			case R.id.item10:
				itemView.setPosterResource(R.drawable.channel_week_hot);
				itemView.setPosition(R.drawable.channel_recommend_item1_bkg);
				break;

			default:
				break;
			}
			// 数目为0时，隐藏数目
			if (itemView.getCategory() != null
					&& itemView.getCategory().count < 1) {
				itemView.findViewById(R.id.tv_num).setVisibility(View.GONE);
			}
			itemViews.add(itemView);
		}
	}

	/**
	 * Rebuilding itemViews here needs rootView to be inflated already.
	 */
	private void showChannels(List<ChannelCategoryNode> categories) {
		if (itemViews == null) {
			initItemViews();
		}
		// Sorted in place by the nodes' own ordering, then the first min(size, 10) are bound: 12
		// categories fill all ten tiles and leave out the last two after sorting, while 3
		// categories fill item1 to item3 and leave the rest as they were.
		Collections.sort(categories);
		int size = Math.min(categories.size(), itemViews.size());
		for (int index = 0; index < size; index++) {
			itemViews.get(index).setCategory(categories.get(index));
			// Found again by id; it is the same view as itemViews.get(index) because both follow
			// itemIds order.
			ChannelRecomendView itemView = (ChannelRecomendView) rootView
					.findViewById(itemIds[index]);
			// 数目为0时，隐藏数目
			if (itemView.getCategory() != null
					&& itemView.getCategory().count < 1) {
				itemView.findViewById(R.id.tv_num).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both image loaders are released here.
		if (listImageLoader != null) {
			listImageLoader.release();
		}
		if (horizontalImageLoader != null) {
			horizontalImageLoader.release();
		}
	}

	/**
	 * Only the category reply is acted on, and only when arg1 is 0; any other arg1 leaves the
	 * tiles unchanged.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LogUtil.logDebug(TAG, "handleMessage what = " + msg.what
					+ " arg1 = " + msg.arg1);

			switch (msg.what) {
			// 频道分类数据返回
			case 18800215:
				if (msg.arg1 == 0) {

					// The payload is a parcelable stored under the class name; its nodes list is
					// then sorted in place by showChannels.
					ChannelCategory category = msg.getData().getParcelable(
							ChannelCategory.class.getName());
					LogUtil.logDebug(TAG, "handleMessage result rtn = "
							+ category.rtn + " size = "
							+ category.nodes.size());
					showChannels(category.nodes);

				}
				break;
			default:
				break;
			}
		}
	};
}
