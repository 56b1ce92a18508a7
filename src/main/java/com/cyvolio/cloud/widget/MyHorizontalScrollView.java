/*
 * Horizontal scroll view that passes focus to a child when focus enters it, treating forward as
 * right and backward as left.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.cyvolio.cloud.util.ClassLogger;

public class MyHorizontalScrollView extends HorizontalScrollView{

	ClassLogger logger = new ClassLogger(MyHorizontalScrollView.class);
	public MyHorizontalScrollView(Context context) {
		super(context);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {  
		if (View.FOCUS_FORWARD == direction) {
			direction = View.FOCUS_RIGHT;
		} else if (View.FOCUS_BACKWARD == direction) {
			direction = View.FOCUS_LEFT;
		}
		View nextFocus = null;
		// With no previous rect the first child takes focus. Otherwise FocusFinder picks the view
		// nearest the old rect in the mapped direction. When nothing is found, false is returned
		// and focus is not taken.
		if (previouslyFocusedRect == null) {
			nextFocus = getChildAt(0);
		} else {
			nextFocus = FocusFinder.getInstance().findNextFocusFromRect(this,  
					previouslyFocusedRect, direction);
		}
		return nextFocus == null ? false : nextFocus.requestFocus(direction, previouslyFocusedRect);
	}

}
