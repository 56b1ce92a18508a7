/*
 * Binds the nodes of a ChannelSortedResult to grid cells. Each cell shows a poster from
 * CacheBitmapFetcher, the title, optional update-status text and a corner tag chosen from is_new
 * or the hd value. Movie types also get a score with a mask. Views are reused through a
 * GridItemHolder stored as the cell's tag. Every visibility is set on both branches, so a recycled
 * cell carries nothing over from its previous row.
 */
package com.cyvolio.cloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bitmapfun.cache.CacheBitmapFetcher;
import com.android.bitmapfun.cache.UrlImageRequest;
import com.cyvolio.cloud.model.ChannelSortedResult;
import com.cyvolio.cloud.model.ChannelSortedResultNode;
import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class ChannelGridAdapter extends BaseAdapter {
	ChannelSortedResult result;

	int selectedIndex = 0;

	Context context;

	private LayoutInflater inflater;


	public ChannelGridAdapter(Context context, LayoutInflater inflater, ChannelSortedResult result, Bitmap[] networkFailImgs) {

		this.context = context;
		this.inflater = inflater;
		this.result = result;

		context.getResources();
	}

	@Override
	public int getCount() {
		// result and its nodes list must be non-null; the count comes directly from the list size.
		return result.nodes.size();
	}

	public ChannelSortedResultNode getNode(int position) {
		return result.nodes.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getNode(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		GridItemHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the grid lays out the cell using its own layout
			// parameters.
			convertView = inflater.inflate(R.layout.channel_gridview_item_image, null);
			holder = new GridItemHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_name);
			holder.updateStatus = (TextView) convertView.findViewById(R.id.update_status);
			holder.installIcon = (ImageView) convertView
					.findViewById(R.id.iv_install_icon);
			holder.scoreText = (TextView) convertView.findViewById(R.id.tv_score);
			holder.mask = (ImageView) convertView.findViewById(R.id.iv_app_mask);
			convertView.setTag(holder);
		} else {
			holder = (GridItemHolder) convertView.getTag();
		}

		ChannelSortedResultNode app = getNode(position);
		holder.nameText.setText(app.title);
		if (app.title != null && app.title.indexOf("北京") != -1) {
			LogUtil.logError("ff", "ff");
		}
		String imgUrl = app.poster;
		// Status text appears only when it is non-empty; null and "" both remove it from the
		// layout.
		if (app.update_status != null && app.update_status.length() > 0) {
			holder.updateStatus.setVisibility(View.VISIBLE);
			holder.updateStatus.setText(app.update_status);
		} else {
			holder.updateStatus.setVisibility(View.GONE);
		}
		// For new items the tag is made visible as well, since a recycled view may have been
		// hidden by an earlier row.
		if (app.is_new == 1) {
			holder.installIcon.setVisibility(View.VISIBLE);
			holder.installIcon.setImageResource(R.drawable.channel_tag_new);
		} else {
			// Any hd value other than blueray, super or high hides the tag but keeps its space
			// (INVISIBLE, not GONE).
			holder.installIcon.setVisibility(View.VISIBLE);
			if ("blueray".equals(app.hd)) {
				holder.installIcon.setImageResource(R.drawable.channel_tag_blue);
			} else if ("super".equals(app.hd)) {
				holder.installIcon.setImageResource(R.drawable.channel_tag_super_high);
			} else if ("high".equals(app.hd)) {
				holder.installIcon.setImageResource(R.drawable.channel_tag_high);
			} else {
				holder.installIcon.setVisibility(View.INVISIBLE);
			}
		}
		// Only movie and vmovie items show a score, and a score of 0.0 counts as having no score.
		if ("movie".equals(app.type) || "vmovie".equals(app.type)) {
			double score = app.douban_score;
			if (score == 0.0) {
				holder.scoreText.setVisibility(View.GONE);
				holder.mask.setVisibility(View.GONE);
			} else {
				holder.mask.setVisibility(View.VISIBLE);
				holder.scoreText.setVisibility(View.VISIBLE);
				// The score's text is the double's default string, and the span shrinks index 2 to
				// 70%. For 8.5 the string is "8.5", so the "5" is drawn smaller; for 10.0 the
				// string is "10.0", so index 2 is the point.
				SpannableString spanStr = new SpannableString("" + score);
				spanStr.setSpan(new RelativeSizeSpan(0.7f), 2, 3,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置指定位置文字的大小
				holder.scoreText.setText(spanStr);
			}

		} else {
			holder.scoreText.setVisibility(View.GONE);
			// For non-movie items the mask follows the update-status text, so the status label
			// keeps a darkened background.
			if (app.update_status != null && app.update_status.length() > 0) {
				holder.mask.setVisibility(View.VISIBLE);
			} else {
				holder.mask.setVisibility(View.GONE);
			}
		}
		try {
			// Shows default_list_item until the poster loads. Any exception from the loader is
			// swallowed, so the cell is still returned with its text bound.
			CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(imgUrl, null), holder.icon, R.drawable.default_list_item);
		} catch (Exception e) {

		}

		return convertView;
	}

}
