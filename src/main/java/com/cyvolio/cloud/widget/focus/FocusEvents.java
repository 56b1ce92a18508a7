/*
 * Declares a single-callback contract, with an enum naming which horizontal edge, left or right,
 * was reached.
 */
package com.cyvolio.cloud.widget.focus;

/**
 * Told when the remote's left or right key reaches the edge of a tab's content, so the host can
 * move to the next tab.
 */
public interface FocusEvents {

	public enum KeyEndType {
		KEY_LEFT_END, KEY_RIGHT_END
	}

	void onKeyEndEvent(KeyEndType keyEndType);
}
