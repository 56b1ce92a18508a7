/*
 * Works from calls that carry the host's focus changes (onFocusChanged), key events
 * (handleKeyEvent) and canvas (drawFocus). It keeps one marked item in focusedView: enterFocus
 * moves the mark, scaling the item up and scrolling the optional HorizontalScrollView, unmark
 * undoes it, and drawFocus paints a frame from the item's live scale. With a FocusDelegate the
 * grid chooses the next item and the helper only marks it. Without one, FocusFinder looks for the
 * next focusable view, nearestItem falls back to geometry for children that cannot take focus, and
 * a global focus listener keeps the mark in step with focus moves made elsewhere.
 */
package com.cyvolio.cloud.widget;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;

import com.cyvolio.cloud.util.ClassLogger;
import com.cyvolio.cloud.widget.focus.FocusEvents;

/**
 * Moves the remote's focus among the items of a container (its host) and marks the focused item:
 * scaled up, selected, with a frame drawn over it. Left or right at the host's edge goes to the
 * focus listener as a key-end event. A grid that knows its own layout moves the focus itself
 * through a FocusDelegate. A FocusedGridView draws its own mark (its focus drawable and scale), so
 * the helper only selects its items.
 */
public class FocusHelper {

	public interface FocusDelegate {
		/** Whether a direction key that finds no item stays in the grid instead of leaving it. */
		boolean isInterceptEnabled();

		/** The item that takes focus when the grid is entered. */
		View getFirstChild();

		View getCurrentChild();

		/** The item that the key moves focus to, or a view outside the grid. */
		View handleDirectionKey(View currentView, KeyEvent keyEvent);
	}

	/** Room kept between the focused item and the screen's edge when scrolling to it, in px. */
	public static int edgeOffset = 40;

	/**
	 * The scale of the marked item when the helper draws the mark itself; unmarking scales back to
	 * 1f.
	 */
	private static final float FOCUS_SCALE = 1.07f;

	private ClassLogger logger = new ClassLogger(FocusHelper.class);
	private ViewGroup host;
	private FocusDelegate delegate;
	private FocusParentLayout.FocusListener focusListener;
	private HorizontalScrollView scrollView;
	/**
	 * Kept when the host loses focus so the next entry can return to it; only resetFocus clears
	 * it.
	 */
	private View focusedView;
	/**
	 * One-shot: the next focus gain consumes it.
	 */
	private View enterTarget;
	private boolean selectionEnabled = true;
	/**
	 * False for a FocusedGridView host, which draws its own frame and scale; the helper then only
	 * toggles selection.
	 */
	private boolean drawsMark;
	private Paint framePaint = new Paint();

	public FocusHelper(ViewGroup host, FocusDelegate delegate) {
		this.host = host;
		this.delegate = delegate;
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(4);
		framePaint.setColor(Color.WHITE);
		// ViewGroups skip their own drawing by default, and the host has to draw for the frame to
		// appear.
		host.setWillNotDraw(false);
		drawsMark = !(host instanceof FocusedGridView);
		if (delegate == null) {
			// A host that cannot take focus itself sees its items gain and lose it here, as when
			// the tab bar focuses its first item directly.
			host.getViewTreeObserver().addOnGlobalFocusChangeListener(new ViewTreeObserver.OnGlobalFocusChangeListener() {
				@Override
				public void onGlobalFocusChanged(View oldFocus, View newFocus) {
					View item = itemOf(newFocus);
					// The item != focusedView check avoids a second mark when the key handler has
					// already marked the item before requesting focus on it.
					if (item != null && item != focusedView) {
						enterFocus(item);
					} else if (item == null && itemOf(oldFocus) != null) {
						resetFocus();
					}
				}
			});
		}
	}

	public void setFocusListener(FocusParentLayout.FocusListener focusListener) {
		this.focusListener = focusListener;
	}

	public void setHorizontalScrollView(HorizontalScrollView scrollView) {
		this.scrollView = scrollView;
	}

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
	}

	/** The item to focus the next time the host gains focus, entering from the given side. */
	public void setEnterTarget(View view, FocusGridView.EnterType enterType) {
		logger.logDebug("enter target " + view + " from " + enterType);
		enterTarget = view;
	}

	/**
	 * On gain the target is chosen in order: the enter target, the delegate's first child, the
	 * last marked item, then the first visible child. On loss every mark comes off, but
	 * focusedView is kept.
	 */
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		if (gainFocus) {
			View target = enterTarget;
			// Cleared before use so that a later entry does not reuse it.
			enterTarget = null;
			if (target == null && delegate != null) {
				target = delegate.getFirstChild();
			}
			if (target == null) {
				target = focusedView != null ? focusedView : firstItem();
			}
			enterFocus(target);
		} else {
			unmarkAllBut(null);
			host.invalidate();
		}
	}

	/** Marks view as the focused item and scrolls it into sight. */
	public void enterFocus(View view) {
		// Null arrives when no target exists, such as a host with no visible child.
		if (view == null) {
			return;
		}
		// Clearing other marks first leaves only one item scaled; a view that is already marked
		// keeps its mark.
		unmarkAllBut(view);
		focusedView = view;
		// With selection disabled the item is still scaled and framed, but setSelected(false)
		// removes its selected state.
		view.setSelected(selectionEnabled);
		if (drawsMark) {
			scale(view, FOCUS_SCALE);
		}
		scrollTo(view);
		host.invalidate();
	}

	/** Puts the mark back on the item that had it. */
	public void restoreFocus() {
		// Does nothing when no item is remembered.
		enterFocus(focusedView);
	}

	/** Takes the mark off and forgets the item, so the next entry starts afresh. */
	public void resetFocus() {
		unmark(focusedView);
		focusedView = null;
		enterTarget = null;
		host.invalidate();
	}

	public void clearFocusState() {
		resetFocus();
	}

	public void resetScroll() {
		if (scrollView != null) {
			scrollView.smoothScrollTo(0, 0);
		}
	}

	public void drawFocus(Canvas canvas) {
		// The frame shows only while focus is inside the host, and never for an item that has been
		// detached from the view tree.
		if (!drawsMark || focusedView == null || !host.hasFocus() || focusedView.getParent() == null) {
			return;
		}
		Rect r = new Rect();
		focusedView.getDrawingRect(r);
		// Converts the item's rectangle into the host's coordinates, which is where the canvas
		// draws.
		host.offsetDescendantRectToMyCoords(focusedView, r);
		// The frame follows the item's scale about its centre.
		int dx = (int) (r.width() * (focusedView.getScaleX() - 1) / 2);
		int dy = (int) (r.height() * (focusedView.getScaleY() - 1) / 2);
		r.inset(-dx, -dy);
		canvas.drawRect(r, framePaint);
	}

	/**
	 * Moves the mark on a direction key, clicks the marked item on OK. Returns whether the key was
	 * used.
	 */
	public boolean handleKeyEvent(KeyEvent event) {
		// A full-screen player among the items takes the remote's key downs itself.
		if (host.getFocusedChild() instanceof HotplayCycleView && ((HotplayCycleView) host.getFocusedChild()).isFullScreen()) {
			// Key ups return false here and skip the rest of the method.
			return event.getAction() == KeyEvent.ACTION_DOWN && ((HotplayCycleView) host.getFocusedChild()).handleKeyDown(event);
		}
		int direction = directionOf(event.getKeyCode());
		if (direction == 0) {
			// A grid (a delegate) clicks its selected item itself, as OK does on a GridView.
			if (delegate == null && isOk(event.getKeyCode()) && host.isFocused() && focusedView != null) {
				// The click fires on the up, while the down is consumed as well, so nothing else
				// reacts to the same press.
				if (event.getAction() == KeyEvent.ACTION_UP) {
					focusedView.performClick();
				}
				return true;
			}
			return false;
		}
		// Direction keys move the mark on downs only, including the repeats of a held key; ups are
		// left unhandled.
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		// Without a delegate the move starts from the last marked item, which differs from the
		// view holding focus when the items cannot take focus.
		View current = delegate != null ? delegate.getCurrentChild() : focusedView;
		View next;
		if (delegate != null) {
			next = delegate.handleDirectionKey(current, event);
		} else {
			// When nothing is marked, FocusFinder starts from whatever holds focus inside the
			// host.
			View from = current != null ? current : host.findFocus();
			next = from == null ? null : FocusFinder.getInstance().findNextFocus(host, from, direction);
			// nearestItem covers children that FocusFinder cannot reach because they are not
			// focusable; from == host means there is no item to measure from.
			if (next == null && from != null && from != host) {
				next = nearestItem(from, direction);
			}
		}
		// A next view outside the host, whether from the delegate or from FocusFinder, is not
		// marked; the key is treated instead as reaching the edge.
		if (next != null && next != host && isInHost(next)) {
			enterFocus(next);
			// Items that cannot take focus get only the mark, and focus stays on the host.
			if (next.isFocusable()) {
				next.requestFocus();
			}
			return true;
		}
		// Up and down at the edge are not reported; for them the result depends only on the
		// delegate's intercept setting.
		if (focusListener != null && (direction == View.FOCUS_LEFT || direction == View.FOCUS_RIGHT)) {
			focusListener.onFocusTarget(direction == View.FOCUS_LEFT ? FocusEvents.KeyEndType.KEY_LEFT_END
					: FocusEvents.KeyEndType.KEY_RIGHT_END);
			return true;
		}
		// Without a delegate this is false, so an edge key is left to the rest of the key
		// dispatch.
		return delegate != null && delegate.isInterceptEnabled();
	}

	/**
	 * 0 means the key is not a direction key, since every View.FOCUS_* direction value is
	 * non-zero.
	 */
	private static int directionOf(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return View.FOCUS_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return View.FOCUS_RIGHT;
		case KeyEvent.KEYCODE_DPAD_UP:
			return View.FOCUS_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return View.FOCUS_DOWN;
		default:
			return 0;
		}
	}

	private static boolean isOk(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
	}

	private boolean isInHost(View view) {
		return itemOf(view) != null;
	}

	/** The host's child that holds view, or null. */
	private View itemOf(View view) {
		// Climbs the parents until it finds the ancestor whose parent is the host. It returns null
		// when it reaches the root, where getParent() is not a View, and it returns null for the
		// host itself.
		while (view != null && view.getParent() instanceof View) {
			if (view.getParent() == host) {
				return view;
			}
			view = (View) view.getParent();
		}
		return null;
	}

	/** The first visible child, for a host whose items are not focusable. */
	private View firstItem() {
		for (int i = 0; i < host.getChildCount(); i++) {
			if (host.getChildAt(i).getVisibility() == View.VISIBLE) {
				return host.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Among the host's visible children, the one nearest to from in the key's direction; used when
	 * the items cannot take focus themselves.
	 */
	private View nearestItem(View from, int direction) {
		// Only children lying wholly beyond from in the key's direction qualify. For RIGHT from an
		// item spanning 0–100, children starting at 120 and at 240 both qualify, and the one at
		// 120 wins when the two are level; a child that overlaps from horizontally is skipped.
		Rect fromRect = rectOf(from);
		View best = null;
		long bestDistance = Long.MAX_VALUE;
		for (int i = 0; i < host.getChildCount(); i++) {
			View child = host.getChildAt(i);
			if (child == from || child.getVisibility() != View.VISIBLE) {
				continue;
			}
			Rect r = rectOf(child);
			int dx = r.centerX() - fromRect.centerX();
			int dy = r.centerY() - fromRect.centerY();
			boolean ahead = (direction == View.FOCUS_LEFT && r.right <= fromRect.left)
					|| (direction == View.FOCUS_RIGHT && r.left >= fromRect.right)
					|| (direction == View.FOCUS_UP && r.bottom <= fromRect.top)
					|| (direction == View.FOCUS_DOWN && r.top >= fromRect.bottom);
			// Squared distance between centres, computed in long so that multiplying large offsets
			// cannot overflow.
			long distance = (long) dx * dx + (long) dy * dy;
			if (ahead && distance < bestDistance) {
				bestDistance = distance;
				best = child;
			}
		}
		return best;
	}

	private Rect rectOf(View view) {
		Rect r = new Rect();
		view.getDrawingRect(r);
		host.offsetDescendantRectToMyCoords(view, r);
		return r;
	}

	private void unmark(View view) {
		if (view != null) {
			view.setSelected(false);
			if (drawsMark) {
				scale(view, 1f);
			}
		}
	}

	/** Animates the item's scale through its own setScaleX/setScaleY, which a view may override. */
	private static void scale(View view, float scale) {
		// The animator starts from the view's current scale, so a key pressed mid-animation still
		// ends at the target size, after 150 ms.
		ObjectAnimator.ofPropertyValuesHolder(view, PropertyValuesHolder.ofFloat("scaleX", scale),
				PropertyValuesHolder.ofFloat("scaleY", scale)).setDuration(150).start();
	}

	/**
	 * Takes the mark off every item but keep: a grid's adapter also scales the cell it binds at the
	 * current position, which the helper did not mark.
	 */
	private void unmarkAllBut(View keep) {
		// Without a delegate only the remembered item can carry a mark, so it alone is cleared.
		if (delegate == null) {
			if (focusedView != keep) {
				unmark(focusedView);
			}
			return;
		}
		// A grid walks all its attached children, whoever marked them.
		for (int i = 0; i < host.getChildCount(); i++) {
			if (host.getChildAt(i) != keep) {
				unmark(host.getChildAt(i));
			}
		}
	}

	/** Scrolls the host's scroll view so the item shows with edgeOffset to spare. */
	private void scrollTo(View view) {
		if (scrollView == null || !isInHost(view)) {
			return;
		}
		Rect r = new Rect();
		view.getDrawingRect(r);
		// Coordinates relative to the scroll view's content, so they compare directly with
		// getScrollX().
		scrollView.offsetDescendantRectToMyCoords(view, r);
		int left = scrollView.getScrollX();
		int right = left + scrollView.getWidth();
		// With a 1000 px wide view scrolled to 0, an item ending at 980 gives 980 + 40 > 1000 and
		// scrolls right by 20. Scrolled to 300, an item starting at 250 scrolls by 250 − 40 − 300
		// = −90.
		if (r.right + edgeOffset > right) {
			scrollView.smoothScrollBy(r.right + edgeOffset - right, 0);
		} else if (r.left - edgeOffset < left) {
			scrollView.smoothScrollBy(r.left - edgeOffset - left, 0);
		}
	}
}
