/*
 * RelativeLayout that hands focus painting and key handling to a FocusHelper and stops arrow-key
 * navigation. dispatchDraw paints the helper's focus after the children, so it appears on top.
 * onFocusChanged forwards to the helper after the superclass has updated its focus state.
 */
package com.cyvolio.cloud.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cyvolio.cloud.util.ClassLogger;

public class LogoutFocusLayout extends RelativeLayout {
    FocusHelper focusHelper;
	ClassLogger logger = new ClassLogger(LogoutFocusLayout.class);

    public LogoutFocusLayout(Context context) {
        super(context);
        init();
    }

    public LogoutFocusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LogoutFocusLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        focusHelper = new FocusHelper(this, null);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction,
            Rect previouslyFocusedRect) {

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        focusHelper.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        focusHelper.drawFocus(canvas);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // All four D-pad directions are swallowed before the helper or the children see them, so
        // arrows cannot move focus here; other keys go to the helper first, then to normal
        // dispatch.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
        }

        if (focusHelper.handleKeyEvent(event))
            return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only logs the view a rightward focus search would choose; the key still goes to the
        // default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            View view = focusSearch(FOCUS_RIGHT);
            logger.logDebug("onKeyDown view is ===" + view);
        }
        return super.onKeyDown(keyCode, event);
    }

}
