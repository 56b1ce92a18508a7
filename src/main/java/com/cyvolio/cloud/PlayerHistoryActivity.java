/*
 * Shows the user's play history as a focusable grid and lets them play or delete entries with the
 * remote's ENTER and BACK keys. Records load first from the local database and are then refreshed
 * with metadata from the media library. For logged-in users they are also merged with remote play
 * records. Each of these requests reports back through one shared Handler, and whichever reply
 * arrives last builds the list the adapter shows. Deletions go through the network for logged-in
 * users and straight to the database otherwise.
 */
package com.cyvolio.cloud;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.agent.Analytics;
import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.android.bitmapfun.cache.UrlImageRequest;
import com.cyvolio.cloud.constants.ErrorMessages;
import com.cyvolio.cloud.database.HistoryDao;
import com.cyvolio.cloud.manager.CloudDataRepository;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.model.InfoList;
import com.cyvolio.cloud.model.InfoListNode;
import com.cyvolio.cloud.model.InfoListRequesNode;
import com.cyvolio.cloud.model.PlayingHistoryList;
import com.cyvolio.cloud.model.play.PlayRecord;
import com.cyvolio.cloud.model.play.WebPlayRecord;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.PlayerController;
import com.cyvolio.cloud.provider.stats.StatisticsReporter;
import com.cyvolio.cloud.service.PlayRecordService;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.PlayRecordCache;
import com.cyvolio.cloud.util.PlayingHistoryComparator;
import com.cyvolio.cloud.util.TaskExecutor;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.view.ProgressBarDialog;
import com.cyvolio.tvcloud.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Reads the shared base-class views (title, empty icon, grid, edit tips) and adds the history
 * list, edit-mode key handling and the asynchronous load and merge on top of them.
 */
public class PlayerHistoryActivity extends SecBaseActivity {

	String TAG = PlayerHistoryActivity.class.getSimpleName();

	/**
	 * Metadata from the media library, one node per entry of pHistorylist and in the same order as
	 * the request built from it; fillHistoryInfo depends on that index match.
	 */
	private ArrayList<InfoListNode> infoNode;
	private ProgressBarDialog pDialog;
	/**
	 * The list that delLocal edits and that the merge replaces; updateView checks it, and it is
	 * copied into plist whenever the grid is refreshed.
	 */
	private PlayingHistoryList playingHistoryList;
	/**
	 * The list the adapter actually reads; it is null until the first load finishes, so the grid
	 * starts with zero items.
	 */
	private PlayingHistoryList plist;
	PlayRecordService playRecordService;
	private CloudDataRepository mLibManager;
	LayoutInflater inflater;
	private HistoryDao sqliteManager;
	/**
	 * Holds the cached remote play history while the case that reads PlayRecordCache runs.
	 */
	protected ArrayList<PlayingHistoryList.PlayingHistory> mDataList = new ArrayList<PlayingHistoryList.PlayingHistory>();

	/**
	 * The entry being deleted, kept between the delete request and its asynchronous reply so that
	 * a success can remove it locally.
	 */
	PlayingHistoryList.PlayingHistory delPlayingHistory;

	/**
	 * Only assigned here, so the database query and currentPage always use user 0.
	 */
	private long userid = 0;

	/**
	 * The entries read from the database by getDataFromDB; the metadata request and the merge both
	 * walk it by index.
	 */
	private ArrayList<PlayingHistoryList.PlayingHistory> pHistorylist = null;

	private PlaybackLauncher mPlayerLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		inflater = LayoutInflater.from(this);

		// Read once at creation; it decides between local-only and network paths for loading,
		// deleting and showing the source icon.
		isLogined = UserManager.getInstance().isLogined();

		mPlayerLauncher = new PlaybackLauncher(this);

		sqliteManager = new HistoryDao(PlayerHistoryActivity.this);

		tv_title.setText(R.string.player_his);

		no_fav.setBackgroundResource(R.drawable.no_his_icon);

		pDialog = new ProgressBarDialog(this);
		ToastUtil.showProgress(pDialog, "正在获取您的观看记录");

		// A fresh key listener is attached on every selection so that it captures the newly
		// selected item view (arg1); moving focus also cancels any edit mode left on the previous
		// item.
		mFocusedGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, final View arg1, int arg2, long arg3) {
				if (lastView != null) {
					nonSelect(lastView);
					outofEdit(lastView);
					EditMode = false;
					deleteAlready = false;
				}
				if (arg1 != null) {
					select(arg1);
					lastView = arg1;
				}
				// ENTER is a two-phase gesture: on key-down, a long press (repeat count above
				// zero) enters edit mode, and a short press while in edit mode deletes. On key-up,
				// playback starts only when neither of these happened.
				mFocusedGridView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
								// ignoreNextEnterUp swallows the first ENTER release after a delete, since
								// that key-up belongs to the press that confirmed the deletion and
								// must not start playback.
								if (!EditMode && !deleteAlready && !ignoreNextEnterUp) {
									if (ToastUtil.isNetworkAvailable(PlayerHistoryActivity.this)) {
										LogUtil.logDebug("longpress", "play his");
										playVideo(arg1);
									} else {
										ToastUtil.showToast(PlayerHistoryActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
									}
								} else if (EditMode && deleteAlready) {
									// Key-up after a completed delete just leaves edit mode and
									// clears the flag, so the next release plays normally again.
									EditMode = false;
									deleteAlready = false;
									outofEdit(arg1);
								}
								// Cleared on every ENTER release, so only one release is ever
								// swallowed.
								ignoreNextEnterUp = false;
								return true;
							}
						} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// BACK only exits edit mode when edit mode is on; otherwise it falls
							// through and returns false, so the activity handles it as usual.
							if (EditMode && keyCode == KeyEvent.KEYCODE_BACK) {

								LogUtil.logDebug("longpress", "exitedit");
								outofEdit(arg1);
								EditMode = false;
								return true;
							}
							if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
								// isLongPress together with a repeat count above zero means the
								// key is being held; the first held repeat switches the item into
								// edit mode.
								if (!EditMode && event.isLongPress() && event.getRepeatCount() > 0) {
									LogUtil.logDebug("longpress", "longpress");
									EditMode = true;
									deleteAlready = false;
									intoEdit(arg1);
									return true;
								}

								else if (EditMode && !event.isLongPress() && event.getRepeatCount() == 0) {

									// A fresh ENTER press while the item shows its edit overlay is
									// taken as confirmation to delete the focused item.
									EditMode = false;
									LogUtil.logError("del", "delFa");

									// Set before the delete so that the release of this same press
									// is not seen as a play request.
									ignoreNextEnterUp = true;
									outofEdit(arg1);
									deleleHistory(arg1);

									deleteAlready = true;
								}
								return true;
							}
						}
						return false;
					}
				});
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				lastView = null;
			}
		});
	}

	/**
	 * Reads the history entry that getView stored in the view's tag and builds a MovieDetail from
	 * it, using empty strings when the type or episodes are null.
	 */
	public void playVideo(View view) {
		GridItemHolder holder = (GridItemHolder) view.getTag();
		if (holder.history != null) {
			LogUtil.logDebug("longpress", "playinfo" + holder.history.toString());
			// An availability of 0 is set by fillHistoryInfo when the media library marks the item
			// as not displayed, so the user is told to delete it instead of playing it.
			if (holder.history.getAvailable() == 0) {
				ToastUtil.showToast(PlayerHistoryActivity.this, "抱歉，资源已经下架，建议删除", Toast.LENGTH_SHORT);
			} else {

				String movieType = holder.history.getMovietype() == null ? "" : holder.history.getMovietype();
				String episodes = holder.history.episodes == null ? "" : holder.history.episodes;
				MovieDetail movieDtail = new MovieDetail(movieType, holder.history.movieId, holder.history.hdLevel, 0, holder.history.title, episodes);

				StatisticsReporter.ModuleId moduleId = StatisticsReporter.ModuleId.LAST_PLAY;

				movieDtail.setExtraInfo(holder.history.poster);
				// The site is passed through a static field of PlaybackLauncher, which must be set
				// before playDetail is called.
				PlaybackLauncher.pendingSource = holder.history.getSite();
				mPlayerLauncher.playDetail(movieDtail, moduleId.getValue());
				PlayerController.getInstance().reportPlay();
			}
		} else {
			// Reached only when the tag holds no history, which can happen when the adapter's list
			// had no entry for that position.
			if (!ToastUtil.isNetworkAvailable(PlayerHistoryActivity.this)) {
				ToastUtil.showToast(PlayerHistoryActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
			} else if (holder.history == null) {
				ToastUtil.showToast(PlayerHistoryActivity.this, "抱歉，程序也看不懂的数据，建议删除", Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * All asynchronous replies (media-library metadata, remote play records, delete results) come
	 * back through this Handler on the main thread, so list state is only changed here or from UI
	 * callbacks.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LogUtil.logDebug("setAdapterallEnabled", msg.what + "");
			switch (msg.what) {
			// The metadata reply. A non-zero arg1 or an empty info list leaves the grid unchanged.
			case 18800222:
				if (!isLogined) {
					pDialog.dismiss();
				}
				// The InfoList arrives as a Parcelable in the message bundle, under the class name
				// as its key.
				if (msg.arg1 == 0) {
					Bundle requestInfoBundle = msg.getData();
					InfoList info = requestInfoBundle.getParcelable(InfoList.class.getName());
					infoNode = info.info;

					LogUtil.logDebug("playing_back_data", msg.arg1 + "");
					if (infoNode != null && infoNode.size() > 0) {
						LogUtil.logDebug("setAdapterallEnabled", historyAdapter.areAllItemsEnabled() + "");
						// Logged-out users have only local records, so the metadata is copied onto
						// each local entry and shown at once.
						if (!isLogined) {
							for (int i = 0; i < pHistorylist.size(); i++) {

								fillHistoryInfo(i, pHistorylist.get(i));
							}
							plist = playingHistoryList;
							updateView();

							hideDialog();
						} else if (isback) {
							// When logged in, merging also needs the remote records; isback shows
							// they have already arrived. Otherwise the remote-record case does the
							// merge when it comes in.
							mergeCacheAndNetwork();

							hideDialog();
						}
					}
				}
				break;

			// The delete reply carries a String result; the value "SESS_CODE" is treated as
			// success, and only then is the entry removed from the list, the database and
			// PlayRecordCache.
			case 1100:

				String result = (String) msg.obj;
				if (result != null && result.equals("SESS_CODE")) {
					pDialog.dismiss();

					delLocal(delPlayingHistory);
					PlayRecordCache.removePlayHistory(delPlayingHistory.getMovieid());
				} else {
					// On failure the pending entry is dropped, and the result is parsed as an
					// integer error code to build the toast.
					delPlayingHistory = null;
					pDialog.dismiss();
					String delStatus = ErrorMessages.getErrorMessage(Integer.parseInt(result)) + "删除失败！" + result;
					ToastUtil.showToast(PlayerHistoryActivity.this, delStatus, Toast.LENGTH_SHORT);
				}
				break;
			// Marks remote records as arrived (isback) and reads them from PlayRecordCache; arg2,
			// when non-zero, is shown in a failure toast, but the cached records are still used.
			case 7002:
				pDialog.dismiss();
				isback = true;
				if (msg.arg2 != 0) {
					Toast.makeText(PlayerHistoryActivity.this, "获取网络播放记录失败" + msg.arg2, Toast.LENGTH_LONG).show();
				}
				// The empty-history screen is shown only when both the local list and the cache
				// are empty.
				mDataList = PlayRecordCache.getPlayHistory();
				if ((pHistorylist != null && pHistorylist.size() >= 1) || mDataList.size() >= 1) {

					// With no local records, only the cached remote list is shown, sorted and
					// capped at 24 entries; otherwise a merge waits for metadata (infoNode) to
					// have arrived.
					if (pHistorylist.size() < 1 && mDataList.size() > 0) {

						Collections.sort(mDataList, new PlayingHistoryComparator());
						playingHistoryList.playingHistories.clear();
						// For example, 30 cached records become the first 24 after sorting; 10
						// records are used as they are.
						if (mDataList.size() > 24) {
							for (int i = 0; i < 24; i++) {
								playingHistoryList.playingHistories.add(mDataList.get(i));
							}
						} else {
							playingHistoryList.playingHistories = mDataList;
						}

						playingHistoryList.totalCount = playingHistoryList.playingHistories.size();
						playingHistoryList.currentPage = playingHistoryList.currentPage;
						plist = playingHistoryList;
						updateView();
						hideDialog();

					} else {
						if (infoNode != null && mDataList != null) {
							mergeCacheAndNetwork();
							hideDialog();
						}

					}
				} else {
					noRecord();
				}
				break;
			}
		}

		// Checks isShowing first so that a dialog already dismissed by another path is left alone.
		private void hideDialog() {
			if (pDialog.isShowing()) {
				pDialog.dismiss();
			}
		}

		// Combines local database entries with cached remote entries. Matching entries (by equals,
		// via indexOf) keep whichever copy has the later modified time, and unmatched entries from
		// both sides are kept. The result is sorted and cut to 24.
		private void mergeCacheAndNetwork() {
			LogUtil.logError("数据库缓存和网络缓存合并展示", "数据库缓存和网络缓存合并展示");
			ArrayList<PlayingHistoryList.PlayingHistory> mergeDate = new ArrayList<PlayingHistoryList.PlayingHistory>();
			ArrayList<PlayingHistoryList.PlayingHistory> cacheHisList = new ArrayList<PlayingHistoryList.PlayingHistory>();
			cacheHisList.addAll(PlayRecordCache.getPlayHistory());
			for (int i = 0; i < pHistorylist.size(); i++) {
				PlayingHistoryList.PlayingHistory item = pHistorylist.get(i);

				// The local time is divided by 1000 in place before comparison, so the item itself
				// keeps the scaled value afterwards.
				item.setModifiedTime(item.getModifiedTime() / 1000);
				// Each matched cache entry is removed, so what is left in cacheHisList afterwards
				// is remote-only and gets appended after the loop.
				int indexNet = cacheHisList.indexOf(item);
				if (indexNet >= 0) {

					long dbItemTime = item.getModifiedTime();
					long netItemTime = cacheHisList.get(indexNet).getModifiedTime();

					// On a tie the cached remote copy wins; only a strictly newer local copy is
					// enriched with metadata and kept.
					if (dbItemTime > netItemTime) {
						fillHistoryInfo(i, item);
						mergeDate.add(item);
						cacheHisList.remove(indexNet);
					} else if (dbItemTime <= netItemTime) {
						mergeDate.add(cacheHisList.get(indexNet));
						cacheHisList.remove(indexNet);
					}
				} else {
					fillHistoryInfo(i, item);
					mergeDate.add(item);
				}
			}
			// Example: 30 local and 10 cached entries with 5 matches give 30 + 5 = 35 entries, of
			// which the first 24 after sorting are shown.
			mergeDate.addAll(cacheHisList);
			Collections.sort(mergeDate, new PlayingHistoryComparator());
			PlayingHistoryList historyList = new PlayingHistoryList();
			historyList.playingHistories = new ArrayList<PlayingHistoryList.PlayingHistory>();
			// The cap is applied to the merged list; currentPage is carried over from the old
			// list.
			if (mergeDate.size() > 24) {
				for (int i = 0; i < 24; i++) {
					historyList.playingHistories.add(mergeDate.get(i));
				}
			} else {
				historyList.playingHistories = mergeDate;
			}
			historyList.totalCount = historyList.playingHistories.size();
			historyList.currentPage = playingHistoryList.currentPage;
			playingHistoryList = historyList;
			plist = playingHistoryList;
			updateView();
		}

		// Copies title, episodes, poster, update status, type and display flag from the metadata
		// node at the same index. A display value of 0 only marks the item unavailable and leaves
		// its other fields as they were.
		private void fillHistoryInfo(int i, PlayingHistoryList.PlayingHistory iphItem) {
			if (infoNode.get(i).getDisplay() != 0) {
				iphItem.setTitle(infoNode.get(i).getTitle());
				iphItem.setEpisodes(infoNode.get(i).getEpisodes());
				iphItem.setPoster(infoNode.get(i).getPoster());
				iphItem.setUpdate_status(infoNode.get(i).getUpdate_status());
				iphItem.setMovietype(infoNode.get(i).getType());
				iphItem.setAvailable(infoNode.get(i).getDisplay());
			} else {
				iphItem.setAvailable(0);
			}
		}

	};

	/**
	 * Edit mode is per focused item; it is reset whenever focus moves, on BACK, and after a
	 * delete.
	 */
	private boolean EditMode = false;
	private boolean deleteAlready = false;
	private View lastView = null;
	/**
	 * Starts true and is cleared on each ENTER release, so the first release after creation is
	 * swallowed as well.
	 */
	public boolean ignoreNextEnterUp = true;
	public boolean isFirst = true;

	boolean isLogined = false;
	/**
	 * Reset to false on every resume; set when remote records have arrived, which lets the
	 * metadata reply know it may merge.
	 */
	private Boolean isback = false;

	/**
	 * 进入编辑模式
	 * 
	 * @param view
	 */
	private void intoEdit(View view) {

		view.findViewById(R.id.play_token).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.grid_shadow).setVisibility(View.VISIBLE);
		view.findViewById(R.id.his_play_edit).setVisibility(View.VISIBLE);
		tipsEdit.setText(R.string.tips_cancel_edit);
	}

	/**
	 * Hides all three overlays, including play_token, so an item leaving edit mode shows no play
	 * marker until it is selected again.
	 */
	private void outofEdit(View view) {
		view.findViewById(R.id.play_token).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.his_play_edit).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.grid_shadow).setVisibility(View.INVISIBLE);
		tipsEdit.setText(R.string.tips_edit);
	}

	/**
	 * Stops the marquee and hides the play and edit overlays on an item that lost focus; null is
	 * ignored because lastView can be null.
	 */
	private void nonSelect(View view) {
		if (view != null) {
			TextView title = (TextView) view.findViewById(R.id.grid_title);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setMarqueeRepeatLimit(0);
			TextView subtitle = (TextView) view.findViewById(R.id.grid_update);
			subtitle.setEllipsize(TextUtils.TruncateAt.END);
			subtitle.setMarqueeRepeatLimit(0);

			view.findViewById(R.id.his_play_edit).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.his_play_normal).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.play_token).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Lets long titles scroll on the focused item and shows the normal play overlay.
	 */
	private void select(View view) {
		TextView title = (TextView) view.findViewById(R.id.grid_title);
		title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		title.setMarqueeRepeatLimit(10000);
		TextView subtitle = (TextView) view.findViewById(R.id.grid_update);
		subtitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		subtitle.setMarqueeRepeatLimit(10000);
		view.findViewById(R.id.his_play_edit).setVisibility(View.INVISIBLE);
		view.findViewById(R.id.his_play_normal).setVisibility(View.VISIBLE);
		view.findViewById(R.id.play_token).setVisibility(View.VISIBLE);
	}

	/**
	 * Swaps the grid for the empty-history icon and hides the edit tip.
	 */
	private void noRecord() {
		findViewById(R.id.no_fav).setVisibility(View.VISIBLE);
		findViewById(R.id.fgv_list).setVisibility(View.INVISIBLE);
		if (tipsEdit != null) {
			tipsEdit.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reloads everything on each resume: a new adapter, cleared metadata and arrival flag, and
	 * then a fresh database read that starts the network requests.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ToastUtil.showProgress(pDialog, "正在获取您的观看记录");
		// A new adapter still reads plist, so the old entries stay visible until the reload
		// replaces them.
		historyAdapter = new HistoryAdapter();
		mFocusedGridView.setAdapter(historyAdapter);
		mFocusedGridView.setFocusDrawableEnabled(true);
		isback = false;
		infoNode = null;
		getDataFromDB();
		isFirst = true;
		Analytics.onPageStart("PlayerHistoryActivity");
		Analytics.onResume(this);
	}

	private HistoryAdapter historyAdapter;

	@Override
	public void onPause() {
		super.onPause();
		Analytics.onPageEnd("PlayerHistoryActivity");
		Analytics.onPause(this);
	}

	/**
	 * Stored as each grid cell's tag, so key handling, playback and delete can find the history
	 * entry behind the focused view.
	 */
	class GridItemHolder {
		public TextView titleView;
		public TextView subtitleView;
		public TextView updateView;
		public ImageView iconView;
		public ImageView progressShadowView;
		public ImageView sourceView;
		public boolean finished;

		public PlayingHistoryList.PlayingHistory history;

	}

	/**
	 * Logged-in users delete through the play-record service and only remove locally when the
	 * reply reports success; logged-out users remove locally at once.
	 */
	public void deleleHistory(View view) {
		GridItemHolder holder = (GridItemHolder) view.getTag();
		delPlayingHistory = null;
		delPlayingHistory = holder.history;
		if (isLogined) {
			delNet(delPlayingHistory);
		} else {
			delLocal(delPlayingHistory);
		}

	}

	/**
	 * Removes the entry from the in-memory list right away and from the database on a background
	 * thread, then restores focus to a sensible cell.
	 */
	private void delLocal(final PlayingHistoryList.PlayingHistory history) {
		nonSelect(lastView);
		playingHistoryList.playingHistories.remove(history);

		// The database delete runs off the main thread, so the list may update before the row is
		// gone.
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				sqliteManager.removeHistoryOrFavourite(history);
			}
		});

		// Captured before the adapter refresh so the focus can be restored relative to the deleted
		// cell.
		final int selectedPosition = mFocusedGridView.getCurrentPosition();
		LogUtil.logError("playingHistoryList.historyList.size()", playingHistoryList.playingHistories.size() + "");
		if (playingHistoryList.playingHistories.size() < 1) {
			LogUtil.logError("playingHistoryList.historyList.size()<1:", playingHistoryList.playingHistories.size() + "");
			noRecord();
		}

		historyAdapter.notifyDataSetChanged();
		// The 50 ms delay lets the grid relayout first. If the old position now equals the new
		// size, the last item was deleted, so focus steps back one: with 5 items, deleting index 4
		// leaves size 4, and index 3 is selected.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				if (mFocusedGridView.getCurrentPosition() == playingHistoryList.playingHistories.size()) {
					mFocusedGridView.setCurrentPosition(selectedPosition - 1);
					mFocusedGridView.selectItem(selectedPosition - 1);
				} else {
					mFocusedGridView.setCurrentPosition(selectedPosition);
					mFocusedGridView.selectItem(selectedPosition);
				}
			};
		}, 50);
	}

	/**
	 * Refreshes the grid and, only on the first load after a resume (isFirst), focuses item 0
	 * after 500 ms.
	 */
	private void updateView() {
		historyAdapter.notifyDataSetChanged();
		if (playingHistoryList != null && playingHistoryList.playingHistories.size() >= 1 && isFirst) {
			// focus the first item once the grid has been laid out
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isFirst = false;
					mFocusedGridView.setCurrentPosition(0);
					mFocusedGridView.selectItem(0);
				}
			}, 500);
		}
	}

	/**
	 * Receives a PlayingHistory, which is passed here as an InfoListNode. It sends a one-record
	 * delete of type "web" for its movie id on a background thread, and the service replies
	 * through mHandler.
	 */
	private void delNet(final InfoListNode node) {
		// A new progress dialog replaces the shared one, so later dismiss calls act on this
		// instance.
		pDialog = new ProgressBarDialog(this);
		ToastUtil.showProgress(pDialog, "正在删除");
		TaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				PlayRecord record = new WebPlayRecord();
				ArrayList<PlayRecord> records = new ArrayList<PlayRecord>();
				record.setMovieId(node.getMovieid());
				record.setType("web");
				records.add(record);
				if (playRecordService == null) {
					playRecordService = new PlayRecordService(PlayerHistoryActivity.this);
				}
				// The service is created lazily here; getDataFromDB also creates it when logged
				// in.
				playRecordService.deletePlayRecords(mHandler, records);
			}
		});
	}

	/**
	 * Shows plist through recycled cells that keep a GridItemHolder in their tag.
	 */
	private class HistoryAdapter extends BaseAdapter {
		private int flag;

		public HistoryAdapter() {
			super();
			flag = 1;
		}

		@Override
		public int getCount() {
			int count = 0;
			// flag is only ever set to 1 in the constructor, so the count is plist's size, or 0
			// before any load.
			if (flag == 1 && plist != null) {
				count = plist.playingHistories.size();
			}
			LogUtil.logDebug("playingHistory", "historyAdapter/count:" + count + "flag:" + flag);
			return count;
		}

		@Override
		public Object getItem(int position) {
			if (flag == 1) {
				return plist != null ? (Serializable) plist.playingHistories.get(position) : "";

			}

			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills a cell from the entry at this position: title, watched-to text or "finished", a
		 * progress bar sized by watched fraction, update status, poster and, for logged-in users,
		 * a source icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			GridItemHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.history_gridview_item, null);

				holder = new GridItemHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.grid_title);
				holder.subtitleView = (TextView) convertView.findViewById(R.id.grid_subtitle);
				holder.updateView = (TextView) convertView.findViewById(R.id.grid_update);
				holder.iconView = (ImageView) convertView.findViewById(R.id.iv_app_icon);
				holder.progressShadowView = (ImageView) convertView.findViewById(R.id.grid_precent_shadow);
				holder.sourceView = (ImageView) convertView.findViewById(R.id.source);
				holder.finished = false;
			} else {
				holder = (GridItemHolder) convertView.getTag();
				LogUtil.logDebug("playinghistory", "convertview-used");
			}

			// A null entry leaves the recycled holder's previous history in place.
			if (plist != null) {
				if (plist.playingHistories.get(position) != null) {
					holder.history = plist.playingHistories.get(position);
				}
			}

			if (null != holder.history) {
				holder.titleView.setText(holder.history.title);

				// Finished means the played time equals the total time and the total is not
				// "00:00:00"; that case skips the episode subtitle below.
				if (holder.history.playingTime.equals(holder.history.totalTime) && !holder.history.totalTime.equals("00:00:00")) {// 看完了
					holder.subtitleView.setText("已看完");
					holder.finished = true;
				} else {
					holder.subtitleView.setText("观看至" + holder.history.playingTime);
					holder.finished = false;
				}

				double precent = 0;

				// The bar width is the watched fraction times the dimension: for example 0.5 of a
				// 200 px width gives 100 px.
				if (null != holder.history.playingTime && !holder.history.playingTime.equals("")) {
					precent = dataToPercent(holder.history.playingTime, holder.history.totalTime);
				}

				int width = getResources().getDimensionPixelSize(R.dimen.playhistory_prgressbar_wight);
				ViewGroup.LayoutParams param = holder.progressShadowView.getLayoutParams();
				int widthNew = (int) (precent * width);
				param.width = widthNew;
				holder.progressShadowView.setLayoutParams(param);

			}

			if (holder.history.update_status != null && !holder.history.update_status.equals("")) {
				holder.updateView.setText(holder.history.update_status);
				holder.updateView.setVisibility(View.VISIBLE);
			} else {
				holder.updateView.setVisibility(View.INVISIBLE);
			}

			// For unfinished non-movie types, the subtitle shows episodes instead of the play
			// time.
			if (holder.history.episodes != null && holder.history.getMovietype() != null && !holder.history.episodes.equals("") && !holder.history.getMovietype().equals("movie")
					&& !holder.finished) {
				holder.subtitleView.setText("观看至" + holder.history.episodes);
			}

			if (holder.iconView != null && holder.history.poster != null) {
				try {
					CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(holder.history.poster, null), holder.iconView, R.drawable.default_history_item);
				} catch (Exception e) {
				}
			}

			/** 显示电视来源 */
			if (isLogined) {
				// The source text is compared case-insensitively; anything other than "pc" or
				// "phone", including null, shows the TV icon.
				if (holder.history.getSource() != null) {
					if (holder.history.getSource().equalsIgnoreCase("pc")) {
						holder.sourceView.setImageResource(R.drawable.history_source_pc);
					} else if (holder.history.getSource().equalsIgnoreCase("phone")) {
						holder.sourceView.setImageResource(R.drawable.history_source_ipad);
					} else {
						holder.sourceView.setImageResource(R.drawable.history_source_tv);
					}
				} else {
					holder.sourceView.setImageResource(R.drawable.history_source_tv);
				}
			} else {
				holder.sourceView.setVisibility(View.GONE);
			}

			// The tag is set on every call so that a newly inflated view gets its holder.
			convertView.setTag(holder);
			return convertView;
		}

	}

	/**
	 * Loads local history for user 0 and then starts up to two asynchronous requests: metadata for
	 * local entries, and remote play records when logged in. Their replies meet in mHandler.
	 */
	public void getDataFromDB() {

		// Assumes the DAO returns a non-null list object; its entries are kept in pHistorylist for
		// index-based matching later.
		playingHistoryList = sqliteManager.queryAllHistory((int) userid);
		pHistorylist = playingHistoryList.playingHistories;
		LogUtil.logError("从缓存中获取数据getDataFromDB pHistorylist.size()", pHistorylist.size() + "");
		playingHistoryList.totalCount = pHistorylist.size();
		playingHistoryList.currentPage = (int) userid;
		playingHistoryList.playingHistories = pHistorylist;
		LogUtil.logDebug(TAG, "getDataFromDB pHistorylist = " + pHistorylist + " pHistorylist.size = " + (pHistorylist == null ? 0 : pHistorylist.size()));
		// An empty local list shows the empty screen only when logged out; logged-in users still
		// wait for the remote records.
		if (pHistorylist == null || pHistorylist.size() < 1) {
			if (!isLogined) {
				noRecord();
				pDialog.dismiss();
			}
		} else {
			// Returning here without a network also skips the remote query below, even for
			// logged-in users.
			if (!ToastUtil.isNetworkAvailable(PlayerHistoryActivity.this)) {
				pDialog.dismiss();
				ToastUtil.showToast(PlayerHistoryActivity.this, "当前无可用的网络", Toast.LENGTH_LONG);
				return;
			}
			getDataFromMediaLib();

			historyAdapter.notifyDataSetChanged();
		}

		// Remote play records are requested from offset 0 with 50 records, and the reply goes to
		// mHandler.
		if (isLogined) {

			if (!ToastUtil.isNetworkAvailable(PlayerHistoryActivity.this)) {
				pDialog.dismiss();
				ToastUtil.showToast(PlayerHistoryActivity.this, "当前无可用的网络", Toast.LENGTH_LONG);
			} else {
				TaskExecutor.execute(new Runnable() {
					@Override
					public void run() {
						playRecordService = new PlayRecordService(PlayerHistoryActivity.this);
						playRecordService.queryPlayRecords(mHandler, 0, 50);
					}
				});
			}

		}
	}

	/**
	 * Shows the no-network toast and dismisses the progress dialog only when no network is
	 * available.
	 */
	private void addNoNetWordAlert() {
		if (!ToastUtil.isNetworkAvailable(PlayerHistoryActivity.this)) {
			ToastUtil.showToast(PlayerHistoryActivity.this, "当前无可用的网络", Toast.LENGTH_SHORT);
			pDialog.dismiss();
		}
	}

	/**
	 * Builds one request node (movie id and HD level) for each local entry, in list order, so the
	 * reply can be matched back by index; an empty list sends nothing.
	 */
	public void getDataFromMediaLib() {
		mLibManager = CloudDataRepository.getInstance();
		ArrayList<InfoListRequesNode> infoRequestList = new ArrayList<InfoListRequesNode>();
		if (pHistorylist != null && pHistorylist.size() > 0) {
			for (PlayingHistoryList.PlayingHistory history : pHistorylist) {
				infoRequestList.add(new InfoListRequesNode(history.movieId, history.hdLevel));
			}
			mLibManager.requestInfoList(mHandler, infoRequestList);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns the played fraction of the total; empty or null times give 0. For example,
	 * "00:30:00" of "01:00:00" is 1800000 / 3600000 = 0.5.
	 */
	public double dataToPercent(String playingTime, String totalTime) {
		double precent = 0;
		if (playingTime == null || totalTime == null || playingTime.equals("") || totalTime.equals("")) {
			return precent;
		} else {
			long ptim = ReadableTimetoLong(playingTime);
			long ttim = ReadableTimetoLong(totalTime);
			// Both values are in milliseconds, so the unit cancels out in the ratio.
			precent = (double) ptim / ttim;
		}
		return precent;
	}

	/**
	 * Parses an "HH:MM:SS" string into milliseconds; it needs at least three colon-separated
	 * integer parts.
	 */
	public long ReadableTimetoLong(String readableTime) {

		long Sec = 0;
		String tim[] = readableTime.split(":");
		for (int i = 0; i < 3; i++) {
			// Each part is weighted by 60 to the power (2 - i): "01:02:03" gives 3600 + 120 + 3 =
			// 3723 seconds, which is returned as 3723000.
			Sec += Integer.valueOf(tim[i]) * Math.pow(60, 2 - i);
		}
		return Sec * 1000;
	}

}
