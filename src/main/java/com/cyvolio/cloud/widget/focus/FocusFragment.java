/*
 * Keeps, for a support-library Fragment, the side from which focus entered, in three protected
 * fields that setEnterDirection always sets together and logs. resetEnterState, restoreEnterState
 * and updateFocusState all put the direction back to none, and getIndexState reads it back.
 * Subclasses must say how they give up focus.
 */
package com.cyvolio.cloud.widget.focus;

import android.support.v4.app.Fragment;

import com.cyvolio.cloud.util.LogUtil;

/**
 * A tab of the home screen. The host tells it from which side focus comes in (setEnterDirection)
 * before showing it, so the tab can put focus on its near edge; the tab resets the direction once
 * it has used it.
 */
public abstract class FocusFragment extends Fragment {

	public enum EnterDirection {
		ENTER_FLAGMENT_NONE, ENTER_FLAGMENT_LEFT, ENTER_FLAGMENT_RIGHT
	}

	/** The side focus comes in from; the tabs read it under these three names. */
	protected EnterDirection enterDirection = EnterDirection.ENTER_FLAGMENT_NONE;
	/**
	 * All three fields start at none and are only written together, so they always hold the same
	 * value.
	 */
	protected EnterDirection enterFragmentState = EnterDirection.ENTER_FLAGMENT_NONE;
	protected EnterDirection enterState = EnterDirection.ENTER_FLAGMENT_NONE;

	/** The tab's name in the log. */
	protected String fragmentName = getClass().getSimpleName();

	public void setEnterDirection(EnterDirection direction) {
		LogUtil.logDebug(fragmentName, "enter from " + direction);
		enterDirection = direction;
		enterFragmentState = direction;
		enterState = direction;
	}

	public EnterDirection getIndexState() {
		return enterState;
	}

	public void resetEnterState() {
		// Resetting goes through setEnterDirection, so every reset is logged as an entry from
		// none.
		setEnterDirection(EnterDirection.ENTER_FLAGMENT_NONE);
	}

	public void restoreEnterState() {
		// As shown here, restoring and updating do the same as a reset.
		resetEnterState();
	}

	public void updateFocusState() {
		resetEnterState();
	}

	/** Takes focus away from the tab's content, when focus goes back to the tab bar. */
	public abstract void clearFocus();
}
