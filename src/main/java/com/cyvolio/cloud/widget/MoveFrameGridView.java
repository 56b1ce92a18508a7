/*
 * Draws one focus frame over the focused grid item and slides it between items on D-pad presses,
 * scrolling the grid in step with the frame. dispatchKeyEvent picks the target position and a
 * FocusState, fills startRect/endRect through the compute helpers, sets scrollOffset and calls
 * startFling. onScrollStarted then runs a 100 ms animator whose progress, animProgress,
 * dispatchDraw reads through drawMovingFocus; each drawn frame places the frame between the two
 * rects and calls updateFlingScroll to scroll the same fraction of scrollOffset. The inherited
 * invalidateOnDraw flag is cleared when a move starts and set again when the frame reaches its
 * end, and keys other than BACK are swallowed in between.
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
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;

import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.tvcloud.R;

public class MoveFrameGridView extends MultiColumnFootListView {
	public boolean focusDrawableEnabled = false;
	public boolean keepFocusAtEdge = false;
	ClassLogger logger2 = new ClassLogger(MoveFrameGridView.class);
	private Rect drawablePadding = new Rect();
	/**
	 * Move progress from 0 to 1. The animator's update listener writes it, drawMovingFocus and
	 * updateFlingScroll read it, and animation end or cancel forces it to 1.
	 */
	private Float animProgress = 0.0F;
	private ValueAnimator focusAnimator;
	/**
	 * Display height in pixels; the RIGHT key compares the next item's bottom with it to decide
	 * whether to scroll.
	 */
	private float screenHeight;
	private Drawable focusDrawable = null;
	/**
	 * None stops dispatchDraw from drawing any focus frame.
	 */
	FocusState focusState = FocusState.None;

	private enum FocusState {
		Single, Move, Up, UpMove, Down, DownMove, None
	}

	public MoveFrameGridView(Context context) {
		super(context);
		init();
	}

	public MoveFrameGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MoveFrameGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * onScrollStarted posts this so the animator starts on a later pass of the UI message queue.
	 * startSingleFocusAnimation removes it so a queued move does not start after the frame has
	 * been placed directly.
	 */
	Runnable startAnimationTask = new Runnable() {
		@Override
		public void run() {
			if (focusAnimator == null || !focusAnimator.isRunning()) {
				focusAnimator.start();
			}
		}
	};

	/**
	 * Content bounds (item bounds minus the item's padding) in this view's coordinates where the
	 * frame starts and ends. A null endRect makes drawMovingFocus draw the drawable at its last
	 * bounds.
	 */
	protected Rect startRect = null;
	protected Rect endRect = null;
	/**
	 * When true, offsetEndRect adds the target item's top padding to downward scrolls.
	 */
	private boolean includePadding = false;
	/**
	 * Adapter position of the focused item. After scrolling it can fall outside the visible range,
	 * so syncFocus and dispatchKeyEvent pull it back before using it as a child index.
	 */
	public int currentPosition = 0;
	Rect invalidRect;
	/**
	 * drawMovingFocus clears this and notifies drawLock when a downward move has finished.
	 */
	private boolean waitingForDraw = false;
	private Object drawLock = new Object();
	/**
	 * While true, onFocusChanged ignores focus changes.
	 */
	public boolean focusLocked = false;
	private AdapterView.OnItemSelectedListener onItemSelectedListener;

	public int getCurrentPosition() {
		return currentPosition;
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	/**
	 * Tells the selected listener the item at position (the grid is no AdapterView, so the parent
	 * passed is null); -1, or an item not in sight, selects nothing.
	 */
	public void selectItem(int position) {
		if (onItemSelectedListener == null) {
			return;
		}
		View child = getChildAt(position - getFirstVisiblePosition());
		if (position < 0 || child == null) {
			onItemSelectedListener.onNothingSelected(null);
		} else {
			onItemSelectedListener.onItemSelected(null, child, position, getAdapter().getItemId(position));
		}
	}

	/** Pulls currentPosition into the visible range one row at a time, as a key press does. */
	public void syncFocus() {
		// Steps are whole rows, so the column is kept. Example with 4 columns and positions 8..19
		// visible: 25 becomes 21, then 17.
		while (currentPosition > getLastVisiblePosition()) {
			currentPosition -= getColumnCount();
		}
		while (currentPosition < getFirstVisiblePosition()) {
			currentPosition += getColumnCount();
		}
	}

	/**
	 * The drawable's padding is how far the frame is drawn outside an item's content rect;
	 * drawMovingFocus widens each edge by it.
	 */
	private void init() {
		setSelected(true);
		setFocusable(true);
		focusDrawable = getResources().getDrawable(
				R.drawable.tui_grid_focus2);
		drawablePadding = new Rect();
		focusDrawable.getPadding(drawablePadding);
		logger2.logDebug("FocusMoveManager mMySelectedDrawable="
				+ drawablePadding);
		screenHeight = getResources().getDisplayMetrics().heightPixels;
	}

	public void setFocusLocked(boolean flag) {
		focusLocked = flag;
	}

	@Override
	public void onFocusChanged(final boolean gainFocus, final int direction,
			final Rect previouslyFocusedRect) {
		if (focusLocked) {
			return;
		}
		logger2.logDebug("onFocusChanged gainFocus=" + gainFocus
				+ ",direction=" + direction + ",previouslyFocusedRect="
				+ previouslyFocusedRect + ",mCurrentPosition="
				+ currentPosition + ",FirstVisiblePosition=" + getFirstVisiblePosition());
		// Reopens key handling, which a move in progress may have closed.
		invalidateOnDraw = true;
		// For position 0 the update runs 200 ms later on the UI thread. The final parameters are
		// captured for that delayed call.
		if (currentPosition == 0) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					updateFocus(gainFocus);
				}
			}, 200L);
		} else {
			updateFocus(gainFocus);
		}
	}

	/**
	 * On gain, places the frame on currentPosition without animation when that item is attached,
	 * and reports the selection either way. On loss, hides the frame (state None) and reports that
	 * nothing is selected.
	 */
	public void updateFocus(boolean gainfocus) {
		if (gainfocus) {
			// Child index is the adapter position minus getFirstVisiblePosition(); null means the
			// item is not currently attached.
			View selectedView = getChildAt(currentPosition - getFirstVisiblePosition());
			if (selectedView != null) {
				startSingleFocusAnimation(selectedView);
			}
			selectItem(currentPosition);
		} else {
			clearFocus();
			invalidate();
			selectItem(-1);
		}
	}

	/**
	 * If the item at position is not attached, only currentPosition changes and the frame stays
	 * where it is.
	 */
	public void setCurrentPosition(int position) {
		currentPosition = position;
		View selectedView = getChildAt(currentPosition - getFirstVisiblePosition());
		if (selectedView != null) {
			selectedView.requestFocus();
			startSingleFocusAnimation(selectedView);
		}
	}

	@Override
	public void clearFocus() {
		super.clearFocus();
		// None hides the frame at the next draw.
		focusState = FocusState.None;
		invalidate();
	}

	public void setFlingEnabled(boolean flingEnabled) {
		this.flingEnabled = flingEnabled;
	}

	public boolean flingEnabled = true;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the corrective redraw set up by drawMovingFocus is pending, every key is consumed.
		if (redrawFocusPending) {
			return true;
		}
		// invalidateOnDraw is false from onScrollStarted until the frame reaches its end, so every
		// key except BACK is dropped during a move.
		if (!(invalidateOnDraw) && event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
			return true;
		}
		logger2.logDebug("dispatchKeyEvent=" + event.getKeyCode()
				+ ",mLastScrollState=" + scrollState);
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// D-pad keys are also dropped while the animator is still running.
			if ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
					|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN
					|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event
					.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
					&& focusAnimator != null && focusAnimator.isRunning()) {
				return true;
			}
			View lastView = null;
			int lastVisiblePosition = getLastVisiblePosition();
			int firstVisiblePosition = getFirstVisiblePosition();
			// currentPosition is pulled back into the visible range one row-step of
			// getColumnCount() at a time before it is used as a child index.
			while (currentPosition > lastVisiblePosition) {
				currentPosition -= getColumnCount();
			}
			while (currentPosition < firstVisiblePosition) {
				currentPosition += getColumnCount();
			}
			lastView = getChildAt(currentPosition - firstVisiblePosition);
			logger2.logDebug("dispatchKeyEvent lastView=" + lastView
					+ ",mCurrentPosition=" + currentPosition
					+ ",firstVisiblePosition=" + firstVisiblePosition
					+ ",lastVisiblePosition=" + lastVisiblePosition + " keycode = "  + event.getKeyCode());
			// Focus only moves away from a child that contains an iv_app_icon view; otherwise the
			// key is consumed.
			if (lastView == null
					|| lastView.findViewById(R.id.iv_app_icon) == null) {
				return true;
			}
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:

				// The row above exists but is scrolled off. The grid scrolls back by one item
				// height while the frame stays on the same rect, so the new item slides under it.
				// Example with 4 columns, first visible 8, current 9: 5 < 8 and 5 >= 0, so the
				// position becomes 5.
				if (currentPosition - getColumnCount() < firstVisiblePosition
						&& currentPosition - getColumnCount() >= 0) {
					currentPosition -= getColumnCount();
					focusState = FocusState.Up;
					scrollOffset = -lastView.getHeight();
					logger2.logDebug("dispatchKeyEvent scrollOffset="
							+ scrollOffset);
					computeFocusRects(lastView, lastView);
					startFling(scrollOffset);
					onScrollStarted();
					return true;
				} else if (currentPosition - getColumnCount() >= firstVisiblePosition) {
					currentPosition -= getColumnCount();
					View nextPositionView = getChildAt(currentPosition
							- firstVisiblePosition);
					if (nextPositionView == null
							|| nextPositionView.findViewById(R.id.iv_app_icon) == null) {
						return true;
					}
					// If the target's top is above the top padding, the grid scrolls by that
					// negative gap, and endRect is moved down by the same amount to where the
					// target lands. Example: top -30 with padding 20 gives a scrollOffset of -50,
					// so endRect moves 50 down.
					if (nextPositionView.getTop() < getPaddingTop()) {
						focusState = FocusState.UpMove;
						scrollOffset = nextPositionView.getTop()
								- getPaddingTop();
						computeFocusRects(lastView, nextPositionView);
						endRect.top -= scrollOffset;
						endRect.bottom -= scrollOffset;
						startFling(scrollOffset);
					} else {
						focusState = FocusState.Move;
						computeFocusRects(lastView, nextPositionView);
					}
					onScrollStarted();
					return true;
				} else
					break;

			case KeyEvent.KEYCODE_DPAD_DOWN:
				// Set for every DOWN press. Once progress reaches 1, drawMovingFocus snaps the
				// frame to the target's real top.
				moveDownPending = true;
				if (redrawFocusPending) {
					return true;
				}
				logger2.logDebug("KEYCODE_DPAD_DOWN mCurrentPosition="
						+ currentPosition + ",lastVisiblePosition="
						+ lastVisiblePosition + ",count=" + getCount()
						+ ",footState=" + footState);
				// One row down would pass the last item.
				if (currentPosition + getColumnCount() > getCount() - 1) {
					// When that row is the last row, focus jumps to the last item. Example with 4
					// columns and 10 items, current 6: 10 > 9, and 10/4 == 9/4 == 2, so the
					// position becomes 9.
					if ((currentPosition + getColumnCount()) / getColumnCount() == (getCount() - 1) / getColumnCount()) {
						currentPosition = getCount() - 1;
						// focusView is the item one row above the last item.
						View focusView = getChildAt(currentPosition - getColumnCount()
								- firstVisiblePosition);
						View endView = getChildAt(currentPosition - getFirstVisiblePosition());
						// The last item is not attached. The grid scrolls one item height, and the
						// frame is built from focusView's vertical span and lastView's horizontal
						// span.
						if (endView == null) {
							focusState = FocusState.Down;
							scrollOffset = lastView.getHeight();
							logger2.logDebug("dispatchKeyEvent KEYCODE_DPAD_DOWN scrollOffset="
									+ scrollOffset
									+ ",mDownMoveEndFrameRect="
									+ endRect);
							computeRectsFromSecond(focusView, focusView, lastView);
							startFling(scrollOffset);
						} else if (endView.getBottom() > ((View) endView
								.getParent()).getBottom()) {
							focusState = FocusState.Down;
							scrollOffset = endView.getTop() - lastView.getTop();
							computeRectsWithBottom(lastView, endView, focusView);
							startFling(scrollOffset);

						} else {
							focusState = FocusState.Move;
							computeFocusRects(lastView, endView);
						}
						onScrollStarted();
						break;
					}
					View nextView = null;
					if(nextView == null) {
						return true;
					}
					logger2.logDebug("focusView.getBottom()="
							+ nextView.getBottom());
					if (nextView.getBottom() > ((View) nextView
							.getParent()).getBottom()) {
						focusState = FocusState.Down;
						scrollOffset = nextView.getBottom()
								- ((View) nextView.getParent())
										.getBottom();
						logger2.logDebug("scrollOffset=" + scrollOffset);
						computeFocusRects(null, nextView);
						offsetEndRect(nextView);
						startFling(scrollOffset);
						onScrollStarted();
						return true;
					}
					break;
				}
				// At the end of the data, with no row below in range, the grid scrolls until the
				// last child's bottom meets the parent's bottom. endRect is shifted up by the same
				// amount so the frame follows the current item. If the offset is not positive,
				// nothing moves but the key is still consumed.
				if (lastVisiblePosition == getCount() - 1
						&& currentPosition + getColumnCount() > lastVisiblePosition) {
					focusState = FocusState.Down;
					View nextView = getChildAt(getChildCount() - 1);
					if(nextView == null) {
						return true;
					}
					logger2.logDebug("KEYCODE_DPAD_DOWN v=" + nextView.getTop()
							+ ",b=" + nextView.getBottom() + ",count="
							+ getChildCount() + ",padding=" + getPaddingTop()
							+ ",top=" + getTop());
					scrollOffset = nextView.getBottom() + getTop()
							- ((View) nextView.getParent()).getBottom();
					if (scrollOffset > 0) {
						logger2.logDebug("dispatchKeyEvent scrollOffset="
								+ scrollOffset);
						computeFocusRects(lastView, lastView);
						endRect.top -= scrollOffset;
						endRect.bottom -= scrollOffset;
						startFling(scrollOffset);
						onScrollStarted();
						return true;
					}
					return true;
				}
				// The row below is laid out. If its bottom is past the parent's bottom, the grid
				// scrolls by the row distance while the frame keeps its rect, plus any padding
				// from offsetEndRect. Otherwise the frame simply moves.
				if (currentPosition + getColumnCount() <= lastVisiblePosition) {
					currentPosition += getColumnCount();
					View selectedView = getChildAt(currentPosition - getFirstVisiblePosition());
					logger2.logDebug("dispatchKeyEvent KEYCODE_DPAD_DOWN="
							+ selectedView.getBottom() + ",lastView="
							+ lastView);
					if (selectedView.getBottom() > ((View) selectedView
							.getParent()).getBottom()) {
						focusState = FocusState.Down;
						scrollOffset = selectedView.getTop()
								- lastView.getTop();
						computeFocusRects(lastView, lastView);
						offsetEndRect(selectedView);
						startFling(scrollOffset);
					} else {
						focusState = FocusState.Move;
						computeFocusRects(lastView, selectedView);
					}
					onScrollStarted();
					return true;
				}
				// The row below exists but is not laid out. The position advances and the grid
				// scrolls one item height under a still frame.
				if (currentPosition + getColumnCount() <= getCount() - 1) {
					currentPosition += getColumnCount();
					getChildAt(currentPosition - getFirstVisiblePosition());
					focusState = FocusState.Down;
					scrollOffset = lastView.getHeight();
					logger2.logDebug("dispatchKeyEvent KEYCODE_DPAD_DOWN scrollOffset="
							+ scrollOffset
							+ ",mDownMoveEndFrameRect="
							+ endRect);
					computeFocusRects(lastView, lastView);
					startFling(scrollOffset);
					onScrollStarted();
					return true;
				}
				return true;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				logger2.logDebug("KEYCODE_DPAD_LEFT mCurrentPosition="
						+ currentPosition + ",firstVisiblePosition="
						+ firstVisiblePosition);
				// In the first column focus stays put; with keepFocusAtEdge the frame is hidden.
				// The key then goes to the superclass.
				if (currentPosition % getColumnCount() == 0) {
					if(keepFocusAtEdge) {
						focusState = FocusState.None;
					}
				} else if (currentPosition - 1 >= firstVisiblePosition) {
					currentPosition -= 1;
					View nextView = getChildAt(currentPosition
							- firstVisiblePosition);
					logger2.logDebug("KEYCODE_DPAD_LEFT ftop="
							+ nextView.getTop() + ",getPaddingTop="
							+ getPaddingTop());
					if (nextView.getTop() < getPaddingTop()) {
						focusState = FocusState.UpMove;
						scrollOffset = nextView.getTop() - getPaddingTop();
						computeFocusRects(lastView, nextView);
						endRect.top -= scrollOffset;
						endRect.bottom -= scrollOffset;
						startFling(scrollOffset);
					} else {
						focusState = FocusState.Move;
						computeFocusRects(lastView, nextView);
					}
					onScrollStarted();
					return true;
				} else {
					focusState = FocusState.None;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// RIGHT moves only within the row, within the data and within the visible range.
				if (currentPosition + 1 <= getCount() - 1
						&& currentPosition % getColumnCount() != getColumnCount() - 1
						&& currentPosition + 1 <= lastVisiblePosition) {
					currentPosition += 1;
					View nextView = getChildAt(currentPosition - firstPosition);
					// If the next item ends below the screen, the grid scrolls one item height and
					// the frame ends on the item one row above the target.
					if (nextView.getBottom() > screenHeight) {
						focusState = FocusState.DownMove;
						scrollOffset = lastView.getHeight();
						View focusView = getChildAt(currentPosition
								- firstPosition - getColumnCount());
						computeFocusRects(lastView, focusView);
						startFling(scrollOffset);
					} else {
						focusState = FocusState.Move;
						computeFocusRects(lastView, nextView);
					}
					onScrollStarted();
					return true;
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				View view = getChildAt(currentPosition
						- firstVisiblePosition);
				// Clicks with id 0; MultiColumnFootListView turns a click on the footer position
				// into a load-more request.
				performItemClick(view, currentPosition, 0L);
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Adds the item's top padding to both the scroll distance and endRect when includePadding is
	 * set; otherwise it adds 0.
	 */
	private void offsetEndRect(View selectedView) {
		int dpadPadding=0;
		if(includePadding) {
			dpadPadding = selectedView.getPaddingTop();
		}
		scrollOffset += dpadPadding;
		endRect.top += dpadPadding;
		endRect.bottom += dpadPadding;
	}

	public void setIncludePadding(boolean flag) {
		includePadding = flag;
	}

	/**
	 * Starts on lastView's content rect and ends with secondLastView's left, top and right over
	 * lastView's bottom. Only the first two arguments are checked for null; secondLastView is used
	 * directly.
	 */
	protected void computeRectsWithBottom(View lastView, View lastPositionView,View secondLastView) {
		if (lastView != null && lastPositionView != null) {
			animProgress = 0.0F;
			startRect = new Rect(lastView.getLeft() + lastView.getPaddingLeft(),
					lastView.getTop() + lastView.getPaddingTop(),
					lastView.getRight() - lastView.getPaddingRight(),
					lastView.getBottom() - lastView.getPaddingBottom());
			endRect = new Rect(secondLastView.getLeft() + secondLastView.getPaddingLeft(),
					secondLastView.getTop() + secondLastView.getPaddingTop(),
					secondLastView.getRight() - secondLastView.getPaddingRight(),
					lastView.getBottom() - lastView.getPaddingBottom());
		}
	}
	
	/**
	 * Starts with secondLastView's horizontal span and lastView's vertical span, and ends on
	 * lastPositionView's content rect.
	 */
	protected void computeRectsFromSecond(View lastView, View lastPositionView,View secondLastView) {
		if (lastView != null && lastPositionView != null) {
			animProgress = 0.0F;
			startRect = new Rect(secondLastView.getLeft() + secondLastView.getPaddingLeft(),
					lastView.getTop() + lastView.getPaddingTop(),
					secondLastView.getRight() - secondLastView.getPaddingRight(),
					lastView.getBottom() - lastView.getPaddingBottom());
			endRect = new Rect(lastPositionView.getLeft() + lastPositionView.getPaddingLeft(),
					lastPositionView.getTop() + lastPositionView.getPaddingTop(),
					lastPositionView.getRight() - lastPositionView.getPaddingRight(),
					lastPositionView.getBottom() - lastPositionView.getPaddingBottom());
		}
	}

	/**
	 * If either view is null, the previous rects are left unchanged. Otherwise progress is reset
	 * to 0 so the next draw starts at startRect.
	 */
	protected void computeFocusRects(View lastPositionView,
			View finalPositionView) {
		if (lastPositionView != null && finalPositionView != null) {
			animProgress = 0.0F;
			startRect = new Rect(lastPositionView.getLeft()
					+ lastPositionView.getPaddingLeft(),
					lastPositionView.getTop() + lastPositionView.getPaddingTop(),
					lastPositionView.getRight()
							- lastPositionView.getPaddingRight(),
					lastPositionView.getBottom() - lastPositionView.getPaddingBottom());
			endRect = new Rect(finalPositionView.getLeft()
					+ finalPositionView.getPaddingLeft(),
					finalPositionView.getTop() + finalPositionView.getPaddingTop(),
					finalPositionView.getRight()
							- finalPositionView.getPaddingRight(),
					finalPositionView.getBottom() - finalPositionView.getPaddingBottom());
		}
	}

	/**
	 * Start and end rects are the same item, so the frame is drawn there without movement.
	 * invalidateOnDraw is set so keys are accepted again at once.
	 */
	private void startSingleFocusAnimation(View selectedchild) {
		logger2.logDebug("initSingleFocusScaleAnimation=" + selectedchild);
		focusState = FocusState.Single;
		removeCallbacks(startAnimationTask);
		selectedchild.requestFocus();
		computeFocusRects(selectedchild, selectedchild);
		invalidateOnDraw = true;
		invalidate();
	}

	/**
	 * Builds a new decelerating 0-to-1 animator for each move and blocks keys until the frame
	 * arrives. On end it reports the selection and focuses the child. invalidateOnDraw is reopened
	 * by drawMovingFocus at progress 1, but cancel reopens it directly.
	 */
	private void onScrollStarted() {
		invalidateOnDraw = false;
		focusAnimator = ValueAnimator
				.ofPropertyValuesHolder(
						PropertyValuesHolder.ofFloat("move", 0.0F, 1.0F))
				.setDuration(100L);
		focusAnimator.setInterpolator(new DecelerateInterpolator());
		focusAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}
			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				animProgress = 1.0F;
				selectItem(currentPosition);
				View selectedchild = getChildAt(currentPosition - getFirstVisiblePosition());
				if (selectedchild != null) {
					selectedchild.requestFocus();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				logger2.logDebug("drawFocus canvas onAnimationCancel="
						+ animProgress);
				animProgress = 1.0F;
				invalidateOnDraw = true;
				View selectedchild = getChildAt(currentPosition - getFirstVisiblePosition());
				if (selectedchild != null) {
					selectedchild.requestFocus();
				}
			}
		});
		focusAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						animProgress = (Float) animation
								.getAnimatedValue("move");
						// invalidRect only limits the redraw while invalidateOnDraw is true;
						// onScrollStarted clears that flag, so frames of a move redraw the whole
						// view.
						if (invalidRect != null && invalidateOnDraw) {
							invalidate(invalidRect);
						} else {
							invalidate();
						}
					}
				});
		// Removing any queued start before posting keeps a single start in the queue.
		removeCallbacks(startAnimationTask);
		post(startAnimationTask);
	}

	@Override
	public void dispatchDraw(Canvas paramCanvas) {
		super.dispatchDraw(paramCanvas);
		// The frame is drawn after the children, so it sits on top of them. A pending redraw is
		// drawn once at the bounds set by drawMovingFocus and then cleared.
		if (focusState != FocusState.None) {
			if(redrawFocusPending) {
				drawFocusDrawable(paramCanvas);
				redrawFocusPending = false;
			}
			else {
				drawMovingFocus(paramCanvas);
			}
		}
	}

	private void drawFocusDrawable(Canvas paramCanvas) {
		focusDrawable.draw(paramCanvas);
		focusDrawable.setVisible(true, true);
		// Drawing at fixed bounds ends any move, so keys are accepted again.
		invalidateOnDraw = true;
	}

	private void drawMovingFocus(Canvas paramCanvas) {
		if (endRect == null) {
			drawFocusDrawable(paramCanvas);
			return;
		}
		// Each edge is interpolated linearly by animProgress and widened by the drawable padding.
		// Example: start left 100, end left 300, progress 0.5 and padding 10 give
		// round(200*0.5+100)-10 = 190.
		int i = Math.round((endRect.left - startRect.left)
				* animProgress.floatValue() + startRect.left)
				- drawablePadding.left;
		int j = Math.round((endRect.right - startRect.right)
				* animProgress.floatValue() + startRect.right)
				+ drawablePadding.right;
		int k = Math.round((endRect.top - startRect.top)
				* animProgress.floatValue() + startRect.top)
				- drawablePadding.top;
		int m = Math.round((endRect.bottom - startRect.bottom)
				* animProgress.floatValue() + startRect.bottom)
				+ drawablePadding.bottom;
		Rect localRect3 = new Rect(i, k, j, m);
		focusDrawable.setBounds(localRect3);
		focusDrawable.draw(paramCanvas);
		focusDrawable.setVisible(true, true);
		logger2.logDebug("wmn move:" + animProgress + ",rect:"
				+ localRect3.toShortString());
		// The scroll is driven by drawing: each frame scrolls the same fraction of scrollOffset as
		// the frame has moved.
		updateFlingScroll(animProgress.floatValue());
		// After a downward move, endRect is cleared and the frame's top is recomputed from the
		// target's actual position. If that differs from the drawn top, the frame keeps its
		// height, takes the new bounds, and one more draw is scheduled with redrawFocusPending
		// set. Otherwise keys reopen immediately.
		if (animProgress.floatValue() == 1.0F & moveDownPending) {
			endRect = null;
			moveDownPending = false;
			View targetView = getChildAt(currentPosition - getFirstVisiblePosition());
			int endtop = targetView.getTop() + targetView.getPaddingTop()
					- drawablePadding.top;
			int endbottom = endtop + (m - k);
			if (endtop != k) {
				localRect3.top = endtop;
				localRect3.bottom = endbottom;
				focusDrawable.setBounds(localRect3);
				redrawFocusPending = true;
				invalidate();
			} else {
				invalidateOnDraw = true;
			}

			// Wakes any thread waiting on drawLock for the move to finish.
			synchronized (drawLock) {
				waitingForDraw = false;
				drawLock.notify();
			}
			flingActive = false;
		} else if (animProgress.floatValue() == 1.0F) {
			invalidateOnDraw = true;
		}
	}

	/**
	 * Signed scroll distance of the current move: negative for UP and LEFT scrolls, positive for
	 * the scrolls DOWN and RIGHT set.
	 */
	int scrollOffset = 0;
	/**
	 * Set when a corrected frame still has to be drawn; dispatchKeyEvent consumes keys until
	 * dispatchDraw clears it.
	 */
	public boolean redrawFocusPending = false;
	public boolean moveDownPending = false;
	/**
	 * True between startFling and the step that ends the fling.
	 */
	private boolean flingActive = false;
	/** 4 while a fling scrolls the grid, -1 at rest. */
	private int touchMode = -1;
	/** The item and edge a fling step scrolls from. */
	private int motionPosition;
	private int motionViewOriginalTop;

	/**
	 * Does not scroll by itself. It records the distance for updateFlingScroll and reports scroll
	 * state 1, which makes the parent pause image loading.
	 */
	void startFling(int d) {
		this.lastScrollOffset = 0;
		touchMode = 4;
		flingActive = true;
		flingDistance = d;
		reportScrollStateChange(1);
	}

	/**
	 * Reporting state 0 lets the parent resume image loading and check whether to load more.
	 */
	private void endFling() {
		lastScrollOffset = 0;
		touchMode = -1;
		flingActive = false;
		reportScrollStateChange(0);
		invokeOnItemScrollListener();
	}

	private int flingDistance;
	/**
	 * Part of flingDistance already applied.
	 */
	private int lastScrollOffset;

	/**
	 * Scrolls by the difference between the distance due at this progress and the distance already
	 * applied. Example: flingDistance 200 at progress 0.25 gives 50, so delta is -50; at 0.6 it
	 * gives 120, so delta is -70. Each step is clamped to the inner height minus 1.
	 */
	public void updateFlingScroll(float animProgress) {
		if (!flingActive) {
			// Outside a fling, a last scroll state of 1 resets the scroll bookkeeping.
			logger2.logDebug("LOG!!!!!!!!(isParentSmothScroll)");
			if (scrollState == 1) {
				logger2.logDebug("!!!!!!!!(SCROLL_STATE_IDLE) ");
				this.lastScrollOffset = 0;
				touchMode = -1;
				reportScrollStateChange(0);
				invokeOnItemScrollListener();
			}
			return;
		}
		switch(touchMode) {
		case 4:
			// An empty grid ends the fling at once.
			if (getCount() == 0 || getChildCount() == 0) {
				endFling();
				return;
			}
			
			boolean more = false;
			if (focusAnimator != null) {
				more = focusAnimator.isRunning();
			}
			int animDistance = Math.round((float) flingDistance
					* animProgress);
			int delta = lastScrollOffset - animDistance;
			// A zero delta leaves the fling active and waits for the next frame.
			if (delta != 0) {
				int dist = 0;
				if (delta > 0) {
					this.motionPosition = firstPosition;
					this.motionViewOriginalTop = getMinColumnTop();
					dist = Math.min(getHeight() - getPaddingBottom()
							- getPaddingTop() - 1, delta);
				} else {
					this.motionPosition = firstPosition
							+ getChildCount() - 1;
					this.motionViewOriginalTop = getMaxColumnBottom();
					dist = Math.max(-(getHeight()
							- getPaddingBottom() - getPaddingTop() - 1), delta);
				}
				// The fling stops either when the animator has finished or when trackMotionScroll()
				// reports it cannot move further; otherwise the applied offset is recorded for the next
				// frame.
				boolean atEnd = trackMotionScroll(dist);
				if (more && !atEnd) {
					lastScrollOffset = animDistance;
					logger2.logDebug("(more && !atEnd)");
					return;
				}
				logger2.logDebug("endFling()");
				endFling();
			}
		}
	}
	
	/**
	 * Reloads the same drawable resource; drawablePadding keeps the values read in init.
	 */
	public void setFocusDrawableEnabled(boolean focusDrawableEnabled) {
		this.focusDrawableEnabled = focusDrawableEnabled;
		if (focusDrawableEnabled)
			focusDrawable = getResources().getDrawable(
					R.drawable.tui_grid_focus2);
	}
}
