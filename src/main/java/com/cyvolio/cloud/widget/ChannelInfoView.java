/*
 * Shows a channel banner: the constructors inflate the channel_setting_item layout into this
 * FrameLayout and look up seven text views. setChannelInfo then fills them from a ChannelInfo with
 * a padded channel number, the name, the current clock time, the current and next program, and two
 * fixed tip strings. Every constructor runs initViews, so the fields are set before setChannelInfo
 * can be called, and data must not be null.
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

public class ChannelInfoView extends FrameLayout{

	private TextView settingIdText;
	private TextView channelNameText;
	private TextView curTimeText;
	private TextView curProgramText;
	private TextView nextProgramText;
	private TextView tip1Text;
	private TextView tip2Text;
	
	private Context context;
	public ChannelInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	public ChannelInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	public ChannelInfoView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.channel_setting_item,this,true);
		settingIdText = (TextView)findViewById(R.id.tv_setting_id);
		channelNameText = (TextView)findViewById(R.id.tv_channel_name);
		curTimeText = (TextView)findViewById(R.id.tv_cur_time);
		curProgramText = (TextView)findViewById(R.id.tv_cur_program);
		nextProgramText = (TextView)findViewById(R.id.tv_next_program);
		tip1Text = (TextView)findViewById(R.id.tv_tip1);
		tip2Text = (TextView)findViewById(R.id.tv_tip2);
	}
	
	public void setChannelInfo(ChannelInfo data)
	{
		String text;
		// The stored id is zero-based and is shown plus one, zero-padded below 10: id 4 gives
		// "05", id 9 gives "10", id 120 gives "121".
		if (data.id >= 9)
		{
			text = "" + (data.id + 1);
		}
		else 
		{
			text = "0" + (data.id + 1);
		}
		settingIdText.setText(text);
		channelNameText.setText(data.name);
		curTimeText.setText(getCurrentTime());
		
		// The current program is shown when at least one entry exists, so only an empty or missing
		// list shows the no-program text.
		if (data.programs != null && data.programs.size() > 0 && data.programs.get(0) != null)
		{
			text = context.getResources().getString(R.string.live) + data.programs.get(0).name;
		}
		else
		{
			text = context.getResources().getString(R.string.live) + context.getResources().getString(R.string.no_program);
		}
		
		curProgramText.setText(text);
		
		// The next program comes from index 1 as its start time, four spaces, then its name; with
		// fewer than two entries or a null second entry the line is blanked.
		if (data.programs != null && data.programs.size() > 1 && data.programs.get(1) != null)
		{
			text = data.programs.get(1).startTime + "    " + data.programs.get(1).name;
		}
		else
		{
			text = "";
		}
		nextProgramText.setText(text);
		
		tip1Text.setText(getResources().getString(R.string.tip_ok));
		tip2Text.setText(getResources().getString(R.string.tip_live_menu));		
		invalidate();		
	}
	
	 /**
	  * Formats TimeUtil.getCorrectedTime() milliseconds as 24-hour HH:mm in the default time zone,
	  * for example 14:05; a new formatter is built on each call.
	  */
	 public String getCurrentTime(){
		 Date today = new Date(TimeUtil.getCorrectedTime());
		 SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		 String timedate = formatter.format(today);
		 return timedate; 
	 }
}
