/*
 * List view that draws its own selector on top of the rows and moves it smoothly under d-pad up
 * and down. The first layout with rows, and the first after each setSelection, measures the row
 * height, adjusts the list's bottom margin so only whole rows show, scrolls the stored position
 * into place and records its bounds as the selector rectangle. Each key press resets the selector
 * to the selected row, then either scrolls the list one row or animates the selector one row. Keys
 * are ignored during a fling or a selector animation. Focus loss hides the selector and focus gain
 * restores its last bounds.
 */
package com.cyvolio.cloud.widget;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyvolio.cloud.util.LogUtil;
import com.cyvolio.tvcloud.R;

public class SmoothScrollListView extends ListView implements View.OnKeyListener{

	String tag = SmoothScrollListView.class.getSimpleName();
	private ListAdapter adapter;
	private final int scrollDuration = 500;
	private final int animDuration = 200;
	
	private int itemHeight;
	private int itemCount;
	
	//Selector initial position
	private Rect selectorRect = new Rect();
	private Rect previousSelectorRect = new Rect();
	private int selectedPosition = 0;
	/**
	 * Guards the one-time margin and selection work in onLayout; setLayoutParams there requests
	 * another layout, which must not adjust the margin again.
	 */
	private boolean hasLayouted = false;
	
	//Selector Animation
	Rect lastRect = new Rect();
	boolean isScrolling = false;
	private float selectorOffset = 0;
	private ValueAnimator scrollAnimator;
	private Drawable selector;
	
	public SmoothScrollListView(Context context) {
		this(context, null);
	}

	public SmoothScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnKeyListener(this);
		this.setSmoothScrollbarEnabled(true);
		this.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				isScrolling = scrollState == SCROLL_STATE_FLING;
			}		
			
			@Override
			public void onScroll(AbsListView absListView, int i, int i1, int i2) {

			}
		});
		selector = getResources().getDrawable(R.drawable.bg_channel_filter_focus);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(adapter != null && getChildCount() > 0){
			int dividerHeight = getDividerHeight();
			itemHeight = getChildAt(0).getHeight() + dividerHeight;
			LogUtil.logDebug(tag, "onLayout itemHeight = "+itemHeight+" dividerHeight = "+dividerHeight+" hasLayouted = "+hasLayouted);
			if (!hasLayouted){	
				hasLayouted = true;
				// Last Item Calculation
				View lastView = getChildAt(getChildCount() -1);
				if (lastView != null){	
					lastView.getGlobalVisibleRect(lastRect);
					int lastViewHeight = lastRect.bottom - lastRect.top + dividerHeight;
					LogUtil.logError(tag, getLayoutParams()+" -----");
					// The cast requires the list to sit in a RelativeLayout; any other parent
					// throws ClassCastException.
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
					LogUtil.logDebug(tag, "lp bottomMargin = "+lp.bottomMargin);
					// With itemHeight 100 and a last row whose visible part plus divider is 80 px,
					// the margin shrinks by 10 + 20 = 30 so that row fits; at 40 px the margin
					// grows by 40 and the partial row is hidden.
					if(lastViewHeight >= itemHeight/2){
						lp.bottomMargin -= dividerHeight+(itemHeight - lastViewHeight);
					} else {
						lp.bottomMargin += lastViewHeight;
					}	
					this.setLayoutParams(lp);
					LogUtil.logDebug(tag, "onLayout lastRect = "+lastRect+" lastViewHeight = "+lastViewHeight+" listH = "+ getHeight()+" lp.bottomMargin = "+lp.bottomMargin);
				}
				
				
				// Selector Initial
				setSelectionFromTop(selectedPosition, selectedPosition*itemHeight);
				View selectedView = getChildAt(selectedPosition - getFirstVisiblePosition());
				if (selectedView != null){
					selectedView.getHitRect(selectorRect);
				}
				
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		// The saved rectangle keeps the selector's place while unfocused, and the emptied
		// selectorRect makes the selector draw with empty bounds.
		super.onFocusChanged(gainFocus, direction, null);
		if (gainFocus){
			if (!previousSelectorRect.isEmpty()) {
				selectorRect = new Rect(previousSelectorRect);
			}
		} else {
			previousSelectorRect = new Rect(selectorRect);
			selectorRect.setEmpty();
		}
		LogUtil.logDebug(tag, "onFocusChanged gainFocus = "+gainFocus+" direction = "+direction
							+" mPreviouseSelectorRect = "+previousSelectorRect+" mSelectorRect = "+selectorRect);
	}

	@Override
	public void setSelection(int position) {
		LogUtil.logDebug(tag, "setSelection position = "+position);
        // Does not call ListView's own setSelection: the position is only stored and applied by
        // the next onLayout pass.
        selectedPosition = position;
        hasLayouted = false;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter;
		// The adapter must be non-null; itemCount is read only here, so onKey's end checks use the
		// count from when the adapter was set.
		itemCount = adapter.getCount();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		//Draw selector
		drawSelector(canvas);
	}

	private void drawSelector(Canvas canvas){
		Rect drawRect = new Rect(selectorRect);
		drawRect.offset(0, (int)selectorOffset);
		selector.setBounds(drawRect);
		selector.draw(canvas);
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		boolean interrupt = false;
		
		// Returning true consumes keys while a fling or selector animation runs, so positions are
		// not read mid-move.
		if(isScrolling){
			return true;
		}

		// Enter swaps to the pressed selector on down and back to the focus selector on up; other
		// keys are handled only on ACTION_DOWN.
		if(keyCode == KeyEvent.KEYCODE_ENTER){
			LogUtil.logError(tag, "KEYCODE_DPAD_CENTER action = "+keyEvent.getAction());
			if(keyEvent.getAction() == KeyEvent.ACTION_DOWN){
				selector = getResources().getDrawable(R.drawable.bg_channel_filter_click);
				this.invalidate();
			} else if (keyEvent.getAction() == KeyEvent.ACTION_UP){
				selector = getResources().getDrawable(R.drawable.bg_channel_filter_focus);
			}
		} else {
			if(keyEvent.getAction() != KeyEvent.ACTION_DOWN){
				return false;
			}
		}
		
		if(this.getSelectedView() == null){
			return false;
		}
		
		int currentItemPosition = this.getSelectedItemPosition();
		int firstVisiblePosition = this.getFirstVisiblePosition();
		int lastVisiblePosition = this.getLastVisiblePosition();
		int childCount = getChildCount();
		View firstView =  getChildAt(0);
		View lastView =  getChildAt(childCount-1);
		int fH = 0, lH = 0;
		Rect fRect = new Rect(), lRect = new Rect(), listRect = new Rect();
		this.getGlobalVisibleRect(listRect);
		if (firstView == null){
			LogUtil.logError(tag, "onKey fistView is null");
		} else {
			firstView.getGlobalVisibleRect(fRect);
			fH = fRect.bottom - fRect.top;
		}
		if (lastView == null){
			LogUtil.logError(tag, "onKey lastView is null");
		} else {
			lastView.getGlobalVisibleRect(lRect);
			lH = lRect.bottom - lRect.top;
		}
		
		// Each press restarts from the selected row's real bounds with zero offset, discarding any
		// offset left by an earlier animation.
		this.getSelectedView().getHitRect(selectorRect);
		selectorOffset = 0;
		
		LogUtil.logWarn(tag, "onKey  lRect = "+lRect+" listRect = "+listRect+" fRect = "+fRect+" fH = "+fH+" lH = "+lH+" ListH = "+this.getHeight());
		LogUtil.logDebug(tag, "onKey currentItemPosition = "+currentItemPosition+" firstVisiblePosition = "+firstVisiblePosition+" lastVisiblePosition = "+lastVisiblePosition+" itemsCount = "+itemCount+" childCount = "+childCount);
		if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN && currentItemPosition != lastVisiblePosition){
			// A last row less than half visible does not count; the decrement inside the log
			// argument is what lowers lastVisiblePosition, so that statement carries behaviour.
			if(lH != 0 && lH < itemHeight/2)
				LogUtil.logError(tag, "onKey lastVisiblePosition-- = "+--lastVisiblePosition);
			// Example: visible rows 3 to 9 with row 9 showing 30 of 100 px; 9 becomes 8, is
			// checked against the final index, then becomes 7, so down on row 7 scrolls 100 px
			// over 500 ms while down on row 5 slides the selector.
			if(lastVisiblePosition != itemCount-1 && currentItemPosition == --lastVisiblePosition){			//Need scroll else change selector
				LogUtil.logError(tag, "onKey smoothScrollBy distance = "+itemHeight);
				smoothScrollBy(itemHeight, scrollDuration);
			} else {
				float fromY = this.getSelectedView().getY();
				animateSelector(fromY, fromY + itemHeight);
			}
		}
		
		// Mirror of the down case: a top row less than half visible is skipped through the
		// increment in the log argument, and the list scrolls up one row when the selection is
		// just below the first fully shown row.
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP && currentItemPosition != firstVisiblePosition ){
			if(fH != 0 && fH < itemHeight/2)
				LogUtil.logError(tag, "onKey firstVisiblePosition++ = "+ ++firstVisiblePosition);
			if(firstVisiblePosition != 0 && currentItemPosition == ++firstVisiblePosition){
				LogUtil.logError(tag, "onKey smoothScrollBy distance = "+-itemHeight);
				smoothScrollBy(-itemHeight, scrollDuration);
			} else {
				float fromY = this.getSelectedView().getY();
				animateSelector(fromY, fromY - itemHeight);
			}
		}
		// Returns false, so ListView still handles the key and moves its own selection while the
		// selector animates.
		return interrupt;
	}
	
	private void animateSelector(float startY, float endY){
		if (scrollAnimator != null){
			if(scrollAnimator.isRunning()){
			}
		}
		final float from = startY;
		final float to = endY;
		scrollAnimator = ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("y",from,to)).setDuration(animDuration);
		scrollAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {
				isScrolling = true;
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				// On end the offset lands on exactly one row up or down, matching the row ListView
				// selected.
				selectorOffset = (from < to)? itemHeight : -itemHeight;
				invalidate();
				isScrolling = false;
			}
			
			@Override
			public void onAnimationCancel(Animator animator) {
				selectorOffset = 0;
				invalidate();
			}
		});
		scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				// Only the distance from the start matters, because the offset is added to
				// selectorRect, which already holds the selected row's bounds.
				selectorOffset = (Float)valueAnimator.getAnimatedValue("y") - from;
				invalidate();
			}
		});
		scrollAnimator.start();
	}
}
