/*
 * Shows a movie's episodes on a remote-driven screen as a paged grid, with a strip of range
 * buttons above it that picks the page. setEpisodeData needs the views from onCreateView. It
 * numbers the episodes, works out the pages, builds the buttons and reads viewing history on a
 * worker thread, whose MSG_UPDATE message redraws and refocuses on the main thread. pageItems
 * holds the shown page's slice and is the adapter's only data; updatePageItems refills it whenever
 * the page changes. handleKeyEvent returns true for D-pad presses it takes over at grid edges to
 * change page or jump to the buttons, and an episode click records a pending episode that
 * focusCurrentEpisode later uses to pick the page and cell to focus.
 */
package com.cyvolio.cloud;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.analytics.agent.Analytics;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.model.Sublist;
import com.cyvolio.cloud.model.SublistRes;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("ValidFragment")
public class DetailEpisodeFragment extends Fragment {

	/**
	 * What loadHistory's worker thread sends once historyList has been assigned.
	 */
	private final static int MSG_UPDATE = 158978;

	private Activity activity;
	private View rootView;

	private Sublist sublist;
	/**
	 * Last played record; findHistoryEpisode compares its hdLevel with each SublistRes.submovieid,
	 * so here hdLevel carries a submovie id.
	 */
	PlayingHistoryList.PlayingHistory playingHistory;
	private String movieId;

	private final int defaultMode = 1;
	/**
	 * Written on loadHistory's worker thread and read by isWatched while the grid draws; null
	 * until the first query returns.
	 */
	private List<PlayingHistoryList.PlayingHistory> historyList;
	private ArrayList<SublistRes> sublistResList;

	/**
	 * The current page's slice of sublistResList, cleared and refilled by updatePageItems;
	 * EpisodeAdapter reads nothing else.
	 */
	private ArrayList<SublistRes> pageItems = new ArrayList<SublistRes>();

	/**
	 * Sent to playDetail as the source id; it keeps this default because nothing shown assigns it.
	 */
	private StatisticsReporter.ModuleId fromPage = StatisticsReporter.ModuleId.HomePage;

	private EpisodeAdapter episodeAdapter;
	private GridView episodeGrid;

	private TextView prevPartView;
	private TextView nextPartView;
	/**
	 * Total number of episodes; equals episodeTotal once setEpisodeData has run.
	 */
	private int resCount;
	private int pageCount;
	/**
	 * Ten per page, or eight for tv and documentary; both are two full rows of columnCount, which
	 * the edge tests in handleKeyEvent rely on.
	 */
	private int pageSize = 10;
	private ArrayList<Button> partButtons;

	private int columnCount;
	private HorizontalScrollView partScroll;
	private LinearLayout partContainer;
	private LinearLayout rootLayout;
	/**
	 * Index of the page shown in the grid, counted from 0.
	 */
	private int selectedPart = 0;
	/**
	 * 1-based number of the focused episode, set by episodeFocusListener and reset to 0 on
	 * DPAD_DOWN.
	 */
	private int focusedEpisode = 0;

	private LayoutInflater inflater;
	/**
	 * Read and cleared by the MSG_UPDATE handler, which redraws only when this is true.
	 */
	private boolean needsRefresh;
	/**
	 * A float so the page count divides in floating point: 23 / 10 gives 2.3, and ceil makes it 3
	 * pages.
	 */
	private float episodeTotal;
	private String movieCategory;
	private String movieTitle;

	protected PlaybackLauncher playerLauncher;

	/**
	 * Background for a part button that holds selection; titleRes below is the normal one.
	 */
	private final int titleSelectedRes = R.drawable.detail_episode_page_title;

	private final int titleRes = R.drawable.detail_episode_page_title_1;

	/**
	 * MSG_UPDATE raises this from 0 to 1 and leaves it there; the next focused episode sees 1,
	 * triggers one redraw and refocus, and sets it back to 0.
	 */
	private int reflashFlag;
	/**
	 * Delay before focusing a grid cell, so the grid has rebuilt its children after
	 * notifyDataSetChanged.
	 */
	private int focusDelay = 0;

	// reg ex date title
	private Pattern datePattern = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");

	/**
	 * Created on the thread that builds the fragment, so MSG_UPDATE from the history thread does
	 * its view work on that thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_UPDATE:
				// The adapter is null until showEpisodes attaches it, and then there is nothing to
				// redraw yet.
				if (needsRefresh) {
					if (episodeGrid.getAdapter() != null) {
						episodeAdapter.notifyDataSetChanged();
						clearPartSelection();
						focusCurrentEpisode();
					}
					needsRefresh = false;
				}
				if (reflashFlag != 1) {
					reflashFlag++;
					LogUtil.logDebug("mzh", "数据库请求 reflashFlag:" + reflashFlag);
				}
				break;
			default:
				break;
			}
		}
	};

	public DetailEpisodeFragment() {
	}

	// 调整GridView的高度，使其可以完全显示所有的选集列表
	private void adjustGridHeight() {
		LogUtil.logDebug("mzh", "getGridviewHeight");
		handler.postDelayed(new Runnable() {
			public void run() {
				int height = episodeGrid.getHeight();
				if (!sublist.type.equals("tv") && !sublist.type.equals("documentary")) {
					if ((episodeGrid.getCount() <= 5) && (episodeTotal > 5)) {
						height *= 2;
					}
				} else {
					if ((episodeGrid.getCount() <= 4) && (episodeTotal > 4)) {
						height *= 2;
					}
				}
				LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) episodeGrid.getLayoutParams();
				params.height = height;
				LogUtil.logDebug("mzh", "height:" + height);
				episodeGrid.setLayoutParams(params);
			}
		}, 5);
	}

	/**
	 * The first call attaches the adapter and sizes the grid; later calls only redraw. focusReady
	 * stays false until focusCurrentEpisode has placed focus, so PartFocusListener ignores the
	 * focus moves this setup causes.
	 */
	public void showEpisodes() {
		clearPartSelection();
		if (episodeGrid.getAdapter() == null) {
			episodeGrid.setAdapter(episodeAdapter);
			adjustGridHeight();
		} else {
			episodeAdapter.notifyDataSetChanged();
		}
		focusReady = false;
		focusCurrentEpisode();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_detail_episode, container, false);
		LogUtil.logInfo("DetailEpisodeFragment", "android onCreateView");
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		Analytics.onPageStart("DetailEpisodeFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPageEnd("DetailEpisodeFragment");
	}

	/**
	 * Must run before setEpisodeData, which uses episodeGrid and partContainer.
	 */
	private void initViews() {
		episodeGrid = (GridView) rootView.findViewById(R.id.gridview);
		episodeGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
		prevPartView = (TextView) rootView.findViewById(R.id.prevpart);
		nextPartView = (TextView) rootView.findViewById(R.id.nextpart);
		partScroll = (HorizontalScrollView) rootView.findViewById(R.id.hview);
		rootLayout = (LinearLayout) rootView.findViewById(R.id.root_layout);
		rootLayout.setAlpha(100);
		partContainer = (LinearLayout) rootView.findViewById(R.id.pickepipart);
		episodeAdapter = new EpisodeAdapter();
	}

	/**
	 * History reloads only once setEpisodeData has supplied the activity; the flag is then used by
	 * the next MSG_UPDATE.
	 */
	public void setNeedsRefresh(boolean needsRefresh) {
		if (activity != null) {
			loadHistory(true);
		}
		this.needsRefresh = needsRefresh;
	}

	public void setPlayingHistory(PlayingHistoryList.PlayingHistory playingHistory) {
		this.playingHistory = playingHistory;
	}

	/**
	 * Needs onCreateView to have run first. A failure from setNumColumns is logged and rethrown to
	 * the caller. Episodes get numbers 1..n in list order, and 23 episodes at 10 per page give
	 * pageCount 3.
	 */
	public void setEpisodeData(Sublist sublist, String movieId, String title, String category,
			PlayingHistoryList.PlayingHistory playingHistory, Activity activity) throws Exception {
		this.sublist = sublist;
		this.movieId = movieId;
		this.playingHistory = playingHistory;
		this.movieCategory = category;
		this.movieTitle = title;
		this.activity = activity;

		inflater = LayoutInflater.from(activity);

		sublistResList = sublist.res;
		resCount = sublistResList.size();
		partButtons = new ArrayList<Button>();
		// Tv and documentary items are wider: 4 columns and 8 per page. Everything else uses 5
		// columns and 10 per page.
		if (sublist.type.equals("tv") || sublist.type.equals("documentary")) {
			pageSize = 8;
			columnCount = 4;
		} else {
			columnCount = 5;
		}
		int episode = 0;

		try {
			episodeGrid.setNumColumns(columnCount);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		for (episode = 0; (episode < resCount); episode++) {
			SublistRes res = sublistResList.get(episode);
			res.episode = episode + 1;
		}
		episodeTotal = episode;
		pageCount = (int) Math.ceil(episodeTotal / pageSize);
		buildPartButtons();
		loadHistory(false);
	}

	/**
	 * Runs the query on a new thread. Logged-in users get history by movie; otherwise records with
	 * uid 0 are read. MSG_UPDATE is posted afterwards.
	 */
	private void loadHistory(boolean flag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogUtil.logDebug("mzh", "get historyList");
				HistoryDao dao = new HistoryDao(activity);
				UserManager userManager = UserManager.getInstance();
				if (userManager.isLogined()) {
					historyList = dao.queryHistoryByMovie(movieId);
				} else {
					historyList = dao.queryHistoryByUidAndMovie(0, movieId);
				}
				handler.sendEmptyMessage(MSG_UPDATE);
			}
		}).start();
	}

	/**
	 * Returns the episode whose submovieid matches the last played record, but only if that record
	 * belongs to this movie; returns null otherwise.
	 */
	private SublistRes findHistoryEpisode() {
		for (int episode = 0; episode < resCount; episode++) {
			SublistRes res = sublistResList.get(episode);
			if (playingHistory != null && movieId.equals(playingHistory.movieId)
					&& res.submovieid.equals(playingHistory.hdLevel)) {
				return res;
			}
		}
		return null;
	}

	private String pendingDetailId;
	private String pendingSubmovieId;

	/**
	 * Returns the episode recorded by setPendingEpisode, or null; it also needs playingHistory to
	 * be non-null.
	 */
	private SublistRes findPendingEpisode() {
		for (int i = 0; (i < resCount); i++) {
			SublistRes res = sublistResList.get(i);
			if (playingHistory != null && movieId.equals(pendingDetailId)
					&& res.submovieid.equals(pendingSubmovieId)) {
				return res;
			}
		}
		return null;
	}

	/**
	 * Adds one button per page, labelled with its 1-based range and given the page index as its
	 * id, so PartFocusListener can map a focused button back to its page. The last label is then
	 * reset to the real total, so 23 episodes give 1-10, 11-20 and 21-23.
	 */
	private void buildPartButtons() {
		Button button = null;
		PartFocusListener partFocusListener = new PartFocusListener();
		clearPartButtons();
		int start = 0;
		int end = 0;
		int i;
		for (i = 0; i < pageCount; i++) {
			button = (Button) inflater.inflate(R.layout.pick_episode_partselect, null);
			start = i * pageSize + 1;
			end = (i + 1) * pageSize;
			button.setText(start + "-" + end);
			button.setId(i);
			button.setOnFocusChangeListener(partFocusListener);
			button.setBackgroundResource(titleRes);
			partContainer.addView(button);
			partButtons.add(button);
		}
		end = (int) episodeTotal;
		button.setText(start + "-" + end);
		button.setNextFocusRightId(i);
		partButtons.get(0).setNextFocusLeftId(0);
	}

	/**
	 * Empties the strip before buttons are rebuilt, so old buttons are not kept.
	 */
	private void clearPartButtons() {
		if (partContainer.getChildCount() >= 0) {
			partContainer.removeAllViews();
		}
	}

	/**
	 * Resets the strip to page 0 with plain backgrounds and white text; returns false before
	 * setEpisodeData has created the button list.
	 */
	public Boolean clearPartSelection() {
		if (partButtons != null) {
			LogUtil.logDebug("mzh", "clearPisodeSelect episode Button List:" + partButtons.size());
			selectedPart = 0;
			ArrayList<Button> buttons = partButtons;
			int count = buttons.size();
			for (int i = 0; i < count; i++) {
				buttons.get(i).setSelected(false);
				buttons.get(i).setBackgroundResource(titleRes);
				buttons.get(i).setTextColor(Color.WHITE);
			}
			return Boolean.valueOf(true);
		} else {
			return Boolean.valueOf(false);
		}
	}

	/**
	 * With focus true, the page's label is coloured and the strip scrolls to it while focus stays
	 * in the grid. With false, the button is selected and takes focus. Either way the grid is
	 * refilled with that page.
	 */
	public Boolean selectPart(int position, boolean focus) {
		LogUtil.logDebug("mzh", "partEpisodeSelect episode Button List:" + partButtons.size() + "  pos:" + position);
		if (partButtons == null) {
			return Boolean.valueOf(false);
		}
		selectedPart = position;
		ArrayList<Button> buttons = partButtons;
		int count = buttons.size();
		if ((position < 0) || (position > count)) {
			return Boolean.valueOf(false);
		}
		for (int i = 0; i < count; i++) {
			if (i == position) {
				continue;
			}
			buttons.get(i).setSelected(false);
			buttons.get(i).setBackgroundResource(titleRes);
		}
		if (focus) {
			buttons.get(position).setTextColor(getResources().getColor(R.color.pick_title_color));
			buttons.get(position).setBackgroundResource(titleRes);
			float xxx = partButtons.get(position).getX();
			partScroll.scrollTo((int) xxx, 0);
		} else {
			buttons.get(position).setSelected(true);
			buttons.get(position).requestFocus();
			buttons.get(position).setBackgroundResource(titleSelectedRes);
		}
		updatePageItems(position);
		return Boolean.valueOf(true);
	}

	/**
	 * Linear scan of historyList matching movie id and submovie id; false while history is still
	 * loading.
	 */
	private boolean isWatched(String movieId, String submovieid) {
		if (historyList != null && historyList.size() > 0) {
			for (PlayingHistoryList.PlayingHistory history : historyList) {
				if (history.movieId.equals(movieId) && history.hdLevel.equals(submovieid)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returning true consumes the key. While a delayed page switch is pending, every key is
	 * swallowed so focus math does not run against a half-rebuilt grid.
	 */
	public boolean handleKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();

		if (partSwitching) {
			return true;
		}

		if (partScroll.hasFocus()) {
			updateArrowIcons(keyCode, action);
		}

		if (action == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (partScroll.hasFocus()) { // 当焦点在上方Button上
					// With over 500 episodes, Left on the strip steps the page directly, for
					// example 3 to 2. From page 1 the test 0 > 0 fails and the press falls
					// through.
					if (episodeTotal > 500) { // 当总视频数大于500时
						if (selectedPart - 1 > 0) {
							selectedPart--;
							LogUtil.logDebug("mzh", "before part episode select:4");
							selectPart(selectedPart, false);
							return true;
						}
					}
				}
				// firstEpisode and lastEpisode are the page's 1-based range: page 2 of 23 at 10
				// per page gives 21 to 23.
				if (episodeGrid.hasFocus()) {
					int firstEpisode = selectedPart * pageSize + 1;
					int lastEpisode;
					if (selectedPart == pageCount - 1) {
						lastEpisode = (int) episodeTotal;
					} else {
						lastEpisode = firstEpisode + pageSize - 1;
					}

					// 处理当前part为最后一页的情况
					if (lastEpisode == (int) episodeTotal && (columnCount + firstEpisode - 1 <= lastEpisode)) {
						// On a last page with at least one full row, Left from the first cell of
						// row two goes to the end of row one: with 5 columns and first 21, episode
						// 26 moves to child 4 (episode 25).
						if (focusedEpisode == columnCount + firstEpisode) {
							if (episodeGrid.getChildAt(columnCount - 1) != null) {
								episodeGrid.getChildAt(columnCount - 1).requestFocus();
								return true;
							}
						}

						// 到达左边界
						else if ((focusedEpisode - 1) % columnCount == 0) {
							// A left-edge cell is any (n - 1) divisible by columnCount, such as 1,
							// 6, 11. This works on absolute numbers because pageSize is a multiple
							// of columnCount. On page 0 it returns false so the default handling
							// runs.
							if (selectedPart - 1 < 0) {
								return false;
							} else {
								selectedPart--;
								switchPartWithScroll(selectedPart, false);
								return true;
							}
						} else {
							// Other cells on the last page keep the grid's default movement.
							return false;
						}
					}

					// 第一行的最后一集
					if (focusedEpisode == columnCount + firstEpisode - 1) {
						// Left from the last cell of row one is moved by hand to the cell beside
						// it, for example episode 5 to child 3. The key is consumed even if that
						// child does not exist.
						if (episodeGrid.getChildAt(columnCount - 2) != null) {
							episodeGrid.getChildAt(columnCount - 2).requestFocus();
						}
						return true;
					}

					// back方向键的最后一集特殊对待（最后一页的话）
					if (focusedEpisode == lastEpisode) {
						// 只有一行
						if (lastEpisode - firstEpisode < columnCount) {
							// A page of one row moves to the cell left of the last: first 21 and
							// last 23 give index 1, which is episode 22.
							if (episodeGrid.getChildAt(lastEpisode - firstEpisode - 1) != null) {
								episodeGrid.getChildAt(lastEpisode - firstEpisode - 1).requestFocus();
							}
							return true;
						}
						// 只有两行而且不是下面那一行的情况
						else if ((lastEpisode - firstEpisode > columnCount)
								&& (lastEpisode - firstEpisode < columnCount * 2)
								&& focusedEpisode != lastEpisode - columnCount + 1) {
							// A page whose second row is partial also moves one cell left: first
							// 21, last 28 and 5 columns give index 6, which is episode 27.
							if (episodeGrid.getChildAt(lastEpisode - firstEpisode - 1) != null) {
								episodeGrid.getChildAt(lastEpisode - firstEpisode - 1).requestFocus();
							}
							return true;
						}
						// 原样back
						else {
							// A full two-row page moves to the cell left of the last one, index 8
							// when there are 10 cells.
							if (episodeGrid.getChildAt(columnCount * 2 - 2) != null) {
								episodeGrid.getChildAt(columnCount * 2 - 2).requestFocus();
							}
							return true;
						}
					}

					// 底边但是除去最后一集
					if (focusedEpisode == lastEpisode - columnCount + 1) {
						// Left from the first cell of the bottom row goes to the end of the top
						// row, for example episode 6 to child 4 (episode 5).
						if (episodeGrid.getChildAt(columnCount - 1) != null) {
							episodeGrid.getChildAt(columnCount - 1).requestFocus();
						}
						return true;
					}

					// 到达左边界
					else if ((focusedEpisode - 1) % columnCount == 0) {
						// Same left-edge page change as on the last page: step back one page, or
						// return false on page 0.
						if (selectedPart - 1 < 0) {
							return false;
						} else {
							selectedPart--;
							switchPartWithScroll(selectedPart, false);
							return true;
						}
					}
				}

				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// At the last page Right is consumed, so focus does not leave the end of the
				// strip.
				if (partScroll.hasFocus()) { // 当焦点在上方Button上
					if (selectedPart == pageCount - 1) { // 到达最后一个part
						return true;
					}
					if (episodeTotal > 500) { // 当总视频数大于500时
						if (selectedPart + 1 < pageCount) {
							selectedPart++;
							selectPart(selectedPart, false);
							LogUtil.logDebug("mzh", "before part episode select:3");
							return true;
						}
					}
				}
				if (episodeGrid.hasFocus()) {
					int firstEpisode = selectedPart * pageSize + 1;
					int lastEpisode;
					if (selectedPart == pageCount - 1) {
						lastEpisode = (int) episodeTotal;
					} else {
						lastEpisode = firstEpisode + pageSize - 1;
					}
					if (lastEpisode == (int) episodeTotal) {
						// On the last page, Right is consumed on the final episode. It returns
						// false if there is a single row, and otherwise wraps from the end of row
						// one to the start of row two: with first 21 and 5 columns, episode 25
						// moves to child 5.
						if (focusedEpisode == lastEpisode) {
							return true;
						}
						if (columnCount + firstEpisode - 1 >= lastEpisode) {
							return false;
						}
						if (focusedEpisode == firstEpisode + columnCount - 1) {
							if (episodeGrid.getChildAt(columnCount) != null) {
								episodeGrid.getChildAt(columnCount).requestFocus();
								return true;
							}
						} else {
							return false;
						}
					}
					// 处理右边界
					if (focusedEpisode == lastEpisode - columnCount && episodeGrid.getChildAt(columnCount) != null) {
						// On a full page the end of the top row, lastEpisode - columnCount, wraps
						// to the start of the bottom row: episode 5 moves to child 5 (episode 6).
						episodeGrid.getChildAt(columnCount).requestFocus();
						return true;
					}

					// A right-edge cell is a multiple of columnCount, such as 10; if a later page
					// exists, the grid switches to it.
					if ((focusedEpisode % columnCount == 0) && selectedPart + 1 < pageCount) {
						selectedPart++;
						switchPartWithScroll(selectedPart, true);
						return true;
					}
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP: {
				// Same page range as above, worked out here for Up.
				int firstEpisode = selectedPart * pageSize + 1;
				int lastEpisode;
				if (selectedPart == pageCount - 1) {
					lastEpisode = (int) episodeTotal;
				} else {
					lastEpisode = firstEpisode + pageSize - 1;
				}

				// 处理当前part为最后一页的情况
				if (lastEpisode == (int) episodeTotal && (lastEpisode <= columnCount + firstEpisode - 1)) {
					// If the last page fits in one row, Up from any cell goes to its part button
					// and highlights it.
					partButtons.get(selectedPart).requestFocus();
					partButtons.get(selectedPart).setBackgroundResource(titleSelectedRes);
					return true;
				}

				// 其他情况
				if (focusedEpisode >= firstEpisode && focusedEpisode <= (lastEpisode - columnCount)) {
					// Up from the top row of a full page, episodes 1 to 5 on page 0, goes to the
					// part button.
					partButtons.get(selectedPart).requestFocus();
					partButtons.get(selectedPart).setBackgroundResource(titleSelectedRes);
					return true;
				}
				break;
			}
			}
		}
		return false;

	}

	/**
	 * True from the start of switchPartWithScroll until its delayed step finishes; handleKeyEvent
	 * swallows keys meanwhile.
	 */
	private boolean partSwitching = false;

	/**
	 * Refills the grid at once, then waits 100 ms for the new children. Going forward, it focuses
	 * the first cell and scrolls the strip one button width right. Going back, it focuses child
	 * columnCount*2-1, the last cell of a full earlier page, and scrolls left. Afterwards it
	 * recolours the labels.
	 */
	private void switchPartWithScroll(final int part, final boolean nextPart) {
		partSwitching = true;
		updatePageItems(part);
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				int width = partButtons.get(part).getWidth();
				if (nextPart) {
					episodeGrid.getChildAt(0).requestFocus();
					partScroll.scrollBy(width, 0);
				} else {
					episodeGrid.getChildAt(columnCount * 2 - 1).requestFocus();
					partScroll.scrollBy(-width, 0);
				}
				partButtons.get(part).setTextColor(getResources().getColor(R.color.pick_title_color));
				for (int i = 0; i < partButtons.size(); i++) {
					if (i != part) {
						partButtons.get(i).setTextColor(Color.WHITE);
					}
				}
				partSwitching = false;
			}
		}, 100);
	}

	/**
	 * Swaps each arrow between its pressed and released image while the strip has focus. Down from
	 * the strip clears focusedEpisode and focuses the first grid cell 1 ms later.
	 */
	private void updateArrowIcons(int keyCode, int action) {
		if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
			if (action == KeyEvent.ACTION_DOWN) {
				// 点亮
				prevPartView.setBackgroundResource(R.drawable.pickepi_prev2);
			} else if (KeyEvent.ACTION_UP == action) {
				// 熄灭
				prevPartView.setBackgroundResource(R.drawable.pickepi_prev1);
			}
		} else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
			if (action == KeyEvent.ACTION_DOWN) {
				// 点亮
				nextPartView.setBackgroundResource(R.drawable.pickepi_next2);
			} else if (KeyEvent.ACTION_UP == action) {
				// 熄灭
				nextPartView.setBackgroundResource(R.drawable.pickepi_next1);
			}
		} else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode && action == KeyEvent.ACTION_DOWN) {
			focusedEpisode = 0;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					episodeGrid.getChildAt(0).requestFocus();
				}
			}, 1);
		}
	}

	/**
	 * Copies the 0-based range from part*pageSize up to, but not including, the next page start,
	 * cut at resCount on the last page: page 2 of 23 copies indexes 20 to 22, which are episodes
	 * 21 to 23.
	 */
	private void updatePageItems(int part) {
		int start = part * pageSize;
		int end = (part + 1) * pageSize;
		if (episodeTotal <= end) {
			end = resCount;
		}
		pageItems.clear();
		for (int i = start; i < end; i++) {
			pageItems.add(sublistResList.get(i));
		}
		episodeAdapter.notifyDataSetChanged();
	}

	/**
	 * Maps a focused part button to its page through the id given in buildPartButtons; it does
	 * nothing until focusReady is set.
	 */
	class PartFocusListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (focusReady) {
				int i = v.getId();
				if (hasFocus) {
					LogUtil.logDebug("mzh", "before part episode select:2");
					selectPart(i, false);
				}
				updatePartColors();
			}
		}
	}

	/**
	 * If no part button has focus, all backgrounds reset and the current page's label is coloured;
	 * if one has focus, every label turns white.
	 */
	private void updatePartColors() {
		boolean partSelected = false;
		for (View button : partButtons) {
			if (button.hasFocus()) {
				partSelected = true;
			}
		}
		if (!partSelected) {
			for (View button : partButtons) {
				button.setBackgroundResource(titleRes);
			}
			partButtons.get(selectedPart).setTextColor(getResources().getColor(R.color.pick_title_color));
		} else {
			for (Button button : partButtons) {
				button.setTextColor(Color.WHITE);
			}
		}
	}

	/**
	 * Set true by the delayed focus step in focusCurrentEpisode or focusEpisodeAt; false from
	 * showEpisodes until then.
	 */
	private boolean focusReady;

	/**
	 * Without a matching history episode it shows page 0 and focuses its first cell after 20 ms.
	 * Otherwise the target is the history episode, or the clicked pending episode when one is
	 * recorded and the switch_episode_state preference is false. The pending ids are reset to
	 * empty strings, so each is used once.
	 */
	private void focusCurrentEpisode() {
		focusDelay = 20;
		if (playingHistory == null || findHistoryEpisode() == null) {
			selectPart(0, true);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					episodeGrid.getChildAt(0).requestFocus();
					focusReady = true;
				}
			}, focusDelay);
		} else {
			SublistRes historyRes = findHistoryEpisode();
			if (historyRes != null) {
				SublistRes res = historyRes;
				if ((null != pendingDetailId) && (!(pendingDetailId.equals("")))) {
					res = findPendingEpisode();
					pendingDetailId = "";
					pendingSubmovieId = "";
					Boolean switchEpisodeState = Boolean.valueOf(
							PrefsHelper.from(activity).getBoolean("switch_episode_state", false));
					if (switchEpisodeState.booleanValue()) {
						res = historyRes;
					}
				}
				// Finds the page holding the episode: episode 23 at 10 per page matches page 2,
				// which covers 21 to 23.
				int episode = res.episode;
				int part = 0;
				for (part = 0; part < pageCount; part++) {
					int start = part * pageSize + 1;
					int end = (part + 1) * pageSize;
					if (part == pageCount - 1) {
						end = (int) episodeTotal;
					}
					if (episode >= start && episode <= end) {
						break;
					}
				}
				// 没有找到所在的part时回到第一个part
				if (part >= pageCount) {
					// If no page matches, page 0 is used.
					part = 0;
				}
				final boolean focus = true;
				LogUtil.logDebug("mzh", "before part episode select:" + part);
				selectPart(part, true);
				focusEpisodeAt(episode, part, focus);
				selectedPart = part;
			}
		}
	}

	/**
	 * The cell index inside the page is episode - part*pageSize - 1, so episode 23 on page 2 gives
	 * index 2; it is focused after focusDelay.
	 */
	private void focusEpisodeAt(final int episode, final int part, final boolean focus) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				int i = episode - part * pageSize - 1;
				if (focus) {
					episodeGrid.getChildAt(i).requestFocus();
					focusReady = true;
				}
			}
		}, focusDelay);
	}

	/**
	 * Serves pageItems to the grid. getView inflates a new button for each call instead of reusing
	 * convertView.
	 */
	class EpisodeAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return DetailEpisodeFragment.this.pageItems.size();
		}

		@Override
		public Object getItem(int position) {
			return DetailEpisodeFragment.this.pageItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The button's tag holds its SublistRes, which the click and focus listeners read back.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Button button = (Button) inflater.inflate(R.layout.detail_gridview_episo_item, null);
			SublistRes res = pageItems.get(position);
			String title = res.episode_title;
			String submovieid = res.submovieid;
			AbsListView.LayoutParams itemParams;

			Resources resources = getActivity().getResources();

			String movieId = DetailEpisodeFragment.this.movieId;

			if (!sublist.type.equals("tv") && !sublist.type.equals("documentary")) {
				button.setText(title);
				if (isWatched(movieId, submovieid)) {
					button.setBackgroundResource(R.drawable.detail_episode_see_btn_selector);
				}
				int button_width = resources.getDimensionPixelSize(R.dimen.pick_episode_gridview_item_width);
				int button_height = resources.getDimensionPixelSize(R.dimen.pick_episode_gridview_item_height);
				itemParams = new AbsListView.LayoutParams(button_width, button_height);
			} else {
				// Tv titles over 10 characters that contain a date, or have 12 or more characters,
				// split after 10 characters. The rest is kept to 12 characters plus "..." when it
				// is longer than 11. An 11-character title with no date stays on one line.
				if ((title.length() > 10)) {
					if (isDateTitle(title) || (title.length() >= 12)) {
						String up_title = title.substring(0, 10);
						String left_title = title.substring(10);
						if (left_title.length() > 11) {
							left_title = left_title.substring(0, 12) + "...";
						}
						button.setText(up_title + "\n" + left_title);
					} else {
						if (title.length() > 24) {
							title = title.substring(0, 24) + "...";
						}
						button.setText(title);
					}
				} else {
					button.setText(title);
				}
				button.setBackgroundResource(R.drawable.detial_tv_episode_selector);
				if (isWatched(movieId, submovieid)) {
					button.setBackgroundResource(R.drawable.detial_tv_see_episode_selector);
				}
				int button_width = resources.getDimensionPixelSize(R.dimen.pick_episode_tv_gridview_item_width);
				int button_height = resources.getDimensionPixelSize(R.dimen.pick_episode_tv_gridview_item_height);
				itemParams = new AbsListView.LayoutParams(button_width, button_height);
			}
			button.setLayoutParams(itemParams);
			button.setOnClickListener(episodeClickListener);
			button.setOnFocusChangeListener(episodeFocusListener);
			button.setTag(pageItems.get(position));
			// Makes the background fully opaque.
			button.getBackground().setAlpha(255);// 设置透明度
			return button;

		}

		/**
		 * True when a yyyy-mm-dd shaped run appears anywhere in the title, since find is used
		 * rather than matches.
		 */
		private Boolean isDateTitle(String title) {
			Boolean isDate = false;
			Matcher matcher = datePattern.matcher(title);
			if (matcher.find()) {
				isDate = true;
			}
			return isDate;
		}

	}

	/**
	 * Records the focused episode. When a history load has finished since the last refocus, it
	 * redraws so watched backgrounds update. The redraw replaces the child buttons, so the same
	 * episode is focused again after 5 ms at index focusedEpisode - part*pageSize - 1.
	 */
	private View.OnFocusChangeListener episodeFocusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				SublistRes res = (SublistRes) v.getTag();
				focusedEpisode = res.episode;
				if (reflashFlag == 1) {
					int part = 0;
					for (part = 0; part < pageCount; part++) {
						int start = part * pageSize + 1;
						int end = (part + 1) * pageSize;
						if (part == pageCount - 1) {
							end = (int) episodeTotal;
						}
						if (focusedEpisode >= start && focusedEpisode <= end) {
							break;
						}
					}
					// 没有找到所在的part时回到第一个part
					if (part >= pageCount) {
						part = 0;
					}
					reflashFlag = 0;
					episodeAdapter.notifyDataSetChanged();
					final int index = focusedEpisode - part * pageSize - 1;
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LogUtil.logDebug("mzh", "focus change, index:" + index);
							episodeGrid.getChildAt(index).requestFocus();
						}
					}, 5);
				}
			}
		}
	};

	/**
	 * Records the clicked episode as pending, so focusCurrentEpisode can return to it, and starts
	 * playback; the launcher is created on the first click.
	 */
	private View.OnClickListener episodeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SublistRes res = (SublistRes) v.getTag();
			MovieDetail detail = new MovieDetail(movieTitle, movieId, res.submovieid, res.episode, movieCategory,
					res.episode_title);
			setPendingEpisode(movieId, res.submovieid);
			if (playerLauncher == null) {
				playerLauncher = new PlaybackLauncher(activity);
			}
			playerLauncher.playDetail(detail, fromPage.getId());
		}
	};

	/**
	 * Read and cleared once by focusCurrentEpisode.
	 */
	public void setPendingEpisode(String movieId, String submovieId) {
		pendingDetailId = movieId;
		pendingSubmovieId = submovieId;
	}
}
