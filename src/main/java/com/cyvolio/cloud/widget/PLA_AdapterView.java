/*
 * Holds the state shared by the list classes: the adapter position of the first child and the item
 * click listener, plus the counts and visible range derived from them. Subclasses supply the
 * adapter. getCount and the visible positions read through getAdapter and the child count, so they
 * stay correct only while children map one-to-one onto consecutive positions from firstPosition.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Base of the multi-column lists: a view group that shows the items of an adapter from
 * firstPosition on, and tells a listener which item is clicked.
 */
public abstract class PLA_AdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id);
	}

	/** The adapter position of the first child. */
	protected int firstPosition = 0;

	private OnItemClickListener onItemClickListener;

	public PLA_AdapterView(Context context) {
		super(context);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PLA_AdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public abstract T getAdapter();

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/** Tells the click listener, with the click sound. Returns whether there was a listener. */
	public boolean performItemClick(View view, int position, long id) {
		// Without a listener no sound plays, and the click is reported as not handled.
		if (onItemClickListener == null) {
			return false;
		}
		playSoundEffect(SoundEffectConstants.CLICK);
		onItemClickListener.onItemClick(this, view, position, id);
		return true;
	}

	public int getCount() {
		T adapter = getAdapter();
		// With no adapter the list counts as empty, which the layout and scroll code treat as
		// nothing to show.
		return adapter == null ? 0 : adapter.getCount();
	}

	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	public int getLastVisiblePosition() {
		// With first 4 and three children this gives 6; with no children it gives firstPosition -
		// 1, for example -1 on an empty list.
		return firstPosition + getChildCount() - 1;
	}
}
