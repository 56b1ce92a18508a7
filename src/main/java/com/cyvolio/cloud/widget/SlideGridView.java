/*
 * Grid view for a d-pad UI that paints a focus frame behind the selected item and turns presses at
 * the grid's edges into callbacks. drawChild sizes the frame from the item's icon bounds, the
 * frame drawable's own padding and the icon and item padding, then lets the grid draw the child on
 * top. onKeyDown tests edge cases in a fixed order: fully loaded end, left or right end, last row
 * or last item, and otherwise normal grid navigation. Edge callbacks go to the FocusEvents and
 * OnRefreshListener fields when they are non-null.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.focus.FocusEvents;
import com.cyvolio.tvcloud.R;

public class SlideGridView extends GridView {

	private Rect paddingRect = new Rect();
	private int mTotalCount = 0;
	private FocusEvents keyend_listener = null;
	private OnRefreshListener refresh_listener = null;
	private int mCurrentPosition = 0;
	private Drawable mFocusDrawable;
	private boolean defaultDraw = false;

	public SlideGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Clipping to padding is off so the frame, which reaches past the icon, can draw into the
		// grid's padding.
		this.setClipToPadding(false);
		this.setWillNotDraw(true);
		mFocusDrawable = context.getResources().getDrawable(
				R.drawable.tui_bg_focus);
		LogUtil.logError("drawChild", "rectValuex1x = " + paddingRect.top
				+ " , " + paddingRect.bottom + " , " + paddingRect.left + " , "
				+ paddingRect.right);
		// Fills paddingRect with the focus drawable's padding, which drawChild uses to grow the
		// frame around the icon.
		mFocusDrawable.getPadding(paddingRect);
		LogUtil.logError("drawChild", "rectValuex2x = " + paddingRect.top
				+ " , " + paddingRect.bottom + " , " + paddingRect.left + " , "
				+ paddingRect.right + " , " + mFocusDrawable);
	}

	public SlideGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean result;
		if(defaultDraw){
			result = super.drawChild(canvas, child, drawingTime);
		} else {
			// The frame is drawn only for the selected child while the grid holds focus; that
			// child must contain an ImageView with id iv_app_icon.
			if (child == this.getSelectedView() && this.isFocused()) {
				Rect rectValue = new Rect();
				ImageView program_pic = (ImageView) child
						.findViewById(R.id.iv_app_icon);
				program_pic.getDrawingRect(rectValue);
				LogUtil.logError("drawChild", "rectValue  = " + rectValue.left
						+ " , " + rectValue.right + " , " + rectValue.top
						+ " , " + rectValue.bottom);
				this.offsetDescendantRectToMyCoords(program_pic, rectValue);
				LogUtil.logError("drawChild",
						"rectValue offsetDescendantRectToMyCoords = "
								+ rectValue.left + " , " + rectValue.right
								+ " , " + rectValue.top + " , "
								+ rectValue.bottom);
				Drawable drawable = mFocusDrawable;
				Rect padding = paddingRect;
				LogUtil.logError("drawChild", "SelectedPaddingRect = "
						+ padding.left + " , " + padding.right + " , "
						+ padding.top + " , " + padding.bottom);
				LogUtil.logError(
						"drawChild",
						"ItemImg pading = " + program_pic.getPaddingLeft()
								+ " , " + child.getPaddingRight() + " , "
								+ program_pic.getPaddingTop() + " , "
								+ child.getPaddingBottom());
				// Frame origin and size in grid coordinates: with icon left 100, drawable padding
				// left 10 and icon padding left 4, x is 94; with icon width 200, drawable paddings
				// 10 and 10, icon padding left 4 and item padding right 6, width is 210.
				int x = rectValue.left - padding.left
						+ program_pic.getPaddingLeft();
				int y = rectValue.top - padding.top
						+ program_pic.getPaddingTop();
				int width = rectValue.width() + padding.left + padding.right
						- program_pic.getPaddingLeft()
						- child.getPaddingRight();
				int height = rectValue.height() + padding.top + padding.bottom
						- program_pic.getPaddingTop()
						- child.getPaddingBottom();
				LogUtil.logError(
						"drawChild",
						"result arg = " + x + " , " + y + " , " + width + " , "
								+ height);

				canvas.save();
				// The -2 shift and the +3 and +4 on the bounds extend the frame 2 px left, 1 px
				// right and 2 px both up and down beyond the computed box.
				canvas.translate(x - 2, y - 2);

				drawable.setBounds(0, 0, width + 3, height + 4);
				drawable.draw(canvas);
				canvas.restore();

			}
			result = super.drawChild(canvas, child, drawingTime);
		}

		
		return result;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Add logic for focus event
		mCurrentPosition = getSelectedItemPosition();
		boolean ret = true;
		LogUtil.logDebug("SlideGridView", "onKeyDown keyCode = " + keyCode
				+ ", child count = " + getChildCount()
				+ ", mCurrentPosition = " + mCurrentPosition);

		final int NumColumns = getNumColumns();

		// With every item loaded, down on the last row or right on the last item shows a toast and
		// consumes the key, so no refresh is requested.
		if (isRightLowerGridItem(keyCode)) {
			// if the current focused view item is the last one of the task list,
			// show the prompt msg.
			LogUtil.logDebug("FocusedGridView", "onKeyDown keyCode ="+ keyCode +", all fetched!,total_record_count:"+mTotalCount+", this.mCurrentPosition:" + mCurrentPosition);
			ToastUtil.showToast(getContext(), "\u60a8\u7684\u4efb\u52a1\u5217\u8868\u5df2\u52a0\u8f7d\u5b8c\u6210", 2);
		}
		else if (keyend_listener != null && keyCode == KeyEvent.KEYCODE_DPAD_LEFT	&& mCurrentPosition == 0) {
			keyend_listener
					.onKeyEndEvent(FocusEvents.KeyEndType.KEY_LEFT_END);
		} else if (keyend_listener != null && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				&& mCurrentPosition == getCount() - 1) {
			keyend_listener
					.onKeyEndEvent(FocusEvents.KeyEndType.KEY_RIGHT_END);
		} else if ((mCurrentPosition / NumColumns) == (getCount() - 1)	/ NumColumns && keyCode == KeyEvent.KEYCODE_DPAD_DOWN || 
				(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && mCurrentPosition == (getCount() - 1))) {

			LogUtil.logDebug("FocusedGridView", "22onKeyDown keyCode:NumColumns"+NumColumns+",mCurrentPosition:" + mCurrentPosition + ",getFirstVisiblePosition:" + 
						getFirstVisiblePosition() + ", count:" + getCount());
			if (null != refresh_listener) {
				refresh_listener.onRefresh();
			} else {
				ret = super.onKeyDown(keyCode, event);
			}

		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}


	private boolean isRightLowerGridItem(int keycode)
	{
		boolean ret = false;
		int NumColumns = getNumColumns();
		// Compares 1-based row numbers: (position + columns) / columns against the rounded-up row
		// count, so with 10 items and 4 columns positions 8 and 9 give 3, matching (10 + 3) / 4 =
		// 3.
		if (((mCurrentPosition + 1 + NumColumns - 1) / NumColumns == (mTotalCount + NumColumns - 1) / NumColumns )
				&& mTotalCount != 0 && getCount() == mTotalCount && keycode == KeyEvent.KEYCODE_DPAD_DOWN)
		{
			ret = true;
		}
		else if(mCurrentPosition == mTotalCount-1 && keycode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			ret = true;
		}
			
		return ret;

	}

	public interface OnRefreshListener {
		void onRefresh();
	}

}
