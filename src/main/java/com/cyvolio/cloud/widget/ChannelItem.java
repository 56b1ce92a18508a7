/*
 * Channel recommendation tile that inflates channel_recommend_item into itself and keeps its logo
 * image, current-program text and current-program icon for later binding.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.tvcloud.R;

public class ChannelItem extends FrameLayout{
	private ImageView logoImage;
	private TextView curProgramText;
	private ImageView curProgramIcon;
	private Context context;
	public ChannelItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
	}
	
	public ChannelItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	/**
	 * The layout is attached to this view, so the id lookups below search the freshly inflated
	 * children; both constructors call this.
	 */
	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.channel_recommend_item,this,true);
		logoImage = (ImageView)findViewById(R.id.iv_channel_logo);
		curProgramText = (TextView)findViewById(R.id.tv_cur_program);
		curProgramIcon = (ImageView)findViewById(R.id.tv_cur_pgm_icon);
	}
}
