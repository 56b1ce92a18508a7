/*
 * Sort option row with a text label and a check tag image, inflated from channel_sort_type_view;
 * setChecked switches the label color and tag image to mark the chosen option.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvolio.tvcloud.R;

public class ChannelSortTypeView extends RelativeLayout{

	private TextView text;
	private ImageView tag;

	public ChannelSortTypeView(Context context) {
		super(context);
		initViews();
	}
	
	public ChannelSortTypeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	public ChannelSortTypeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	private void initViews() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.channel_sort_type_view,this,true);
		text = (TextView)findViewById(R.id.tv_text);
		tag = (ImageView)findViewById(R.id.iv_tag);
	}
	
	public void setChecked(boolean checked)
	{
		if (checked)
		{
			// Checking also takes focus, so the checked row becomes focused; unchecking changes
			// only the look and leaves focus where it is.
			requestFocus();
			text.setTextColor(getResources().getColor(R.color.channel_sorttype_text_color));
			tag.setImageResource(R.drawable.sort_type_checked);
		}
		else
		{
			text.setTextColor(getResources().getColor(R.color.white));
			tag.setImageResource(R.drawable.sort_type_unchecked);
		}
	}

	/**
	 * Only the label text changes; the checked styling stays as it was set.
	 */
	public void setText(String title) {
		text.setText(title);
	}

}
