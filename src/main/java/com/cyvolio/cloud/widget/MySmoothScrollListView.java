/*
 * List view in which D-pad up and down wrap between the first and last items, and left and right
 * presses are consumed. The item-selected listener keeps selectedPosition up to date, and the key
 * handling reads it.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class MySmoothScrollListView extends ListView {

	public MySmoothScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setFocusable(true);
		setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				selectedPosition = position;
				// The selected row is marked pressed as well as selected.
				view.setPressed(true);
				view.setSelected(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only key-down events are checked. At position 0, up jumps to the last item; at the
			// last item, down jumps to 0. Returning true keeps the base list from also moving.
			if (KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode()
					&& selectedPosition == 0) {
				setSelectionFromTop(getAdapter().getCount() - 1, 0);
				requestFocus(getAdapter().getCount() - 1);
				return true;
			} else if (KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode()
					&& selectedPosition == getAdapter().getCount() - 1) {
				setSelectionFromTop(0, 0);
				requestFocus(0);
				return true;
			} else if (KeyEvent.KEYCODE_DPAD_RIGHT == event.getKeyCode()
					|| KeyEvent.KEYCODE_DPAD_LEFT == event.getKeyCode()) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	public int selectPrevious() {
		// Only the field wraps; the list's own selection is untouched. With 5 items, 0 steps back
		// to 4 and 4 steps forward to 0.
		selectedPosition--;
		selectedPosition = selectedPosition < 0 ? getAdapter().getCount() - 1
				: selectedPosition;
		return selectedPosition;
	}

	public int selectNext() {
		selectedPosition++;
		selectedPosition = selectedPosition > getAdapter().getCount() - 1 ? 0
				: selectedPosition;
		return selectedPosition;
	}

	public int selectedPosition;
}
