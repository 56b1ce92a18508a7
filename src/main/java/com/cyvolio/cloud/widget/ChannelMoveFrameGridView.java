/*
 * A MoveFrameGridView whose start and end focus rectangles are cut to the height of the item icon:
 * each of the three rectangle computations runs the parent version first, then offsetEndRect
 * adjusts the inherited startRect and endRect.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.cyvolio.tvcloud.R;

public class ChannelMoveFrameGridView extends MoveFrameGridView {

	/**
	 * Cached icon height in pixels; 0 means not yet measured.
	 */
	private int itemHeight = 0;
	
	public ChannelMoveFrameGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ChannelMoveFrameGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ChannelMoveFrameGridView(Context context) {
		super(context);
	}
	
	@Override
	protected void computeRectsFromSecond(View firstView, View focusedView,
			View unFocusedView) {
		super.computeRectsFromSecond(firstView, focusedView, unFocusedView);
		offsetEndRect(firstView);
	}
	
	@Override
	protected void computeFocusRects(View viewToFocus, View viewToUnFocus) {
		super.computeFocusRects(viewToFocus, viewToUnFocus);
		offsetEndRect(viewToFocus);
	}

	@Override
	protected void computeRectsWithBottom(View firstView, View focusedView,
			View unFocusedView) {
		super.computeRectsWithBottom(firstView, focusedView, unFocusedView);
		offsetEndRect(firstView);
	}
	
	/**
	 * 将起止框的高度固定为图标的高度
	 */
	private void offsetEndRect(View first)
	{
		// The height is taken once from the first view holding an iv_app_icon; if that view has
		// none the rectangles stay as computed, and an icon that reports height 0 is measured
		// again on the next call.
		if (itemHeight == 0)
		{
	        if (first.findViewById(R.id.iv_app_icon) != null)
	        {
	    	    int startBottom = first.findViewById(R.id.iv_app_icon).getHeight();
		    	itemHeight = startBottom;
	        }
	        else
	        {
	        	return;
	        }
		}
		
       	// For a rect top of 100 and an icon 80 high, both bottoms become 180.
       	startRect.bottom = startRect.top + itemHeight;
       	endRect.bottom  = endRect.top + itemHeight;
	}
	
}
