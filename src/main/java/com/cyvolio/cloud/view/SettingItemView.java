/*
 * A TextView built from XML, since only the attribute constructor exists, that sets its own
 * centred gravity, single line and marquee ellipsizing.
 */
package com.cyvolio.cloud.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * An option of the live player's menu (a source or a screen size): centred text that is selected
 * while it has focus, so its background selector lights up and a long name scrolls.
 */
public class SettingItemView extends TextView {

	public SettingItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Marquee text scrolls only while the view is selected, so tying selection to focus starts
		// and stops the scrolling as the remote moves.
		setSelected(focused);
	}
}
