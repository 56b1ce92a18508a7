/*
 * Home-tab fragment that lays out a grid of thirteen recommendation tiles, a history tile, a
 * search tile and a cycle-play tile that can expand to full screen. onCreate asks the shared
 * RecommendationManager for data and subscribes to login changes; onStart gives each video tile a
 * placeholder and an image loader; onResume registers for results, and a state-0 result binds the
 * manager's nodes to the tiles by index. The history poster comes from the local database, or,
 * while logged in, from play records fetched on a background thread and handled by messageHandler.
 * Full-screen entry and exit are reported to the hosting activity through FullScreenListener.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvolio.cloud.action.recommend.RecommendationManager;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.manager.VideoDetailManager;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.model.Recommendation;
import com.cyvolio.cloud.model.RecommendationNode;
import com.cyvolio.cloud.provider.stats.HaboReporter;
import com.cyvolio.cloud.provider.stats.PlayerController;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.service.PlayRecordService;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.TaskExecutor;
import com.cyvolio.cloud.util.bitmap.BitmapPreloader;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.cloud.widget.FocusParentLayout;
import com.cyvolio.cloud.widget.HotplayCycleView;
import com.cyvolio.cloud.widget.HotplayVideoView;
import com.cyvolio.cloud.widget.MyHorizontalScrollView;
import com.cyvolio.cloud.widget.focus.FocusEvents;
import com.cyvolio.cloud.widget.focus.FocusFragment;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

public class HotplayFragment extends FocusFragment implements
		View.OnClickListener, RecommendationManager.RecommendationListener,
		UserManager.LoginStateListener {

	ClassLogger logger = new ClassLogger(HotplayFragment.class);

	private HistoryDao historyProvider; // to get history from database
	private PlayingHistoryList playingHistory; // a list of playing history
	View rootView;

	/**
	 * Created lazily on the background task in refreshHistoryPoster and reused for every later
	 * query.
	 */
	PlayRecordService historyLoader;

	/**
	 * Each loader has its own loading image; onStart hands a tile the loader whose placeholder
	 * matches that tile's background, and historyPoster only feeds the history poster view.
	 */
	private BaseImageLoader listPoster;
	private BaseImageLoader horizontalPoster;
	private BaseImageLoader bigPoster;
	private BaseImageLoader historyPoster;

	/**
	 * Shared manager; this fragment becomes its listener in onResume, so results arrive only after
	 * the first resume.
	 */
	private RecommendationManager actionDispatcher;

	private FocusParentLayout focusLayout;
	private HotplayVideoView movieVideoView;
	private MyHorizontalScrollView scrollView;
	private ImageView historyPosterView;
	private ImageView historyIcon;
	private ImageView searchIcon;
	private Animation historyAnimation;
	private Animation searchAnimation;
	private TVCloudActivity tvCloudActivity;

	private FullScreenListener fullScreenListener;
	private float focusScale = 1.05f;
	/**
	 * Index i here is also the index into hotplayDrawableIds and into recommendation.nodes, so all
	 * three must keep the same order and these two arrays the same length.
	 */
	private static final int[] hotplayViewIds = { R.id.tv_teleplay1,
			R.id.tv_teleplay2, R.id.tv_teleplay3, R.id.tv_variety1,
			R.id.tv_variety2, R.id.tv_variety3, R.id.tv_movie1,
			R.id.tv_movie2, R.id.tv_movie3, R.id.tv_movie4, R.id.tv_movie5,
			R.id.tv_movie6, R.id.tv_movie7 };

	/**
	 * Placeholder per tile, which also picks its loader in onStart; for example index 6
	 * (tv_movie1) has default_big_item, so it gets bigPoster.
	 */
	private static final int[] hotplayDrawableIds = {
			R.drawable.default_horizontal_item,
			R.drawable.default_list_item, R.drawable.default_list_item,
			R.drawable.default_list_item, R.drawable.default_list_item,
			R.drawable.default_horizontal_item, R.drawable.default_big_item,
			R.drawable.default_horizontal_item,
			R.drawable.default_list_item, R.drawable.default_list_item,
			R.drawable.default_list_item, R.drawable.default_list_item,
			R.drawable.default_horizontal_item };

	/**
	 * findFrameLayout returns null while getView() is null, so each lifecycle callback below
	 * retries this lookup before using it.
	 */
	private HotplayCycleView cycleView;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement FullScreenListener, or this cast throws on attach.
		fullScreenListener = (FullScreenListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionDispatcher = RecommendationManager.getInstance();
		// Requested early so the data may be ready by the time onResume asks for recommendations.
		actionDispatcher.requestClassifyInfo();
		setHasOptionsMenu(false);

		historyProvider = new HistoryDao(getActivity());
		// Paired with removeStateListener in onDestroy.
		UserManager.getInstance().addStateListener(this);

		fragmentName = "HotplayFragment";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_hotplay, null);

		historyPosterView = (ImageView) rootView
				.findViewById(R.id.iv_post_movie);
		scrollView = (MyHorizontalScrollView) rootView
				.findViewById(R.id.hsv_scroll_view);

		listPoster = new BitmapPreloader(this.getActivity(),
				13);
		listPoster.setLoadingImage(R.drawable.default_list_item);

		horizontalPoster = new BitmapPreloader(this.getActivity(),
				13);
		horizontalPoster
				.setLoadingImage(R.drawable.default_horizontal_item);

		bigPoster = new BitmapPreloader(this.getActivity(), 13);
		bigPoster.setLoadingImage(R.drawable.default_big_item);

		historyPoster = new BitmapPreloader(this.getActivity(),
				13);
		historyPoster.setLoadingImage(R.drawable.more_btn_history);

		historyIcon = (ImageView) rootView.findViewById(R.id.icon);

		searchIcon = (ImageView) rootView.findViewById(R.id.iv_search);

		/** history icon do simple rotation */
		rootView.findViewById(R.id.tv_history).setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					public void onFocusChange(View view, boolean focus) {
						LogUtil.logDebug("FOCUS", "focus ==" + focus);
						if (focus) {
							startIconRotation();
						}
					}

				});
		/** search icon does a short shake */
		rootView.findViewById(R.id.layout_search).setOnFocusChangeListener(
				new View.OnFocusChangeListener() {
					public void onFocusChange(View view, boolean focus) {
						LogUtil.logDebug("FOCUS", "focus ==" + focus);
						if (focus) {
							startSearchShake();
						}
					}

				});

		cycleView = (HotplayCycleView) findFrameLayout(R.id.tv_teleplay1);
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hiding clears the pending enter direction and the layout's focus; showing scrolls back
		// to the start, then a LEFT entry calls requestRightFocus, a RIGHT entry calls
		// requestLeftFocus and anything else only resets the scroll.
		logger.logDebug("onHiddenChanged ==" + hidden + "mEnterFragmentState "
				+ enterFragmentState);
		if (hidden) {
			resetEnterState();
			if (focusLayout != null) {
				focusLayout.resetFocus();
			}
		} else {
			scrollView.scrollTo(0, 0);
			if (enterFragmentState == EnterDirection.ENTER_FLAGMENT_LEFT) {
				focusLayout.requestRightFocus();
				logger.logDebug("onHiddenChanged == after request right focus=="
						+ enterFragmentState);
			} else if (enterFragmentState == EnterDirection.ENTER_FLAGMENT_RIGHT) {
				focusLayout.requestLeftFocus();
			} else {
				focusLayout.resetScroll();
			}
			// Cleared so a later show with no new direction falls through to resetScroll.
			resetEnterState();
		}
	}

	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
		// Applies any direction set before the view existed, then clears it so onHiddenChanged
		// does not apply it again.
		if (enterFragmentState == EnterDirection.ENTER_FLAGMENT_LEFT) {
			focusLayout.requestRightFocus();
		} else if (enterFragmentState == EnterDirection.ENTER_FLAGMENT_RIGHT) {
			focusLayout.requestLeftFocus();
		}
		resetEnterState();
		LogUtil.logDebug("HotplayFragment", "onViewCreated  ==" + enterFragmentState);
	}

	@Override
	public void onStart() {
		super.onStart();

		// The activity must be a TVCloudActivity, which receives the edge events forwarded below.
		tvCloudActivity = (TVCloudActivity) this.getActivity();
		focusLayout = (FocusParentLayout) getView().findViewById(
				R.id.fragment_hotplay);
		movieVideoView = (HotplayVideoView) focusLayout
				.findViewById(R.id.tv_movie6);

		// Tiles that are not HotplayVideoView are skipped; list placeholders get listPoster,
		// horizontal ones horizontalPoster, and any other drawable falls to bigPoster.
		for (int i = 0; i < hotplayViewIds.length; i++) {
			FrameLayout temp = findFrameLayout(hotplayViewIds[i]);
			if (temp instanceof HotplayVideoView) {
				HotplayVideoView view = (HotplayVideoView) temp;
				view.setBackgroundResource(hotplayDrawableIds[i]);
				if (hotplayDrawableIds[i] == R.drawable.default_list_item) {
					view.setImageLoader(listPoster);
				} else if (hotplayDrawableIds[i] == R.drawable.default_horizontal_item) {
					view.setImageLoader(horizontalPoster);
				} else
					view.setImageLoader(bigPoster);
			}
		}

		getView().findViewById(R.id.tv_history).setOnClickListener(this);
		getView().findViewById(R.id.layout_search).setOnClickListener(this);

		// When focus movement hits an end, the key-end state is passed on so the activity can
		// react, for example by switching tabs.
		focusLayout.setFocusListener(new FocusParentLayout.FocusListener() {

			@Override
			public void onFocusTarget(FocusEvents.KeyEndType state) {
				LogUtil.logDebug("TVCloudActivity", "onKeyEndEvent before state = " + state);
				tvCloudActivity.onKeyEndEvent(state);
				LogUtil.logDebug("TVCloudActivity", "onKeyEndEvent after state = " + state);
			}
		});

		focusLayout.setHorizontalScrollView(scrollView);

	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is set before the request so that an immediate result still reaches
		// onResult.
		actionDispatcher.setListener(this);
		actionDispatcher.requestRecommendation();

		// check for history update
		fullScreenMode = UserManager.getInstance().isLogined();
		refreshHistoryPoster();
		logger.logDebug("onResume: cycleView:"+cycleView);
		if(cycleView==null)
			cycleView = (HotplayCycleView) findFrameLayout(R.id.tv_teleplay1);
		// The cycle tile is only resumed when it is focused or full screen; onPause and onDestroy
		// use the same guard.
		if(cycleView!=null &&  (cycleView.isFocused()||cycleView.isFullScreen()))
			cycleView.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		logger.logDebug("onstop and cycleView :" + cycleView);
		if (cycleView == null) {
			cycleView = (HotplayCycleView) findFrameLayout(R.id.tv_teleplay1);
		}
		// Full screen is left first, restoring the tile's layout and notifying the activity,
		// before onMenuPressed is sent.
		if (cycleView != null && cycleView.isFullScreen()) {
			exitFullScreen();
		}
		if (cycleView != null) {
			if (cycleView.isFocused() || cycleView.isFullScreen()) {
				cycleView.onMenuPressed();
			}
			logger.logDebug("onStop...isFocused:" + cycleView.isFocused()
					+ " mode:" + cycleView.isFullScreen());
		}
	}

	@Override
	public void onChange(UserManager.LoginState from, UserManager.LoginState to, Object data) {
		// Any login transition re-reads the state and reloads the poster, whatever the from and to
		// values are.
		fullScreenMode = UserManager.getInstance().isLogined();
		refreshHistoryPoster();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(cycleView==null)
			cycleView = (HotplayCycleView) findFrameLayout(R.id.tv_teleplay1);
		if (cycleView != null && (cycleView.isFocused() || cycleView.isFullScreen())){
			cycleView.onPause();
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		UserManager.getInstance().removeStateListener(this);
		// Only listPoster's cache is cleared here.
		if (listPoster != null) {
			// clear the cache after loader activity out.
			listPoster.clearCache();
		}
		if(cycleView==null)
			cycleView = (HotplayCycleView) findFrameLayout(R.id.tv_teleplay1);
		if (cycleView != null && (cycleView.isFocused() || cycleView.isFullScreen())){
			cycleView.onDestroy();
			}
	}

	/**
	 * Reads the manager's cached recommendation and does nothing while none is available.
	 */
	private void loadRecommendations() {
		Recommendation recommendation = actionDispatcher.getRecommendation();
		if (recommendation == null)
			return;
		else {
			for (int i = 0; i < hotplayViewIds.length; i++) {
				FrameLayout temp = findFrameLayout(hotplayViewIds[i]);
				if (temp instanceof HotplayVideoView) {
					HotplayVideoView view = (HotplayVideoView) temp;
					// The listener is attached before binding, so a tile whose node fails to bind
					// is still clickable and its onClick then sees whatever node the view holds.
					view.setOnClickListener(new RecommendationClickListener(
							view, i));
					// If there are fewer nodes than tiles, get(i) throws and is caught; with 10
					// nodes, tiles 10 to 12 keep their placeholders.
					try {
						view.bindNode(recommendation.nodes.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (temp != null) {
					final HotplayCycleView cv = (HotplayCycleView) temp;
					cv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							logger.logDebug("begin play cycleplayactivity");
							if(fullScreenListener!=null)
							    fullScreenListener.onOpenFullScreen(true);
						    
						    cv.applyScrollOffset(scrollView.getScrollX());
						    focusLayout.setSelectionEnabled(true);
							
						}
					});
				}
			}
		}
	}

	/**
	 * Returns null when the fragment has no view yet or the id is absent; a found view that is not
	 * a FrameLayout makes the cast throw.
	 */
	private FrameLayout findFrameLayout(int resId) {
		if (getView() == null) {
			return null;
		}
		if (getView().findViewById(resId) != null) {
			return (FrameLayout) getView().findViewById(resId);
		}
		return null;
	}

	/**
	 * Holds the tile and its index; the node is read at click time, so a rebind changes the target
	 * without a new listener.
	 */
	class RecommendationClickListener implements View.OnClickListener {

		HotplayVideoView view;
		int position;

		public RecommendationClickListener(HotplayVideoView view, int position) {
			this.view = view;
			this.position = position;
		}

		@Override
		public void onClick(View arg0) {
			RecommendationNode node = view.getNode();
			if (node != null) {
				// Nodes of type "zhuanti" open the topic screen with movieid as the topic id;
				// every other type opens video details. Both reports run only when a node is
				// present.
				if ("zhuanti".equals(node.type)) {
					Intent intent = new Intent(HotplayFragment.this
							.getActivity().getApplicationContext(),
							SpecialTopicDetailActivity.class);
					intent.putExtra("topicid", node.movieid);
					startActivity(intent);
				} else {
					VideoDetailManager.open(HotplayFragment.this.getActivity(),
							new VideoDetailManager.DetailParams(node.movieid));
				}
				PlayerController.getInstance().onRecommendationClick(position);
				HaboReporter.getInstance().reportHotplayClick();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_history:
			HaboReporter.getInstance().reportHotplayHistory();
			Intent intent = new Intent(this.getActivity(),
					PlayerHistoryActivity.class);
			startActivity(intent);
			break;

		case R.id.layout_search:
			// The entrance source is set before the search screen starts so its statistics are
			// attributed to this tab.
			StatisticsReporter.getInstance().setEntranceSource(
					StatisticsReporter.EntranceSource.HotPlay);
			Intent sintent = new Intent(this.getActivity(), SearchActivity.class);
			startActivity(sintent);
			break;
		}
	}

	@Override
	public void onResult(int state, Recommendation recommendation) {
		// Only state 0 loads tiles, and loadRecommendations reads the data from the manager rather
		// than from the argument.
		switch (state) {
		case 0:
			loadRecommendations();
			break;
		default:
			break;
		}
	}

	/**
	 * Receives the outcome of the remote play-record query; only what 7002 is acted on, and the
	 * remote list is read from PlayRecordCache.
	 */
	private Handler messageHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			LogUtil.logDebug("setAdapterallEnabled", msg.what + "");
			ArrayList<PlayingHistoryList.PlayingHistory> tempPlayingHistories;
			switch (msg.what) {
			case 7002:
				try {
					tempPlayingHistories = PlayRecordCache.getPlayHistory();
					if (tempPlayingHistories.size() > 0
							&& playingHistory.playingHistories.size() > 0) {
						// The local time is divided by 1000 before comparing; remote 5000 against
						// local 4,000,000 gives 4000, so the remote poster wins. If the remote
						// record is not newer, the view is left as it was.
						if (tempPlayingHistories.get(0).getModifiedTime() > playingHistory.playingHistories
								.get(0).getModifiedTime() / 1000) {
							historyPoster.loadImage(tempPlayingHistories.get(0)
									.getPoster(), historyPosterView);
						}
					} else if (tempPlayingHistories.size() > 0) {
						historyPoster.loadImage(tempPlayingHistories.get(0)
								.getPoster(), historyPosterView);
					} else if (playingHistory.playingHistories.size() > 0) {
						historyPoster.loadImage(
								playingHistory.playingHistories.get(0)
										.getPoster(), historyPosterView);
					} else {
						historyPosterView
								.setImageResource(R.drawable.more_btn_history);
					}
				} catch (NullPointerException e) {
					// history not available yet
				}
			}
		}
	};

	@Override
	public void clearFocus() {
		LogUtil.logError("HotplayFragment", "ClearFocus");
		// focusLayout is only assigned in onStart, so before that the call does nothing.
		if (focusLayout != null) {
			focusLayout.clearFocusInternal();
		}
	}

	/**
	 * history icon rotation animation
	 */
	private void startIconRotation() {
		if (historyAnimation == null) {
			// Pivot type 1 is Animation.RELATIVE_TO_SELF, so the icon makes one full turn about
			// its centre in 800 ms; the animation is built once and reused.
			historyAnimation = new RotateAnimation(0, 360, 1, 0.5f, 1, 0.5f);
			historyAnimation.setDuration(800);
			LinearInterpolator interpolator = new LinearInterpolator();
			historyAnimation.setInterpolator(interpolator);
		}
		historyIcon.startAnimation(historyAnimation);
	}

	/**
	 * search icon shake animation
	 */
	private void startSearchShake() {
		if (searchAnimation == null) {
			// Moves up 10 px; repeat count 2 with REVERSE gives up, down, up over 600 ms, and
			// fillAfter leaves it 10 px up.
			searchAnimation = new TranslateAnimation(0, 0, 0, -10);
			searchAnimation.setDuration(200);
			LinearInterpolator linearInterpolator = new LinearInterpolator();
			searchAnimation.setInterpolator(linearInterpolator);
			searchAnimation.setRepeatCount(2);
			searchAnimation.setFillAfter(true);
			searchAnimation.setRepeatMode(Animation.REVERSE);
		}
		searchIcon.startAnimation(searchAnimation);
	}

	// get the last playing history
	private void refreshHistoryPoster() {
		// The local query runs even when logged in, because messageHandler compares remote records
		// against playingHistory; historyOffset is never changed, so it stays 0.
		playingHistory = historyProvider.queryAllHistory((int) historyOffset);
		ArrayList<PlayingHistoryList.PlayingHistory> tempPlayingHistories = playingHistory.playingHistories;
		if (fullScreenMode) {
			// Logged in: the record query runs off the main thread, passing messageHandler so case
			// 7002 can update the poster; the view keeps its current image meanwhile.
			TaskExecutor.execute(new Runnable() {

				@Override
				public void run() {
					if (historyLoader == null) {
						historyLoader = new PlayRecordService(
								HotplayFragment.this.getActivity());
					}
					historyLoader.queryPlayRecords(messageHandler, 0, 50);
				}
			});
		} else if (tempPlayingHistories.size() > 0) {
			historyPoster.loadImage(tempPlayingHistories.get(0).getPoster(),
					historyPosterView);
		} else {
			historyPosterView.setImageResource(R.drawable.more_btn_history);
		}
	}

	private long historyOffset = 0;
	boolean fullScreenMode = false;

	/**
	 * The activity gets true when the cycle tile is clicked and false from exitFullScreen.
	 */
	public interface FullScreenListener {
		public void onOpenFullScreen(boolean open);
	}

	/**
	 * Returns true only if the cycle tile was full screen; it then notifies the activity, restores
	 * the tile's layout, places it right of the history tile with the dimension margins, resumes
	 * playback if needed and disables selection.
	 */
	public boolean exitFullScreen() {
		HotplayCycleView hotCycleView = (HotplayCycleView) findFrameLayout(R.id.tv_teleplay1);
		boolean handled = false;
		logger.logDebug("onKeyBack viewisfocused:"+hotCycleView.isFocused()+" screenmode:"+hotCycleView.isFullScreen());
		if (hotCycleView.isFullScreen()) {
			if (fullScreenListener != null)
				fullScreenListener.onOpenFullScreen(false);
			hotCycleView.restoreStyle2Layout();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hotCycleView
					.getLayoutParams();
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.tv_history);
			lp.topMargin = getResources().getDimensionPixelSize(
					R.dimen.hotplay_item_margin);
			lp.leftMargin = getResources().getDimensionPixelSize(
					R.dimen.hotplay_item_spacing);
			handled = true;
			hotCycleView.resumeIfNeeded();
			
			focusLayout.setSelectionEnabled(false);
		}
		return handled;
	}

	/**
	 * Reports false while the cycle tile has not been found yet.
	 */
	public boolean isFullScreen(){
		if(cycleView!=null){
			return cycleView.isFullScreen();
		}else 
			return false;
	}
	
	/**
	 * Only logs the bundle; nothing else reads it.
	 */
	public void onCyclePlayResult(Bundle bundle) {
		logger.logDebug("cyclePplayActivityResult bundle:" + bundle);
	}
}
