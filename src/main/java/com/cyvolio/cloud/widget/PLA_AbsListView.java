/*
 * Turns touch into vertical scrolling for an adapter-backed list, and tells a listener the scroll
 * state and the visible range. A press records downY. Once the finger moves more than the touch
 * slop, either onInterceptTouchEvent takes the gesture from a child or onTouchEvent starts
 * dragging. From then on, each move passes the distance from lastMotionY to trackMotionScroll,
 * which the subclass implements. A release without dragging becomes a click on the child under the
 * finger. Adapter data changes set dataChanged and request a layout, which the subclass's layout
 * pass acts on.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A vertically scrolling list of an adapter's items. Only the items in sight are children: child i
 * is item firstPosition + i. Scrolling moves the children, drops those that leave and adds those
 * that come in (PLA_ListView says where).
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

	public interface OnScrollListener {
		int SCROLL_STATE_IDLE = 0;
		int SCROLL_STATE_TOUCH_SCROLL = 1;
		int SCROLL_STATE_FLING = 2;

		void onScrollStateChanged(PLA_AbsListView view, int scrollState);

		void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** The view type of items that span the full width. */
	public static final int ITEM_VIEW_TYPE_FULL_WIDTH = -2;

	/** Item children's layout params: which item they show and its view type. */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		int position;
		int viewType;

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}

	protected ListAdapter adapter;
	/** The padding, as the list lays out. */
	protected Rect listPadding = new Rect();
	/** Set when the adapter or its data changed: the next layout makes the item views anew. */
	protected boolean dataChanged;

	/**
	 * Gesture state shared by both touch handlers: downY is where the press began, lastMotionY is
	 * where the last scroll step ended, and dragging marks that the slop was passed.
	 */
	private OnScrollListener onScrollListener;
	protected int scrollState = OnScrollListener.SCROLL_STATE_IDLE;
	private final int touchSlop;
	private float lastMotionY;
	private float downY;
	private boolean dragging;

	/**
	 * Both callbacks only flag the data as changed and ask for a layout, so any number of changes
	 * between frames costs one rebuild.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			dataChanged = true;
			requestLayout();
		}
	};

	public PLA_AbsListView(Context context) {
		this(context, null);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PLA_AbsListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// This is the distance in pixels, scaled for the display density, that a finger must
		// travel before a press counts as a drag rather than a tap.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		// The observer moves to the new adapter, so the old adapter's changes no longer trigger
		// layouts here.
		if (adapter != null) {
			adapter.unregisterDataSetObserver(dataObserver);
		}
		adapter = newAdapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		// Positions of the old adapter mean nothing in the new one, so the list restarts at item 0
		// and drops every child before the next layout rebuilds them.
		firstPosition = 0;
		dataChanged = true;
		removeAllViewsInLayout();
		requestLayout();
	}

	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
		// A new listener gets the current range at once, without waiting for the next scroll.
		invokeOnItemScrollListener();
	}

	protected void reportScrollStateChange(int newState) {
		// Repeated reports of the same state are dropped, so the listener only hears real
		// transitions, for example IDLE to TOUCH_SCROLL once per drag.
		if (newState != scrollState) {
			scrollState = newState;
			if (onScrollListener != null) {
				onScrollListener.onScrollStateChanged(this, newState);
			}
		}
	}

	protected void invokeOnItemScrollListener() {
		if (onScrollListener != null) {
			// The visible count is the child count, because child i is item firstPosition + i.
			onScrollListener.onScroll(this, firstPosition, getChildCount(), getCount());
		}
	}

	/**
	 * Moves the items by deltaY (down when positive), no further than the first item's top and
	 * the last item's bottom allow. Returns true when that limit cut the move short.
	 */
	public abstract boolean trackMotionScroll(int deltaY);

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastMotionY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true here makes the framework send the child a cancel and route the rest
			// of the gesture to onTouchEvent. lastMotionY moves to this point, so the slop
			// distance itself is not scrolled.
			if (Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				lastMotionY = ev.getY();
				reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastMotionY = ev.getY();
			dragging = false;
			// Claiming the press is what lets this view receive the later move and up events.
			return true;
		case MotionEvent.ACTION_MOVE:
			// When the drag starts here rather than in the intercept, lastMotionY is still the
			// press point. For example, a press at 100 and a first move at 120 with a slop of 8
			// scroll by 20, the slop included.
			if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) {
				dragging = true;
				reportScrollStateChange(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}
			if (dragging) {
				// The step is the distance since the previous move, truncated to whole pixels;
				// positive moves the items down.
				trackMotionScroll((int) (ev.getY() - lastMotionY));
				lastMotionY = ev.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			// Only a gesture that never passed the slop counts as a tap; any drag suppresses the
			// click.
			if (!dragging) {
				clickItemAt((int) ev.getX(), (int) ev.getY());
			}
			dragging = false;
			reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			reportScrollStateChange(OnScrollListener.SCROLL_STATE_IDLE);
			return true;
		default:
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * The first child whose bounds contain the point gets the click, with position firstPosition +
	 * i. A point between children clicks nothing.
	 */
	private void clickItemAt(int x, int y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				int position = firstPosition + i;
				performItemClick(child, position, adapter.getItemId(position));
				return;
			}
		}
	}
}
