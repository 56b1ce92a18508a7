/*
 * Places item views in columns, adding and dropping children as the items move. A layout pass
 * (layoutChildren) rebuilds the children with fillDown from firstPosition, starting at the current
 * top. A scroll (trackMotionScroll) shifts every child, drops those past an edge, and calls
 * fillDown or fillUp for the side that opened. Both paths end in adjustChildViews, so no gap stays
 * at either end. The column hooks, one column here, decide each item's left and its top or bottom,
 * while fillDown appends and fillUp prepends so child i stays item firstPosition + i.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays the items out from firstPosition down, each under the column it goes to. This base has one
 * column; a subclass with several answers the column hooks (where an item goes, and the tops and
 * bottoms of its columns).
 */
public class PLA_ListView extends PLA_AbsListView {

	public PLA_ListView(Context context) {
		super(context);
	}

	public PLA_ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PLA_ListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** This list holds no header views. */
	public int getHeaderViewsCount() {
		return 0;
	}

	// ---- the column hooks; one column here ----

	/**
	 * Called before item index is laid out: flow is true when it goes below the others (the list
	 * flows down), false when it goes above them.
	 */
	protected void onItemAdded(int index, boolean flow) {
	}

	/** The row of item index. */
	protected int scaleByColumnCount(int index) {
		// With one column every item is its own row; onMeasure adds one to the last item's row to
		// get the row count.
		return index;
	}

	protected void onMeasureChild(View child, int index, int widthMeasureSpec, int heightMeasureSpec) {
		child.measure(widthMeasureSpec, heightMeasureSpec);
	}

	protected int getColumnLeftForItem(int position) {
		return listPadding.left;
	}

	/** Where the item goes when added below: the bottom of its column. */
	protected int getColumnBottomForItem(int position) {
		return getMaxColumnBottom();
	}

	/** Where the item goes when added above: the top of its column. */
	protected int getColumnTopForItem(int position) {
		return getMinColumnTop();
	}

	protected int getMinColumnBottom() {
		// In a single column the shortest and longest column are the same, so every min/max pair
		// collapses onto the first child's top or the last child's bottom.
		return getMaxColumnBottom();
	}

	protected int getMaxColumnBottom() {
		int n = getChildCount();
		// An empty list treats the top padding as the bottom, so the first item added goes right
		// under the padding.
		return n == 0 ? listPadding.top : getChildAt(n - 1).getBottom();
	}

	protected int getMinColumnTop() {
		return getChildCount() == 0 ? listPadding.top : getChildAt(0).getTop();
	}

	protected int getMaxColumnTop() {
		return getMinColumnTop();
	}

	/** Called when a layout pass lays the items in sight out again from first. */
	protected void onLayoutSync(int first) {
	}

	protected void onLayoutSyncFinished(int first) {
	}

	/**
	 * After a fill, closes a gap above the first item or below the last one. down tells that the
	 * items were moving up.
	 */
	protected void adjustChildViews(boolean down) {
		if (getChildCount() == 0) {
			return;
		}
		int offset = 0;
		// When item 0 has come down below the top padding, it is pulled back up. For example,
		// padding 10 and a first top of 30 give an offset of -20.
		if (firstPosition == 0 && getMinColumnTop() > listPadding.top) {
			offset = listPadding.top - getMinColumnTop();
		} else if (down && getLastVisiblePosition() == getCount() - 1) {
			int end = getHeight() - listPadding.bottom;
			int gap = end - getMaxColumnBottom();
			if (gap > 0) {
				// Moves down, but never the first item below the top.
				offset = firstPosition == 0 ? Math.min(gap, listPadding.top - getMinColumnTop()) : gap;
				offset = Math.max(offset, 0);
			}
		}
		// Any downward move with earlier items still off screen is replaced by a rebuild. Each
		// round steps firstPosition back by one and refills from the top padding, until the items
		// reach the bottom edge or item 0 is first.
		if (offset > 0 && firstPosition > 0) {
			// Moving the items down would leave the top, and a column without items, empty: lay
			// them out again from earlier items until they reach the bottom edge.
			int end = getHeight() - listPadding.bottom;
			do {
				removeAllViewsInLayout();
				fillDown(--firstPosition, listPadding.top);
			} while (firstPosition > 0 && getMaxColumnBottom() < end);
			offset = 0;
		}
		offsetChildren(offset);
	}

	/** Full-width items (view type ITEM_VIEW_TYPE_FULL_WIDTH) span every column. */
	protected boolean isFullWidthChild(View child) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		return lp instanceof LayoutParams && ((LayoutParams) lp).viewType == ITEM_VIEW_TYPE_FULL_WIDTH;
	}

	// ---- measuring and layout ----

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The padding is read on every measure, so later fills and scroll limits always use the
		// current values.
		listPadding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// Without a set height, the rows times the height of the first item in sight.
			int count = getCount();
			// For example, 10 items, a first child 50 high and padding 5 and 5 want 510; under
			// AT_MOST 400 the result is 400. With no children the rows count as zero height.
			int rowHeight = getChildCount() > 0 ? getChildAt(0).getMeasuredHeight() : 0;
			int wanted = listPadding.top + listPadding.bottom
					+ (count == 0 ? 0 : (scaleByColumnCount(count - 1) + 1) * rowHeight);
			height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(wanted, height) : wanted;
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// A change in size or position forces a full rebuild, so children are measured again at
		// the new width.
		if (changed) {
			dataChanged = true;
		}
		layoutChildren();
	}

	/**
	 * Lays the items in sight out again from firstPosition, keeping where they were. Unless the
	 * data or the size changed, the item views stay (with their state) and only those that asked
	 * for a layout are measured and laid out again in place.
	 */
	protected void layoutChildren() {
		int count = getCount();
		// An empty adapter clears everything and tells the scroll listener of the empty range.
		if (count == 0) {
			removeAllViewsInLayout();
			firstPosition = 0;
			invokeOnItemScrollListener();
			return;
		}
		// When the data shrank below the old first position, the last item becomes the first one
		// shown.
		if (firstPosition >= count) {
			firstPosition = count - 1;
		}
		// With the same data and size, the children keep their place and state. Only those that
		// asked for a layout are measured again, and their top-left corner stays put.
		if (!dataChanged && getChildCount() > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.isLayoutRequested()) {
					measureItem(child, firstPosition + i);
					child.layout(child.getLeft(), child.getTop(), child.getLeft() + child.getMeasuredWidth(),
							child.getTop() + child.getMeasuredHeight());
				}
			}
			return;
		}
		dataChanged = false;
		// Starting at the old first child's top keeps the scroll offset across a data change
		// rather than jumping back to the padding.
		int fillTop = getChildCount() > 0 ? getMinColumnTop() : listPadding.top;
		int first = firstPosition;
		// The sync hook runs while the old children are still attached, and the finished hook runs
		// after the new ones are placed.
		onLayoutSync(first);
		removeAllViewsInLayout();
		fillDown(first, fillTop);
		onLayoutSyncFinished(first);
		adjustChildViews(true);
		invokeOnItemScrollListener();
	}

	@Override
	public boolean trackMotionScroll(int deltaY) {
		int count = getCount();
		// With nothing to move, true is returned, the same answer as a move cut short by a limit.
		if (getChildCount() == 0 || deltaY == 0) {
			return true;
		}
		int delta = deltaY;
		int start = listPadding.top;
		int end = getHeight() - listPadding.bottom;
		if (delta > 0 && firstPosition == 0) {
			// For example, item 0 at top 0 with padding 10 and a delta of 30 moves only 10, and
			// the method returns true.
			delta = Math.min(delta, Math.max(0, start - getMinColumnTop()));
		} else if (delta < 0 && getLastVisiblePosition() == count - 1) {
			// This mirrors the top limit: the last item's bottom stops at the bottom edge, and a
			// delta of -30 with 12 pixels left moves -12.
			delta = Math.max(delta, Math.min(0, end - getMaxColumnBottom()));
		}
		offsetChildren(delta);
		if (delta < 0) {
			// Items move up: drop those gone above, add below.
			while (getChildCount() > 1 && getChildAt(0).getBottom() < start) {
				removeViewInLayout(getChildAt(0));
				firstPosition++;
			}
			// New items start at the next position, below the last child; fillTop only matters
			// when the column bottom lies above the top edge.
			fillDown(getLastVisiblePosition() + 1, start);
		} else if (delta > 0) {
			// Dropping children from the end leaves firstPosition unchanged.
			while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getTop() > end) {
				removeViewInLayout(getChildAt(getChildCount() - 1));
			}
			fillUp(firstPosition - 1);
		}
		// The adjustment is told that the items moved up only for a negative delta; a downward
		// move can still pull item 0 back up.
		adjustChildViews(delta < 0);
		invokeOnItemScrollListener();
		invalidate();
		// Any clamp makes delta differ from what was asked, so the caller learns the list hit an
		// end.
		return delta != deltaY;
	}

	private void offsetChildren(int offset) {
		if (offset == 0) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).offsetTopAndBottom(offset);
		}
	}

	/** Adds items from position down while a column ends above the bottom edge. */
	private void fillDown(int position, int fillTop) {
		int end = getHeight() - listPadding.bottom;
		// The loop also stops at the last item. Its first pass runs even on an empty list, because
		// a list without children has no column bottom to compare.
		while (position < getCount() && (getChildCount() == 0 || getMinColumnBottom() < end)) {
			onItemAdded(position, true);
			View child = makeChild(position);
			// On an empty list the column bottom is the top padding, so fillTop decides where the
			// first item goes.
			int top = Math.max(getColumnBottomForItem(position), fillTop);
			int left = getColumnLeftForItem(position);
			// Index -1 appends, keeping the children in position order.
			addViewInLayout(child, -1, child.getLayoutParams(), true);
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			position++;
		}
	}

	/** Adds items from position up while a column starts below the top edge. */
	private void fillUp(int position) {
		// Each item is placed above the column top, and firstPosition is moved back to it.
		// Inserting at index 0 keeps child i as item firstPosition + i.
		while (position >= 0 && getMaxColumnTop() > listPadding.top) {
			onItemAdded(position, false);
			View child = makeChild(position);
			int bottom = getColumnTopForItem(position);
			int left = getColumnLeftForItem(position);
			addViewInLayout(child, 0, child.getLayoutParams(), true);
			child.layout(left, bottom - child.getMeasuredHeight(), left + child.getMeasuredWidth(), bottom);
			firstPosition = position;
			position--;
		}
	}

	/** The item's view, measured: the list's width inside the padding, its own height. */
	private View makeChild(int position) {
		// No view is offered for reuse, so the adapter builds a fresh view for every item added.
		View child = adapter.getView(position, null, this);
		ViewGroup.LayoutParams given = child.getLayoutParams();
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				given == null ? ViewGroup.LayoutParams.WRAP_CONTENT : given.height);
		lp.position = position;
		lp.viewType = adapter.getItemViewType(position);
		child.setLayoutParams(lp);
		measureItem(child, position);
		return child;
	}

	private void measureItem(View child, int position) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - listPadding.left - listPadding.right,
				MeasureSpec.EXACTLY);
		// A fixed height is measured exactly. Match parent (-1) and wrap content (-2) both fall to
		// UNSPECIFIED, so for example a 200-wide list with padding 10 and 10 gives an item 180
		// wide at its content height.
		int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		onMeasureChild(child, position, widthSpec, heightSpec);
	}
}
