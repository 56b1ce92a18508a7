/*
 * Lists ChannelInfo entries for a LiveListActivity, showing a two-digit channel number and the
 * name. It highlights one row, chosen from the activity's mTempChannelIndex and page.channelIndex.
 * Each row's views are cached in a ChannelListHolder stored as the row's tag.
 */
package com.cyvolio.cloud.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolio.cloud.LiveListActivity;
import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter {

	public ArrayList<ChannelInfo> channels;// 频道列表

	private LiveListActivity activity;

	public LayoutInflater inflater;

	public ChannelListAdapter(LiveListActivity activity,
			ArrayList<ChannelInfo> channels) {
		this.channels = channels;
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	public String getName(int position) {
		return channels.get(position).name;
	}

	public ArrayList<String> getUrls(int position) {
		return channels.get(position).urls;
	}

	@Override
	public Object getItem(int position) {
		// Returns the channel's name string, not the ChannelInfo, so callers needing the URLs use
		// getUrls.
		return getName(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChannelListHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_channel_item, null);
			holder = new ChannelListHolder();
			holder.idText = (TextView) convertView.findViewById(R.id.tv_id);
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_channel_name);
			convertView.setTag(holder);
		} else {
			holder = (ChannelListHolder) convertView.getTag();
		}
		// A null entry keeps its slot in the list but draws an invisible row.
		if (channels.get(position) == null) {
			convertView.setVisibility(View.INVISIBLE);
		} else {
			convertView.setVisibility(View.VISIBLE);
			// The displayed number is id + 1, zero-padded below 10: id 4 shows "05", id 9 shows
			// "10".
			if (channels.get(position).id <9) {
				holder.idText.setText("0"+((channels.get(position).id+1)+""));
			} else {
				holder.idText.setText((channels.get(position).id+1)+"");
			}
			holder.nameText.setText(channels.get(position).name);
			// 选中的频道
			if (activity.mTempChannelIndex != -1 && position == activity.mTempChannelIndex
					|| activity.mTempChannelIndex == -1
					&& position == activity.page.channelIndex) {
				// && binds tighter than ||. A pending mTempChannelIndex (not -1) decides the
				// highlight; otherwise page.channelIndex does.
				holder.idText.setTextColor(activity.getResources().getColor(R.color.channel_item_focus_color));
				holder.nameText.setTextColor(activity.getResources().getColor(R.color.channel_item_focus_color));
			} else {
				// White is set explicitly so a recycled row loses an earlier highlight.
				holder.idText.setTextColor(activity.getResources().getColor(R.color.white));
				holder.nameText.setTextColor(activity.getResources().getColor(R.color.white));
			}
		}
		return convertView;
	}

}
