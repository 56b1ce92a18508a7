/*
 * Fills a grid with DownloadTaskInfo entries from VodSpaceData.list and can switch to a record
 * mode that adds action tiles. The first two constructors size each cell from the screen width,
 * the grid padding, the spacing and the column count, giving it a fixed poster aspect ratio. In
 * record mode, getDisplayMode picks one of two layouts. When the list has at least ten items, the
 * grid shows exactly twelve cells, and the last three are the more, record and quit tiles.
 * Otherwise it shows every item followed by a record tile and a quit tile. getView chooses the
 * tile or the item binding from the display mode and the position, and formatTime turns each
 * item's time into a relative label.
 */
package com.cyvolio.cloud.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.manager.TitleCleaner;
import com.cyvolio.cloud.manager.data.VodPlayData;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.util.bitmap.ImageLoader;
import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.tvcloud.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VodGridAdapter extends BaseAdapter {
	private ClassLogger logger = new ClassLogger(VodGridAdapter.class);
	private Context context;
	private VodPlayData.VodSpaceData spaceData;

	private LayoutInflater inflater;
	/**
	 * Cell count in the recent layout. Positions 0 to 8 show list items and positions 9, 10 and 11
	 * are the three action tiles, so list items from index 9 onward are not shown there.
	 */
	private final int columns = 12;
	private int selectedIndex = -1;
	private boolean isReady = false;
	private final int modeNone = 0;
	private final int modeRecent = 1;
	private final int modeFolder = 2;

	private final int modeMore = 1;
	private final int modeQuit = 2;

	public ImageLoader imageLoader;
	/**
	 * formatTime parses item times with this pattern, so each referer must have the form
	 * yyyy-MM-dd HH:mm:ss.
	 */
	SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private boolean recordMode = false;

	/**
	 * Computed once by the constructors. It is applied only to cells inflated from the non-record
	 * layout.
	 */
	AbsListView.LayoutParams itemLayoutParams;
	/**
	 * recordLayout only chooses which item layout is inflated and is set by the MoveFrameGridView
	 * constructor. recordMode chooses the display mode and is set by the four-argument
	 * constructor. The two flags are independent.
	 */
	private boolean recordLayout = false;

	@Override
	public Object getItem(int position) {
		return getVodItem(position);
	}

	/**
	 * NewApi is suppressed because getVerticalSpacing is called only inside the SDK check below.
	 */
	@SuppressLint("NewApi")
	public VodGridAdapter(VodPlayData.VodSpaceData datas, GridView grid) {
		this.context = XlShareApplication.instance;
		this.imageLoader = new ImageLoader(context);
		this.inflater = LayoutInflater.from(this.context);
		spaceData = datas;
		imageLoader.init();
		final Resources res = grid.getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		int gridColumns = grid.getNumColumns();
		final int viewWMPadding = grid.getPaddingLeft()
				+ grid.getPaddingRight();
		// Uses the dimension resource as the gap between columns, replaced from Jelly Bean on by
		// the grid's own vertical spacing.
		int itemWindow = (int) context.getResources().getDimension(
				R.dimen.focus_grid_view_verticalspacing);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			itemWindow = grid.getVerticalSpacing();
		}
		// A negative column count falls back to six columns.
		if (gridColumns < 0) {
			gridColumns = 6;
		}
		int screenWidth = metrics.widthPixels;
		// Splits the screen width, minus padding and the gaps between columns, evenly. For
		// example, a width of 1920 with padding 60, spacing 20 and 6 columns gives (1920-60-100)/6
		// = 293, and the height is (int)(1.4074074*293) = 412.
		final int rw = (screenWidth - viewWMPadding - itemWindow
				* (gridColumns - 1)) / gridColumns;
		// item height keeps a fixed poster aspect ratio
		itemLayoutParams = new AbsListView.LayoutParams(rw,
				(int) (1.4074074F * rw));
	}

	public VodGridAdapter(VodPlayData.VodSpaceData datas, boolean recordMode,
			MoveFrameGridView grid) {
		this.recordLayout = recordMode;
		this.context = XlShareApplication.instance;
		this.imageLoader = new ImageLoader(context);
		this.inflater = LayoutInflater.from(this.context);
		spaceData = datas;
		imageLoader.init();
		final Resources res = grid.getResources();
		final DisplayMetrics metrics = res.getDisplayMetrics();
		int gridColumns = grid.getColumnCount();
		final int viewWMPadding = grid.getPaddingLeft()
				+ grid.getPaddingRight();
		if (gridColumns < 0) {
			gridColumns = 6;
		}
		// No gap is subtracted here, so a cell is (screen width minus padding) divided by the
		// column count.
		int itemWindow = 0;
		int screenWidth = metrics.widthPixels;
		final int rw = (screenWidth - viewWMPadding - itemWindow
				* (gridColumns - 1)) / gridColumns;
		itemLayoutParams = new AbsListView.LayoutParams(rw,
				(int) (1.4074074F * rw));
	}

	public VodGridAdapter(VodPlayData.VodSpaceData datas, boolean initload,
			boolean recordMode, GridView grid) {
		// Takes its cell size from the GridView constructor and then turns on record mode. The
		// initload argument is not used.
		this(datas, grid);
		this.recordMode = recordMode;
	}

	public boolean isRecordMode() {
		return recordMode;
	}

	@Override
	public int getCount() {

		// For example, record mode with 5 items gives the folder layout and 7 cells, with 15 items
		// it gives 12 cells, and outside record mode the count is the list size.
		if (getDisplayMode() == modeRecent) {
			return columns;
		} else if (getDisplayMode() == modeFolder) {
			return spaceData.list.size() + 2;
		}
		return spaceData.list.size();
	}

	public int getDisplayMode() {
		// The threshold is columns - 2 = 10 items. Ten or more items select the fixed twelve-cell
		// layout, and fewer select the list-plus-two-tiles layout.
		if (recordMode && spaceData.list.size() >= columns - 2) {
			return modeRecent;
		} else if (recordMode && spaceData.list.size() < columns - 2) {
			return modeFolder;
		}
		return modeNone;
	}

	@Override
	public int getItemViewType(int position) {
		int type = 1;
		// getViewTypeCount always returns 2, so position 0 gets type 0 and every other position
		// gets type 1.
		switch (getViewTypeCount()) {
		case 2:
			type = position <= 0 ? 0 : 1;
			break;
		case 3:
			if (position == 0)
				type = 0;
			else if (position == 1)
				type = 2;
			else
				type = 1;
			break;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Returns null instead of throwing for positions past the list, such as the tile cells in the
	 * folder layout. The tile branches in getView handle those cells before the task is used.
	 */
	public DownloadTaskInfo getVodItem(int position) {
		DownloadTaskInfo task = null;
		try {
			task = spaceData.list.get(position);
		} catch (Exception ec) {
		}

		return task;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Because type is fixed at 1, every position goes through the same inflate-and-bind path,
		// whatever getItemViewType reports.
		final int type = 1;
		switch (type) {
		case 1: {
			VodGridViewHolder holder;
			if (convertView == null) {
				if (recordLayout) {
					convertView = inflater.inflate(
							R.layout.gridview_item_vod_record, null);
				} else {
					convertView = inflater
							.inflate(R.layout.gridview_item, null);
					if (itemLayoutParams != null) {
						logger.logDebug("mLayoutParams="
								+ itemLayoutParams.width + ","
								+ itemLayoutParams.height);
						convertView.setLayoutParams(itemLayoutParams);
					}
				}
				holder = new VodGridViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.item_text);
				holder.time = (TextView) convertView
						.findViewById(R.id.item_time);
				holder.count = (TextView) convertView
						.findViewById(R.id.item_shownum);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.iv_app_icon);
				holder.editButton = (RelativeLayout) convertView
						.findViewById(R.id.grid_edit);
				convertView.setTag(holder);
			} else {
				holder = (VodGridViewHolder) convertView.getTag();
			}
			boolean isMoreView = false;
			DownloadTaskInfo task = getVodItem(position);
			// The mask is looked up on each bind because the holder does not store it.
			ImageView mask = (ImageView) convertView
					.findViewById(R.id.grid_item_mask);
			// The tiles occupy fixed positions 9, 10 and 11 of the twelve cells.
			if (getDisplayMode() == modeRecent && position >= columns - 3) {

				if (position == columns - 3) {
					holder.icon.setImageResource(R.drawable.more_task);
					// record_num is turned into text, and each '|' becomes a line break, so a
					// multi-part count is shown on separate lines.
					String recentCnt = spaceData.record_num + "";
					recentCnt = recentCnt.replace("|", "\n");
					holder.count.setText(recentCnt);
					holder.count.setVisibility(View.VISIBLE);
					holder.time.setVisibility(View.INVISIBLE);
					holder.title.setVisibility(View.INVISIBLE);
					isMoreView = true;
				} else if (position == columns - 2) {
					holder.icon.setImageResource(R.drawable.yunbo_record);
					holder.title.setVisibility(View.INVISIBLE);
					holder.time.setVisibility(View.INVISIBLE);
					isMoreView = true;
				} else if (position == columns - 1) { // 倒数第一个item为退出登录
					holder.icon.setImageResource(R.drawable.quit_login);
					holder.time.setVisibility(View.INVISIBLE);
					holder.title.setVisibility(View.INVISIBLE);
					isMoreView = true;
				}
			} else if (getDisplayMode() == modeFolder
					&& position >= getCount() - 2) {

				if (position == getCount() - 2) {
					holder.icon.setImageResource(R.drawable.yunbo_record);
					holder.time.setVisibility(View.INVISIBLE);
					holder.title.setVisibility(View.INVISIBLE);
					isMoreView = true;
				} else if (position == getCount() - 1) {
					holder.icon.setImageResource(R.drawable.quit_login);
					holder.time.setVisibility(View.INVISIBLE);
					holder.title.setVisibility(View.INVISIBLE);
					isMoreView = true;
				}
			} else {
				// In record mode the time view shows the cleaned file name, and the title view is
				// made visible without new text being set here.
				if (isRecordMode()) {
					holder.title.setVisibility(View.VISIBLE);
					formatTime(task.referer);
					holder.time.setVisibility(View.VISIBLE);
					holder.time.setText(TitleCleaner.cleanTitle(task.fileName));
					// The icon is chosen in order: sourceType 2 gets the folder icon, otherwise a
					// paused task gets the play icon, and any other task gets an image from the
					// loader.
					if (task.sourceType == 2) {
						holder.icon.setImageResource(R.drawable.icon_folder);
					} else if (task.paused) {
						holder.icon
								.setImageResource(R.drawable.icon_vod_play_bt);
					} else {
						imageLoader.loadImage(task, holder.icon);
					}
				} else {
					holder.title.setText(TitleCleaner.cleanTitle(task.fileName));
					// The relative time label goes into the time view, under the cleaned file name
					// shown in the title.
					String title = formatTime(task.referer);
					holder.time.setVisibility(View.VISIBLE);
					holder.time.setText(title);

					if (task.sourceType == 2) {
						holder.icon.setImageResource(R.drawable.icon_folder);
					} else if (task.paused) {
						holder.icon
								.setImageResource(R.drawable.icon_vod_play_bt);
					} else {
						imageLoader.loadImage(task, holder.icon);
					}
				}

			}

			// Only tile cells hide the mask. Item cells leave it as it is.
			if (isMoreView) {
				mask.setVisibility(View.INVISIBLE);
			}
		}
			break;
		}
		return convertView;
	}

	public class VodGridViewHolder {
		public TextView title;
		public TextView time;
		public TextView count;
		public ImageView icon;
		public RelativeLayout editButton;
	}

	/**
	 * Formats the current time and parses it back, then subtracts the parsed item time to get
	 * whole minutes. Under 60 minutes it gives "N分钟前", with 0 shown as 1. Under 24 hours it gives
	 * "N小时前", so 90 minutes gives 1. Anything older gives just the date in yyyy-MM-dd form. A time
	 * in the future gives a negative minute count, which takes the minutes branch. A
	 * ParseException gives an empty string.
	 */
	private String formatTime(String time) {
		String timeString = "";
		try {
			String nowTime = dateTimeFormat.format(new Date());
			long min = (dateTimeFormat.parse(nowTime).getTime()
					- dateTimeFormat.parse(time).getTime()) / 1000L / 60L;
			long hour = min / 60L;
			if (min < 60) {
				min = min == 0 ? 1 : min;
				timeString = min + "分钟前";
			} else if (hour < 24) {
				hour = hour == 0 ? 1 : hour;
				timeString = hour + "小时前";
			} else {
				Date dt = dateFormat.parse(time);
				timeString = dateFormat.format(dt);
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeString;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}
}
