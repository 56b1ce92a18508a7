/*
 * Poster tile for a channel category: setCategory shows the category name and its count in
 * parentheses, and loads its poster through the image loader set by setImageFetcher, which
 * therefore has to be called first. Focus changes switch the title between white and an unfocused
 * color, and clicks only log.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.cloud.model.ChannelCategoryNode;
import com.cyvolio.cloud.util.bitmap.BaseImageLoader;
import com.cyvolio.tvcloud.R;

public class ChannelRecomendView extends FrameLayout implements View.OnClickListener{

	private ImageView poster;
	private ImageView mask;
	private TextView titleText;
	private TextView numText;
	private ChannelCategoryNode category;
	private BaseImageLoader imageFetcher;
	
	
	public ChannelRecomendView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	public ChannelRecomendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public ChannelRecomendView(Context context) {
		super(context);
		initViews();
	}
	
	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.channel_recomend_item_view,this,true);
		poster = (ImageView)findViewById(R.id.iv_poster);
		mask = (ImageView)findViewById(R.id.iv_mask);
		titleText = (TextView)findViewById(R.id.tv_title);
		numText = (TextView)findViewById(R.id.tv_num);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		Log.d("ChannnelRecommedView","onFocusChanged mTvScore=" + gainFocus);
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Selecting the title lets a marquee-ellipsized TextView scroll while the tile is focused;
		// the early return skips the unfocused styling.
		if(gainFocus){
			 titleText.setSelected(true);
			 titleText.setTextColor(getResources().getColor(R.color.white));
			 return;
		}
		 titleText.setSelected(false);
		 titleText.setTextColor(getResources().getColor(R.color.hotplay_title_color_unfocused));
	}
	
	@Override
	public void onClick(View v) {
		// Logs the category name, or the view id when no category has been set yet.
		if (category != null)
		{
			logInfo("" + category.show_name);
		}
		else
		{
			logInfo("item on click:" + this.getId());
		}
	}
	
	public void setPosition(int position)
	{
		
	}
	
	public void setCategory(ChannelCategoryNode node)
	{
		// A null node is ignored and the previous category stays shown.
		if (node == null)
		{
			return;
		}
		category = node;
		titleText.setText(node.show_name);
		// A count of 12 is shown as "(12)".
		numText.setText("(" + node.count + ")");
		
		if (imageFetcher != null)
		{
			imageFetcher.loadImage(category.poster, poster);
		}
		else
		{
			logError("Set fetcher first!!!");
		}
	}
	
	public ChannelCategoryNode getCategory()
	{
		return category;
	}
	
	/**
	 * Sets a bundled drawable directly, without going through the image loader.
	 */
	public void setPosterResource(int resId)
	{
		poster.setImageResource(resId);
	}
	
	public void setImageFetcher(BaseImageLoader fetcher)
	{
		imageFetcher = fetcher;
	}
	
	private void logInfo(String info)
	{
		// Both log helpers write under the same tag.
		Log.i("klilog",info);
	}
	
	private void logError(String error)
	{
		Log.e("klilog",error);
	}
}
