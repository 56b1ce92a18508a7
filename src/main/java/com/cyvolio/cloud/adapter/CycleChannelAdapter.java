/*
 * Lists carousel channels with a number taken from the position, the name, the current program's
 * name plus subtitle, and a hot mark. The row whose id matches the HotplayCycleView's current
 * channel gets a highlighted background and fixed size. getItem and getItemId return placeholders,
 * so callers read channel data from their own list.
 */
package com.cyvolio.cloud.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.cloud.widget.HotplayCycleView;
import com.cyvolio.tvcloud.R;

import java.util.ArrayList;

public class CycleChannelAdapter extends BaseAdapter {
	private ArrayList<ChannelInfo> channels;// 频道列表
	private LayoutInflater inflater;
	private Activity activity;
	private HotplayCycleView cycleView;

	public CycleChannelAdapter(ArrayList<ChannelInfo> channels,
			Activity activity, HotplayCycleView cycleView) {
		this.channels = channels;
		this.cycleView = cycleView;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CycleChannelHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.cycle_play_channel_item,
					null);
			holder = new CycleChannelHolder();
			holder.idText = (TextView) convertView
					.findViewById(R.id.tv_channel_id);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.tv_channel_name);
			holder.programsText = (TextView) convertView
					.findViewById(R.id.tv_channel_programs);
			holder.hotMark = (ImageView) convertView.findViewById(R.id.hot_mark);
			convertView.setTag(holder);
		} else {
			holder = (CycleChannelHolder) convertView.getTag();
		}
		// The number comes from the list position, not the channel id: position 0 shows "01" and
		// position 9 shows "10".
		if (position <9) {
			holder.idText.setText("0"+((position+1)+""));
		} else {
			holder.idText.setText((position+1)+"");
		}
		holder.nameText.setText(channels.get(position).name);
		if(channels.get(position).mCycleProgram!=null){
			String programs = channels.get(position).mCycleProgram.name;
			if(channels.get(position).mCycleProgram.subtitle!=null){
				// The subtitle is appended directly after the name with no separator.
				programs += channels.get(position).mCycleProgram.subtitle;
			}
			holder.programsText.setText(programs);
		}
		// Only ismark 0 hides the hot mark; any other value shows it.
		if(channels.get(position).ismark==0){
			holder.hotMark.setVisibility(View.GONE);			
		}else{
			holder.hotMark.setVisibility(View.VISIBLE);
		}
		// cycleView.currentChannel must be non-null whenever rows are drawn, since its id is read
		// for every row.
		if(cycleView.currentChannel.id==channels.get(position).id){
			convertView.setBackgroundResource(R.drawable.cycle_watch_channel_bg);
			// The width and height come from dimension resources and are applied only to the
			// matching row.
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					(int) activity.getResources().getDimension(R.dimen.cycle_channel_list_width),
					(int) activity.getResources().getDimension(R.dimen.cycle_channel_item_height)));
		}else{
			// 0xffffff as an ARGB int has alpha 0, so the background is fully transparent.
			convertView.setBackgroundColor(0xffffff);
		}
		return convertView;
	}

	/*
	 * 频道列表条目容器
	 */
	class CycleChannelHolder {
		TextView idText;// 频道编号
		TextView nameText;// 频道名
		TextView programsText;// 节目名
		ImageView hotMark;// 热点标记
	}
}
