/*
 * Seek bar that keeps its own reference to the thumb drawable, so getThumb returns whatever
 * setThumb last received.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class MySeekBar extends SeekBar {
	
	public MySeekBar(Context context) {
		super(context);
	}

	public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		Drawable thumb2 = thumb;
		this.thumb = thumb2;
	}
	
	public Drawable getThumb() {
		return thumb;
	}
	
	/**
	 * The field has no initializer, so a thumb stored by setThumb during the SeekBar constructor
	 * is not reset afterwards.
	 */
	Drawable thumb;
}
