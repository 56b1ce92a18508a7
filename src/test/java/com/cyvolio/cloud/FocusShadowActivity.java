/*
 * Shadows every Activity so getCurrentFocus() reports the view focus has actually moved to in the
 * real window. The screens' key handling therefore follows the focus changes the tests cause.
 */
package com.cyvolio.cloud;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host part: Android's Activity.getCurrentFocus() answers the window's focused view; Robolectric's
 * ShadowActivity answers only what a test set by hand. The screens read it to route the remote's
 * keys (src/test/resources/robolectric.properties gives it to every run).
 */
@Implements(Activity.class)
public class FocusShadowActivity extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected View getCurrentFocus() {
        // The window can be null, and then null is returned instead of reading its focus.
        return activity.getWindow() == null ? null : activity.getWindow().getCurrentFocus();
    }
}
