/*
 * Channel banner for cycle playback: it inflates cycle_channel_setting_item, and setChannelInfo
 * writes a padded number taken from pos, the channel name, the current HH:mm time and the cycle
 * program line. The two tip views are looked up but not written here, so they keep the layout's
 * text.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cyvolio.cloud.model.ChannelInfo;
import com.cyvolio.cloud.util.TimeUtil;
import com.cyvolio.tvcloud.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CycleChannelInfoView extends FrameLayout{

	private TextView settingIdText;
	private TextView channelNameText;
	private TextView curTimeText;
	private TextView curProgramText;
	private TextView tip1Text;
	private TextView tip2Text;
	
	private Context context;
	public CycleChannelInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	public CycleChannelInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	public CycleChannelInfoView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.cycle_channel_setting_item,this,true);
		settingIdText = (TextView)findViewById(R.id.tv_setting_id);
		channelNameText = (TextView)findViewById(R.id.tv_channel_name);
		curTimeText = (TextView)findViewById(R.id.tv_cur_time);
		curProgramText = (TextView)findViewById(R.id.tv_cur_program);
		tip1Text = (TextView)findViewById(R.id.tv_tip1);
		tip2Text = (TextView)findViewById(R.id.tv_tip2);
	}
	
	public void setChannelInfo(ChannelInfo data,int pos)
	{
		String text;
		// pos is zero-based: pos 0 shows "01" and pos 9 shows "10", independent of the channel's
		// own id.
		if (pos >= 9)
		{
			text = "" + (pos + 1);
		}
		else 
		{
			text = "0" + (pos + 1);
		}
		settingIdText.setText(text);
		channelNameText.setText(data.name);
		curTimeText.setText(getCurrentTime());
		// The program line is the live label plus the name, with the subtitle appended directly
		// and no separator when present; a null cycle program or name gives the no-program text.
		if (data.mCycleProgram != null && data.mCycleProgram.name != null)
		{
			if (data.mCycleProgram.subtitle != null)
			{
				text = context.getResources().getString(R.string.live) + data.mCycleProgram.name + data.mCycleProgram.subtitle;
			}
			else
			{
				text = context.getResources().getString(R.string.live) + data.mCycleProgram.name;
			}
		}
		else
		{
			text = context.getResources().getString(R.string.live) + context.getResources().getString(R.string.no_program);
		}
		curProgramText.setText(text);
				
		invalidate();		
	}
	
	 /**
	  * Same HH:mm formatting of TimeUtil.getCorrectedTime() as the other channel banner, with one
	  * formatter per call.
	  */
	 public String getCurrentTime(){
		 Date today = new Date(TimeUtil.getCorrectedTime());
		 SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		 String timedate = formatter.format(today);
		 return timedate; 
	 }
}
