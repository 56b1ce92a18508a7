/*
 * Backs a list or grid with the caller's DownloadTaskInfo list. The list is kept by reference, not
 * copied. Each cell shows the task's cleaned file name and an image that an ImageLoader fills in.
 * The loader is set up in the constructor to show screenshots, with a default drawable in place
 * until an image is available. getView recycles views: a new view gets a BtViewHolder stored as
 * its tag, and a reused view takes the holder back from that tag. This avoids repeated
 * findViewById lookups.
 */
package com.cyvolio.cloud.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.cloud.XlShareApplication;
import com.cyvolio.cloud.manager.TitleCleaner;
import com.cyvolio.cloud.taskinfo.DownloadTaskInfo;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.bitmap.ImageLoader;
import com.cyvolio.tvcloud.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class VodBtAdapter extends BaseAdapter {
	public static int viewTypeItem = 0;
	public static int viewTypeOther = 1;
	private List<DownloadTaskInfo> items;
	private int selectedIndex = -1;
	private boolean selectionMode = false;
	private int layoutType = 0;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Context context;
	private ImageLoader imageLoader;
	private LayoutInflater inflater;

	@Override
	public Object getItem(int position) {
		return getVodItem(position);
	}

	/**
	 * Context, inflater and image loader come from the application instance, so this adapter does
	 * not depend on any activity. layoutType is stored but is not read by the code here.
	 */
	public VodBtAdapter(List<DownloadTaskInfo> mItems, int layoutType) {
		this.context = XlShareApplication.instance;
		this.imageLoader = new ImageLoader(context);
		this.inflater = LayoutInflater.from(this.context);
		items = mItems;
		this.layoutType = layoutType;
		imageLoader.setDefaultImage(R.drawable.btlist_default);
		imageLoader.setDisplayMode(ImageLoader.DisplayMode.SHOW_SCREENSHOT_IMG);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Delegates to List.get, so a position outside 0..size-1 throws IndexOutOfBoundsException
	 * instead of returning null.
	 */
	public DownloadTaskInfo getVodItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BtViewHolder holder;
		// Views are inflated without a parent, so the layout's root parameters are not applied by
		// the parent here.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_bt_item, null);
			holder = new BtViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.item_text);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.iv_app_icon);

			convertView.setTag(holder);
		} else {
			holder = (BtViewHolder) convertView.getTag();
		}
		DownloadTaskInfo task = getVodItem(position);
		holder.title.setText(TitleCleaner.cleanTitle(task.fileName));
		LogUtil.logDebug("VodBtAdapter", "vod.is_bt is:" + task.paused);

		// Called on every bind, including for recycled views, so the loader must swap whatever
		// image the reused ImageView last showed.
		this.imageLoader.loadImage(task, holder.icon);

		return convertView;
	}

	class BtViewHolder {
		public TextView title;
		public ImageView icon;
	}
}
