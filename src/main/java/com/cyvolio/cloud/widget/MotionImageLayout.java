/*
 * HorizontalScrollView driven by its own Scroller: animateScrollBy starts an 800 ms horizontal
 * scroll and computeScroll applies each step. The fourth constructor takes a Scroller from the
 * caller instead of creating one.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

public class MotionImageLayout extends HorizontalScrollView {

	private Scroller scroller;
	
	public MotionImageLayout(Context context){
		super(context);
		scroller = new Scroller(context);
	}
	
	public MotionImageLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
	}
	
	public MotionImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		scroller = new Scroller(context);
	}
	
	public MotionImageLayout(Context context, Scroller scroller){
		super(context);
		this.scroller = scroller;
	}
	
	@Override
	public void computeScroll() {
		// The vertical position is pinned to 0; invalidate makes the view draw again, so
		// computeScroll keeps running until the scroller finishes.
		if(scroller.computeScrollOffset()){
			this.scrollTo(scroller.getCurrX(), 0);
			invalidate();
		}
	}
	
	/**
	 * Starts from the scroller's final X, not the current scroll position, so calls made during an
	 * animation add up: two calls of +200 starting from 0 end at 400. dy is ignored.
	 */
	public void animateScrollBy(int dx, int dy){
		int startX = this.scroller.getFinalX();
		this.scroller.startScroll(startX, 0, dx, 0, 800);
		invalidate();
	}
}
