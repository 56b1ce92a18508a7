/*
 * Lays out list items in equal-width columns, while items of view type -2 span the full width. The
 * column count and extra side padding come from the constructor's attributes. onMeasure turns them
 * into each column's left edge and width, and onItemAdded records which column each adapter
 * position went to. The base list then asks for per-item left, top and bottom, and these are
 * answered from that record. A column's top and bottom are found on each call by scanning the
 * current children whose left edge matches the column's left, or that are full-width.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;

import com.cyvolio.tvcloud.R;

public class MultiColumnListView extends PLA_ListView {
	// Stores the column representing the full view width
	private FullColumn fullColumn = null;
	/**
	 * readAttributes, which every constructor calls, always replaces this value.
	 */
	private int columnCount = 6;
	private Column[] columns = null;
	
	private int startPadding = 0;
	private int endPadding = 0;
	/**
	 * Maps adapter position to column index, so an item that is added again goes back to the
	 * column it used before.
	 */
	private SparseIntArray positionToColumn = new SparseIntArray();
	/**
	 * Reused as the output of getWindowVisibleDisplayFrame, whose width and height are compared to
	 * pick the orientation.
	 */
	private Rect displayFrame = new Rect();

	public MultiColumnListView(Context context) {
		super(context);
		readAttributes(null);
	}

	public MultiColumnListView(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public MultiColumnListView(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	public int getColumnCount() {
		return columnCount;
	}

	/**
	 * Styleable index 1 holds the landscape column count and index 0 the portrait one, with -1
	 * meaning unset. A frame wider than tall picks landscape; any unset choice falls back to
	 * portrait, then to 2. For example, a 1920 by 1080 frame with landscape set to 6 gives 6
	 * columns, and a taller-than-wide frame with portrait unset gives 2.
	 */
	private void readAttributes(AttributeSet attrs) {

		getWindowVisibleDisplayFrame(displayFrame);
		if (attrs == null) {
			columnCount = 2;
		} else {
			TypedArray a = getContext().obtainStyledAttributes(attrs,
					R.styleable.multiColumnListView);
			int landscape = a.getInteger(1, -1);
			int portrait = a.getInteger(0, -1);

			if ((displayFrame.width() > displayFrame.height())
					&& landscape != -1) {
				columnCount = landscape;
			} else {
				if (portrait != -1) {
					columnCount = portrait;
				} else {
					columnCount = 2;
				}
			}

			// Indices 2 and 3 give extra pixel padding before the first column and after the last
			// one, defaulting to 0; without attributes both stay 0.
			startPadding = a.getDimensionPixelSize(2, 0);
			endPadding = a.getDimensionPixelSize(3, 0);
			
			a.recycle();
		}
		
		// Columns are built only once columnCount is final, because the array length and each
		// Column's index depend on it.
		columns = new Column[columnCount];
		for (int i = 0; i < columnCount; i++) {
			columns[i] = new Column(i);
		}
		
		fullColumn = new FullColumn();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Integer division shares out the width left after list and extra padding. A measured
		// width of 1920 with no list padding, 60 start and 60 end over 6 columns gives 300, so
		// column 2 starts at 660. Any remainder pixels stay unused at the right.
		int width = (getMeasuredWidth() - listPadding.left - listPadding.right - startPadding - endPadding)
				/ columnCount;
		for (int i = 0; i < columnCount; i++) {
			columns[i].width = width;
			columns[i].left = listPadding.left + startPadding + width * i;
		}
		
		// The full-width column starts at the left list padding and takes the whole measured
		// width, ignoring the extra column padding.
		fullColumn.left = listPadding.left;
		fullColumn.width = getMeasuredWidth();
	}
	
	@Override
	protected void onMeasureChild(View child, int index, int widthSize, int heightSize) {
		// Full-width children get the list's own specs. Others get an exact width equal to their
		// recorded column's width, or 0 when the position has no column yet.
		if (isFullWidthChild(child)) {
			child.measure(widthSize, heightSize);
		} else {
			int columnWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
					getItemWidth(index), MeasureSpec.EXACTLY);
			child.measure(columnWidthMeasureSpec, heightSize);
		}
	}
	
	@Override
	protected int scaleByColumnCount(int intoIndex) {
		// Gives the row an index falls in; with 6 columns, 13 yields row 2.
		return intoIndex / columnCount;
	}
	
	/**
	 * Remember which column added new views. This allows us to know which
	 * column has the minimum and maximum layout position.
	 */
	@Override
	protected void onItemAdded(int index, boolean above) {
		super.onItemAdded(index, above);

		// Ignore header/footer items
		if (isHeaderItem(index)) {
			return;
		}
		
		// Headers return above and never enter positionToColumn, so their geometry always comes
		// from fullColumn.
		Column column = findColumnForItem(above, index);
		positionToColumn.append(index, column.getIndex());
	}
	
	@Override
	protected void onLayoutSync(int first) {
		// While a layout sync runs, a column with no matching children reports the top it had when
		// the sync began as its bottom, instead of 0; onLayoutSyncFinished resets this.
		for (Column c : columns) {
			c.captureTopAsFallback();
		}
	}
	
	@Override
	protected void onLayoutSyncFinished(int first) {
		for (Column c : columns) {
			c.clearFallback();
		}
	}	
	
	@Override
	protected void adjustChildViews(boolean down) {
		int firstVisiblePosition = getFirstVisiblePosition();

		// At the very top, align every column to the first column's top
		if (!down && firstVisiblePosition == 0) {
			// Each column is shifted by its difference to column 0's top, so column tops of 10 and
			// 25 give column 1 an offset of -15. This runs before the base adjustment, so the base
			// sees levelled columns.
			int top = columns[0].getTop();
			for (Column c : columns) {
				c.offsetTop(top - c.getTop());
			}
		}
		
		super.adjustChildViews(down);
	}

	@Override
	protected int getMinColumnBottom() {
		// Smallest bottom over all columns; it is the bottom for non-header positions without a
		// recorded column.
		int bottom = Integer.MAX_VALUE;
		for (Column c : columns) {
			bottom = Math.min(bottom, c.getBottom());
		}
		
		return bottom;
	}
	
	@Override
	protected int getMaxColumnTop() {
		// Largest top over all columns; it is the top for non-header positions without a recorded
		// column.
		int top = Integer.MIN_VALUE;
		for (Column c : columns) {
			top = Math.max(top, c.getTop());
		}
		
		return top;
	}
	
	@Override
	protected int getMaxColumnBottom() {
		// Largest bottom over all columns, which fullColumn reports as its own bottom.
		int bottom = Integer.MIN_VALUE;
		for (Column c : columns) {
			bottom =  Math.max(bottom, c.getBottom());
		}
		
		return bottom;
	}
	
	@Override
	protected int getMinColumnTop() {
		// Smallest top over all columns, which fullColumn reports as its own top.
		int top = Integer.MAX_VALUE;
		for (Column c : columns) {
			top = Math.min(top, c.getTop());
		}
		
		return top;
	}
		
	@Override
	protected int getColumnLeftForItem(int position) {
	    // Non-header positions without a recorded column get a left of 0 from getItemLeft.
	    return isHeaderItem(position) ? fullColumn.getLeft() : getItemLeft(position);
	}
	
	@Override
	protected int getColumnBottomForItem(int position) {
		int bottom;
	    if (isHeaderItem(position)) {
	    	bottom =  fullColumn.getBottom();
	    } else {
	        int column = positionToColumn.get(position, -1);
	        bottom =  column == -1 ? getMinColumnBottom() : columns[column].getBottom();
	    }
	    
	    return bottom;
	}
	
	@Override
	protected int getColumnTopForItem(int position) {
		int top;
	    if (isHeaderItem(position)) {
	    	top = fullColumn.getTop();
	    } else {
	        int column = positionToColumn.get(position, -1);
	        top = column == -1 ? getMaxColumnTop() : columns[column].getTop();
	    }
	    
	    return top;
	}

	/**
	 * A recorded column always wins. Otherwise the position minus the header count, clamped at 0,
	 * fills the first row from left to right. Later positions go to the column with the smallest
	 * bottom when added above, or else to the column with the smallest top. With one header and 6
	 * columns, position 3 lands in column 2, and position 7 is placed by column height.
	 */
	private Column findColumnForItem(boolean above, int position) {
		Column column = null;
		int childColumn = positionToColumn.get(position, -1);
		if (childColumn == -1) {
			// No column provided, put in the shortest column

			// No height information so put in the top row
			int offsetIndex = Math.max(getHeaderViewsCount(), position);
			int baseIndex = Math.max(0, offsetIndex - getHeaderViewsCount());
			childColumn = Math.max(0, baseIndex);

			if (childColumn < columnCount) {
				// Within the first row, put on the line
				column = columns[baseIndex];
			} else {
				if (above) {
					column = findBottommostColumn();
				} else {
					column = findTopmostColumn();
				}
			}
		} else {
			// Column info present, use that column
			column = columns[childColumn];
		}
		
		return column;
	}
	
	// Header items span the full width
	private boolean isHeaderItem(int index) {
		// Only view type -2 counts as full-width here.
		return adapter.getItemViewType(index) == -2;
	}
	
	/**
	 * Returns the column with the smallest top; on a tie the earlier column is kept.
	 */
	private Column findTopmostColumn() {
		Column max = columns[0];
		
		for (Column col : columns) {
			max = max.getTop() <= col.getTop() ? max : col;
		}
		
		return max;
	}
	
	/**
	 * Returns the column with the smallest bottom; on a tie the earlier column is kept.
	 */
	private Column findBottommostColumn() {
		Column min = columns[0];
		
		for (Column col : columns) {
			min = min.getBottom() <= col.getBottom() ? min : col;
		}
		
		return min;
	}
	
	/**
	 * Positions with no recorded column yield 0.
	 */
	private int getItemLeft(int position) {
		int childColumn = positionToColumn.get(position, -1);
		int left = childColumn == -1 ? 0 : columns[childColumn].getLeft();
		return left;
	}
	
	/**
	 * Same lookup as getItemLeft, but returns the column width, or 0 when the position is
	 * unrecorded.
	 */
	private int getItemWidth(int position) {
		int childColumn = positionToColumn.get(position, -1);
		int width = childColumn == -1 ? 0 : columns[childColumn].getWidth();
		return width;
	}
	
	/**
	 * onMeasure sets left and width, while top and bottom are computed from live children on each
	 * call.
	 */
	private class Column {
		int left;

		int width;

		private int index;
		
		/**
		 * Values reported when no child matches the column; only the layout-sync hooks change
		 * them.
		 */
		private int emptyTop = 0;
		
		private int emptyBottom = 0;

		public Column(int index) {
			this.index = index;
		}

		public int getLeft() {
			return left;
		}

		public int getWidth() {
			return width;
		}

		public int getIndex() {
			return index;
		}

		public int getBottom() {
			int bottom = Integer.MIN_VALUE;
			int childCount = getChildCount();
			
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				// A child belongs to this column only when its left edge equals the column's left
				// exactly. Full-width children count for every column.
				if (child.getLeft() == left || isFullWidthChild(child)) {
					if (bottom < child.getBottom()) {
						bottom = child.getBottom();
					}
				}
			}

			return bottom == Integer.MIN_VALUE ? emptyBottom : bottom;
		}
		
		public void offsetTop(int dTop) {
			if (dTop != 0) {
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					View child = getChildAt(i);
					if (child.getLeft() == left || isFullWidthChild(child)) {
						child.offsetTopAndBottom(dTop);
					}
				}
			}
		}

		public int getTop() {
			int top = Integer.MAX_VALUE;
			int childCount = getChildCount();

			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (child.getLeft() == left || isFullWidthChild(child)) {
					if (top > child.getTop()) {
						top = child.getTop();
					}
				}
			}

			return top == Integer.MAX_VALUE ? emptyTop : top;
		}

		/**
		 * emptyBottom takes the current top, which may itself be the old emptyTop of 0 when the
		 * column is empty.
		 */
		public void captureTopAsFallback() {
			emptyTop = 0;
			emptyBottom = getTop();
		}

		public void clearFallback() {
			emptyTop = 0;
			emptyBottom = 0;
		}
	}
	
	/**
	 * Its index MAX_VALUE lies outside the column range, and its top and bottom span all columns
	 * instead of scanning children.
	 */
	private class FullColumn extends Column {

		public FullColumn() {
			super(Integer.MAX_VALUE);
		}

		@Override
		public int getBottom() {
			return getMaxColumnBottom();
		}

		@Override
		public int getTop() {
			return getMinColumnTop();
		}
	}

}
