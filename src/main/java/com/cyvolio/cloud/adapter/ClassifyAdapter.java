/*
 * Lists classification names for a LiveListActivity and shows each name without its prefix up to
 * the first dash. The row at activity.page.classIndex is highlighted. The row's TextView itself
 * serves as the view tag, so no holder class is needed.
 */
package com.cyvolio.cloud.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvolio.cloud.LiveListActivity;
import com.cyvolio.tvcloud.R;

public class ClassifyAdapter extends BaseAdapter {

	private String[] names;

	private LiveListActivity activity;

	private LayoutInflater inflater;

	public ClassifyAdapter(LiveListActivity activity, String[] names) {
		this.names = names;
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	public String getName(int position) {
		return names[position];
	}

	@Override
	public Object getItem(int position) {
		return getName(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView classifyNameText;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_classify_item,
					null);
			classifyNameText = (TextView) convertView
					.findViewById(R.id.tv_channel);
			convertView.setTag(classifyNameText);
		} else {
			classifyNameText = (TextView) convertView.getTag();
		}
		if(activity.page.classIndex == position){
			classifyNameText.setTextColor(activity.getResources().getColor(R.color.channel_item_focus_color));
		}else{
			// The normal color is set explicitly so a recycled row does not keep the focus color.
			classifyNameText.setTextColor(activity.getResources().getColor(R.color.channel_item_normal_color));
		}
		// Shows the text after the first "-", so "2-News" becomes "News". With no dash, indexOf
		// returns -1, the start becomes 0 and the whole name is shown.
		classifyNameText.setText(names[position].substring(names[position].indexOf("-")+1, names[position].length()));
		return convertView;
	}

}
