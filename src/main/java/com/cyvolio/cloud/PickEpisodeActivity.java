/*
 * Shows a paged episode picker and starts playback of the chosen episode. Episodes from
 * DetailActivity's static videoDetailInfo are split into pages of 20, or 8 when the "res" extra's
 * type is 2. Each page is a GridView inside a ViewPager, with a range bar in a row above. Focusing
 * a bar or swiping the pager both go through partEpisodeSelect to keep the bar row and the page in
 * step. D-pad down moves from a bar into its grid, and up from the first cells returns to the bar.
 * A click turns the episode's absolute index into a play URL for PlaybackLauncher.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvolio.cloud.model.VideoDetailInfo;
import com.cyvolio.cloud.model.VideoDetailInfo.EpisodeInfo;
import com.cyvolio.cloud.model.resource.ResourceInfo;
import com.cyvolio.cloud.player.PlaybackLauncher;
import com.cyvolio.cloud.provider.stats.StatisticsReporter.ModuleId;
import com.cyvolio.cloud.util.StorageUtil;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;
import java.util.List;

public class PickEpisodeActivity extends Activity {

	/**
	 * Range bars and grid pages, both indexed by page number and filled in the same order in
	 * onCreate.
	 */
	private ArrayList<View> someEpisodeViews, someGridViews;
	private ViewPager mPager;
	private int partEpisodePageTotal;
	private TextView nextPart, prevPart;
	private LinearLayout pickEpiPart;
	private VideoDetailInfo videoDetailInfo;
	private ModuleId mCurrentModuleId = ModuleId.HomePage;
	/**
	 * Kept as float so the ceil division below is not integer division: 45 episodes / 20 = 2.25,
	 * which gives 3 pages, where integer division would give 2.
	 */
	private float totalEpisode;
	private PlaybackLauncher mPlayAdapter;
	/**
	 * Episodes per page, which is also the cell count of each grid. It must be set before the page
	 * loop runs, because the adapters read it when they are built.
	 */
	private int perEpisodeNumber = 20;
	private ResourceInfo resinfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Read from DetailActivity's static field, so that activity must fill it before this one
		// starts; if it is null, totalEpisode stays 0 and no pages are built.
		videoDetailInfo = DetailActivity.videoDetailInfo;

		resinfo = (ResourceInfo) getIntent().getSerializableExtra("res");

		// Type 2 changes the page size here, and later the grid and cell layouts and the label
		// format.
		if (resinfo.type == 2) {// 综艺
			perEpisodeNumber = 8;
		}

		setContentView(R.layout.pick_episode);
		mPlayAdapter = new PlaybackLauncher(PickEpisodeActivity.this);

		mPager = (ViewPager) findViewById(R.id.vPager);
		pickEpiPart = (LinearLayout) findViewById(R.id.pickepipart);

		if (videoDetailInfo != null && null != videoDetailInfo.episodes) {
			totalEpisode = videoDetailInfo.episodes.size();
		}

		partEpisodePageTotal = (int) Math.ceil(totalEpisode
				/ perEpisodeNumber);

		someGridViews = new ArrayList<View>();
		someEpisodeViews = new ArrayList<View>();

		prevPart = (TextView) findViewById(R.id.prevpart);
		nextPart = (TextView) findViewById(R.id.nextpart);

		pickEpiPart = (LinearLayout) findViewById(R.id.pickepipart);

		// Each pass builds one grid page and its matching range bar; the two lists stay aligned by
		// index.
		for (int i = 0; i < partEpisodePageTotal; i++) {
			GridView someEpisodeView = null;
			if (resinfo.type == 2) {
				someEpisodeView = (GridView) LayoutInflater.from(this).inflate(
						R.layout.pick_episode_gridview_for_variety, null);
			} else {
				someEpisodeView = (GridView) LayoutInflater.from(this).inflate(
						R.layout.pick_episode_gridview, null);
			}

			EpisodeGridAdapter someepiAdapter = new EpisodeGridAdapter(this,
					videoDetailInfo.episodes, i);
			someEpisodeView.setAdapter(someepiAdapter);
			someGridViews.add(someEpisodeView);
			// 分集选择集数条
			TextView episodeNumberBar = (TextView) LayoutInflater.from(this)
					.inflate(R.layout.pick_episode_partselect, null);
			// Page i covers episodes beginStr to endStr, and the last page stops at the real
			// total, so 45 episodes on page 2 give the label "41-45".
			int beginStr = i * perEpisodeNumber + 1;
			int endStr = i == partEpisodePageTotal - 1 ? (int) totalEpisode
					: (i + 1) * perEpisodeNumber;
			episodeNumberBar.setText(new StringBuilder(String.valueOf(beginStr))
					.append("-").append(endStr).toString());
			// The bar's id equals its page index, so the first and last bars can point left and
			// right focus at themselves, keeping focus inside the bar row at both ends.
			episodeNumberBar.setId(i);

			if (i == 0) {
				episodeNumberBar.setNextFocusLeftId(episodeNumberBar.getId());
			}
			if (i == partEpisodePageTotal - 1) {
				episodeNumberBar.setNextFocusRightId(episodeNumberBar.getId());
			}
			episodeNumberBar.setOnFocusChangeListener(new PartFocusListener(i));

			final GridView grid = someEpisodeView;
			// Left and right only swap the arrow backgrounds on press and release and return
			// false, so normal focus search still moves between bars. Down is consumed and sends
			// focus to the first cell of this bar's grid.
			episodeNumberBar.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					boolean isConsumed = false;
					Log.d("keycodeonChange", "keycode+" + keyCode + ",action"
							+ event.getAction());
					if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							prevPart.setBackgroundResource(R.drawable.pickepi_prev2);
						}
						if (event.getAction() == KeyEvent.ACTION_UP) {
							prevPart.setBackgroundResource(R.drawable.pickepi_prev1);
						}
					} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							nextPart.setBackgroundResource(R.drawable.pickepi_next2);
						}
						if (event.getAction() == KeyEvent.ACTION_UP) {
							nextPart.setBackgroundResource(R.drawable.pickepi_next1);
						}

					} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {

						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// Focus moves only on ACTION_DOWN, but both actions are consumed so
							// the matching key-up is not handled again.
							grid.getChildAt(0).requestFocus();
						}
						isConsumed = true;
					}
					return isConsumed;
				}
			});
			someEpisodeViews.add(episodeNumberBar);
			pickEpiPart.addView(episodeNumberBar);
		}

		mPager.setAdapter(new EpisodePagerAdapter(someGridViews));
		// Setting the limit to the page count keeps every page attached, so the pager never
		// destroys one while the user pages.
		mPager.setOffscreenPageLimit(someGridViews.size());
		mPager.setOnPageChangeListener(new PageChangeListener());// 添加切换界面的监听器
		// Selects and focuses the first bar, which also shows page 0 through its focus listener.
		partEpisodeSelect(0);// 初始化集数条显示

	}

	/**
	 * Attached only to the first cells of a page. Up sends focus back to that page's bar, because
	 * partEpisodeSelect calls requestFocus.
	 */
	class EpisodeKeyListener implements View.OnKeyListener {

		private int page;

		public EpisodeKeyListener(int page) {
			super();
			this.page = page;
		}

		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			boolean isConsumed = false;
			if (keyCode == KeyEvent.KEYCODE_DPAD_UP
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				partEpisodeSelect(page);
				Log.d("getnumber", "");
				isConsumed = true;
			}
			return isConsumed;
		}

	}

	class EpisodeClickListener implements View.OnClickListener {

		private int position;
		private int startIndex;

		public EpisodeClickListener(int startIndex, int position) {
			super();
			this.startIndex = startIndex;
			this.position = position;
		}

		@Override
		public void onClick(View view) {
			// startIndex + position is the absolute, zero-based index into episodes.
			play(startIndex + position);
		}
	}

	/**
	 * index is zero-based; the episode number used in the URL and in the saved progress is index +
	 * 1.
	 */
	private void play(int index) {
		if (videoDetailInfo == null) {
			return;
		}

		if (videoDetailInfo.episodes == null || videoDetailInfo.episodes.size() <= 0) {
			StorageUtil.showToast(com.cyvolio.cloud.PickEpisodeActivity.this,
					"获取影片地址失败", 0);
			return;
		}

		// The play URL is url[0] + number + url[1], with a null url[1] treated as empty; index 4
		// gives url[0] + "5" + url[1].
		String[] url = StorageUtil.splitEpisodeUrl(resinfo.url);
		String playUrl = null;
		// A single-episode resource plays resinfo.url unchanged.
		if (videoDetailInfo.episodes.size() == 1) {
			playUrl = resinfo.url;
		} else {
			playUrl = new StringBuilder(String.valueOf(url[0]))
					.append(index + 1).append(url[1] == null ? "" : url[1])
					.toString();
		}
		// The 1-based episode number is stored under the resource URL before playback starts.
		mPlayAdapter.saveLastEpisode(resinfo.url, index + 1);
		mPlayAdapter.playStream(playUrl, videoDetailInfo.episodes.get(index).gcid,
				videoDetailInfo.episodes.get(index).cid,
				videoDetailInfo.episodes.get(index).fileSize,
				mCurrentModuleId.getId());

	}

	/**
	 * Holds the slice of episodes for one page, starting at page * perEpisodeNumber.
	 */
	private class EpisodeGridAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		private ArrayList<EpisodeInfo> items = new ArrayList<EpisodeInfo>();
		private int startIndex;
		private int page;

		public EpisodeGridAdapter(Context context,
				ArrayList<EpisodeInfo> episodeInfo, int page) {

			int total = episodeInfo.size();
			this.page = page;
			this.startIndex = page * perEpisodeNumber;

			int i = 0;
			int animationIndex = startIndex;
			// The index is checked before each add, so the loop stops when the page is full or the
			// list runs out. With 45 episodes, page 2 copies indices 40 to 44 and then breaks.
			do {
				int index = animationIndex++;
				if (total <= index) {
					break;
				}
				items.add(episodeInfo.get(index));
				i++;
			} while (i < perEpisodeNumber);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Maps the cell position to the absolute index, the same way EpisodeClickListener
			// does.
			play(startIndex + position);
			Log.d("clickpos", "" + position);

		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			EpisodeViewHolder holder = null;
			// A new holder is made only for a fresh view; recycled views reuse the one stored in
			// their tag.
			if (null == convertView) {

				holder = new EpisodeViewHolder();
				if (resinfo.type == 2) {
					convertView = LayoutInflater.from(
							PickEpisodeActivity.this).inflate(
							R.layout.pick_episode_listitem_for_variety, null);
					holder.itemText = (TextView) convertView.findViewById(R.id.item);
				} else {
					convertView = LayoutInflater.from(
							PickEpisodeActivity.this).inflate(
							R.layout.pick_episode_listitem, null);
					holder.itemText = (TextView) convertView.findViewById(R.id.item);
				}
				convertView.setTag(holder);
			} else {
				holder = (EpisodeViewHolder) convertView.getTag();
			}

			// Variety labels treat the first 10 characters as the issue and the rest as the title.
			// A title longer than 11 characters is cut to its first 12 and followed by "...".
			if (resinfo.type == 2) {
				String videotitle = items.get(position).varietyTitle;
				String num = videotitle.substring(0, 10);
				String title = videotitle.substring(10);
				if (title.length() > 11) {
					title = new StringBuilder(String.valueOf(title.substring(0,
							12))).append("...").toString();
				}
				holder.itemText.setText(new StringBuilder(String.valueOf(num))
						.append("期\n").append(title).toString());
				// Cells at positions below 2 (variety) or below 5 (other types) get the up-key
				// listener that returns focus to the bar.
				if (position < 2) {
					holder.itemText.setOnKeyListener(new EpisodeKeyListener(page));
				}
			} else {
				String episodeItem = items.get(position).episodeName;
				holder.itemText.setText(episodeItem);
				if (position < 5) {
					holder.itemText.setOnKeyListener(new EpisodeKeyListener(page));
				}
			}

			// The listener is replaced on every bind, because a recycled view may now show a
			// different position.
			holder.itemText.setOnClickListener(new EpisodeClickListener(startIndex,
					position));

			return convertView;
		}
	}

	class EpisodeViewHolder {
		TextView itemText;
	}

	/**
	 * Pages over a fixed list of prebuilt grids. instantiateItem returns the view itself, which is
	 * why isViewFromObject compares by identity.
	 */
	public class EpisodePagerAdapter extends PagerAdapter {

		public List<View> views;

		public EpisodePagerAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));

		}

		@Override
		public void finishUpdate(View arg0) {

		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			Log.d("pageviewindex", "" + position);
			return views.get(position);

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {

			// Returning null means the pager keeps no state of its own across recreation.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {

		}

	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			// A swipe selects the matching range bar, keeping the bar row in step with the visible
			// page.
			partEpisodeSelect(arg0);
			Log.d("pagechange", "" + arg0);
		}

	}

	/***********************
	 * 绘制分集选择集数条
	 */
	public Boolean partEpisodeSelect(int which) {
		// Returns false when the bars are not built yet or which is out of range. Otherwise it
		// selects and focuses bar which and clears the selected state on all the others.
		Boolean isSelect = false;
		if (someEpisodeViews == null) {
			return isSelect;
		}

		Log.d("pos", "" + which);

		int bearSize = someEpisodeViews.size();
		if (which < 0 || which >= bearSize) {
			return isSelect;
		}

		someEpisodeViews.get(which).setSelected(true);
		// Focusing the bar fires PartFocusListener, which calls this method again for the same
		// page; the bar is already focused then, so no further focus change follows.
		someEpisodeViews.get(which).requestFocus();
		for (int j = 0; j < bearSize; j++) {
			if (j != which) {
				someEpisodeViews.get(j).setSelected(false);
			}
		}
		isSelect = true;
		return isSelect;
	}

	class PartFocusListener implements View.OnFocusChangeListener {

		private int page;

		public PartFocusListener(int page) {
			super();
			this.page = page;
		}

		@Override
		public void onFocusChange(View view, boolean hasFocus) {

			if (hasFocus) {
				// setCurrentItem fires onPageSelected only when the page actually changes, so the
				// pager and the bar row settle on the same index.
				mPager.setCurrentItem(page);
				partEpisodeSelect(page);
				HorizontalScrollView hScroll = (HorizontalScrollView) findViewById(R.id.hview);
			}
		}

	}

}
