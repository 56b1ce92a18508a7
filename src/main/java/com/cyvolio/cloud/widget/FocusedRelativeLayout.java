/*
 * Gives focus-aware layouts a RelativeLayout base that adds no behaviour of its own, only the
 * inflation constructor and the FocusRectProvider contract its children implement to report a
 * focus rect.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout whose focused child is framed; a child that draws more than its focus area (such as a
 * reflection) tells the frame's rect through FocusRectProvider.
 */
public class FocusedRelativeLayout extends RelativeLayout {

	public interface FocusRectProvider {
		/** The child's focus rect on screen, scaled about its centre when applyScale is set. */
		Rect getFocusRect(float scaleX, float scaleY, boolean applyScale);

		boolean hasCustomFocusRect();
	}

	/**
	 * This is the constructor layout inflation uses; it only passes the context and attributes on
	 * to RelativeLayout.
	 */
	public FocusedRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
