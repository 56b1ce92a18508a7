/*
 * Keeps its own focusedPosition alongside the grid's selection. setSelection moves it: the old
 * item is unscaled and, while the grid has focus, the new one is scaled, scrolled into sight and
 * reported to the effect listener. Focus changes mark or unmark the same position. dispatchDraw
 * paints a drawable around the item's focus view after the children, sized from that view's live
 * scale plus focusPadding. All of this works on the item views currently attached, so a position
 * that is not laid out is neither marked nor framed.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A FocusGridView that shows its focused item with a drawable frame and a scale of the item's
 * focus view (or the whole item), keeps it in sight, and tells a listener which item gains and
 * loses focus.
 */
public class FocusedGridView extends FocusGridView {

	public interface OnItemFocusListener {
		void onItemFocusChanged(View view, int position, boolean isSelected, AdapterView parent);
	}

	public interface OnEffectListener {
		/** Called once the focus effect has moved to an item at or past the visible count. */
		void onEffect();
	}

	/** Focus mode that keeps the selector frame on the selected item while the grid lacks focus. */
	public static final int FOCUS_MODE_KEEP_SELECTOR = 1;

	private Drawable focusDrawable;
	private Drawable selectorDrawable;
	private int focusPadding = 0;
	private float focusScaleX = 1f;
	private float focusScaleY = 1f;
	/**
	 * View.NO_ID scales and frames the whole item.
	 */
	private int scaleViewId = View.NO_ID;
	private boolean focusEffectEnabled = true;
	/**
	 * 0 means every selection made with focus fires the effect listener.
	 */
	private int visibleCount = 0;
	/**
	 * With 0 nothing is drawn while the grid lacks focus; FOCUS_MODE_KEEP_SELECTOR draws
	 * selectorDrawable instead.
	 */
	private int focusMode = 0;
	/**
	 * -1 until a position is selected; itemView treats any negative position as no item.
	 */
	private int focusedPosition = -1;
	/**
	 * 0 leaves the column count to setColumnCount.
	 */
	private int rowCount = 0;
	/** Whether the grid scrolls sideways by itself to keep the focused item in sight. */
	public boolean autoScroll = true;
	private OnEffectListener effectListener;
	private OnItemFocusListener itemFocusListener;
	private ListAdapter callerAdapter;

	public FocusedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFocusPadding(int padding) {
		focusPadding = padding;
	}

	public void setFocusScale(float scaleX, float scaleY) {
		focusScaleX = scaleX;
		focusScaleY = scaleY;
	}

	public void setFocusDrawable(int resId) {
		focusDrawable = getResources().getDrawable(resId);
	}

	public void setSelectedDrawable(int resId) {
		selectorDrawable = getResources().getDrawable(resId);
	}

	/** The id of the view inside each item that is scaled and framed. */
	public void setFocusViewId(int id) {
		scaleViewId = id;
	}

	public void setColumnCount(int count) {
		setNumColumns(count);
	}

	/** Lays the items out in this many rows: the columns follow from the adapter's count. */
	public void setRowCount(int rows) {
		// Takes effect only at the next setAdapter, which computes the columns; an adapter that is
		// already set keeps its layout.
		rowCount = rows;
	}

	public void setScrollOffset(int x, int y) {
		scrollTo(x, y);
	}

	/** Moves the focus to position. */
	public void selectPosition(int position) {
		setCurrentPosition(position);
		setSelection(position);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Stored before super.setAdapter wraps it, so the caller's adapter stays reachable.
		callerAdapter = adapter;
		super.setAdapter(adapter);
		if (rowCount > 0 && adapter != null) {
			// Columns are the count divided by rows, rounded up, and computed once from the count
			// at this moment: 10 items in 3 rows gives (10 + 2) / 3 = 4 columns, and an empty
			// adapter still gets 1.
			setNumColumns(Math.max(1, (adapter.getCount() + rowCount - 1) / rowCount));
		}
	}

	/** The adapter the caller set, not the wrapper FocusGridView puts around it. */
	@Override
	public ListAdapter getAdapter() {
		return callerAdapter;
	}

	public void setFocusEffectEnabled(boolean enabled) {
		focusEffectEnabled = enabled;
	}

	public void setOnEffectListener(OnEffectListener listener) {
		effectListener = listener;
	}

	/** How many items show at once. */
	public void setVisibleCount(int count) {
		visibleCount = count;
	}

	/** Room kept on the right of the items. */
	public void setRightOffset(int offset) {
		setPadding(getPaddingLeft(), getPaddingTop(), offset, getPaddingBottom());
	}

	public void setFocusMode(int mode) {
		focusMode = mode;
	}

	public void setOnItemFocusListener(OnItemFocusListener listener) {
		itemFocusListener = listener;
	}

	@Override
	public void setSelection(int position) {
		// The grid's own selection always moves; the marking below runs only when the position
		// changes, so selecting the same position again does nothing more.
		super.setSelection(position);
		if (position != focusedPosition) {
			// The old item is unscaled even while the grid lacks focus.
			markItem(focusedPosition, false);
			focusedPosition = position;
			if (hasFocus()) {
				markItem(position, true);
				if (autoScroll) {
					scrollIntoSight(position);
				}
				// With visibleCount 6, positions 0–5 stay quiet, and every selection of 6 or later
				// fires onEffect again.
				if (effectListener != null && position >= visibleCount) {
					effectListener.onEffect();
				}
			}
			invalidate();
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// A gain rescales the remembered item and a loss restores it; the listener hears both.
		markItem(focusedPosition, gainFocus);
		invalidate();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// With focus the focus drawable frames the item; without focus only
		// FOCUS_MODE_KEEP_SELECTOR draws, using the selector drawable.
		Drawable frame = hasFocus() ? focusDrawable : (focusMode == FOCUS_MODE_KEEP_SELECTOR ? selectorDrawable : null);
		View target = focusView(focusedPosition);
		if (!focusEffectEnabled || frame == null || target == null) {
			return;
		}
		Rect r = new Rect();
		target.getDrawingRect(r);
		offsetDescendantRectToMyCoords(target, r);
		// The frame grows as the scaled view does, plus focusPadding on each side: a 200×100 view
		// at scale 1.1 with padding 8 is outset by 18 px at each side and by 13 px at top and
		// bottom.
		int dx = (int) (r.width() * (target.getScaleX() - 1) / 2) + focusPadding;
		int dy = (int) (r.height() * (target.getScaleY() - 1) / 2) + focusPadding;
		r.inset(-dx, -dy);
		frame.setBounds(r);
		frame.draw(canvas);
	}

	private void scrollIntoSight(int position) {
		View item = itemView(position);
		if (item == null) {
			return;
		}
		int left = getScrollX();
		// The visible band runs from the left padding to the width minus the right padding that
		// setRightOffset sets.
		int right = left + getWidth() - getPaddingRight();
		// Scrolls just far enough to bring the item's edge to that band.
		if (item.getRight() > right) {
			scrollBy(item.getRight() - right, 0);
		} else if (item.getLeft() < left + getPaddingLeft()) {
			scrollBy(item.getLeft() - left - getPaddingLeft(), 0);
		}
	}

	private View itemView(int position) {
		// The child index is the position minus the first visible position; getChildAt gives null
		// for a position that is not laid out.
		return position < 0 ? null : getChildAt(position - getFirstVisiblePosition());
	}

	private View focusView(int position) {
		View item = itemView(position);
		if (item == null || scaleViewId == View.NO_ID) {
			return item;
		}
		View inner = item.findViewById(scaleViewId);
		// Falls back to the whole item when it holds no view with that id.
		return inner != null ? inner : item;
	}

	/** Scales the item's focus view and tells the listener. */
	private void markItem(int position, boolean focused) {
		View item = itemView(position);
		if (item == null) {
			return;
		}
		if (focusEffectEnabled) {
			View target = focusView(position);
			// Set directly, without animation; a scale of 1 restores the item.
			target.setScaleX(focused ? focusScaleX : 1f);
			target.setScaleY(focused ? focusScaleY : 1f);
		}
		// The listener is told even when the focus effect is disabled.
		if (itemFocusListener != null) {
			itemFocusListener.onItemFocusChanged(item, position, focused, this);
		}
	}
}
