/*
 * Replaces Resources.getBoolean under Robolectric: config_defaultInTouchMode reads false, and
 * every other id is answered by the real method through a Direct reflector.
 */
package com.cyvolio.cloud;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host part: a TV's framework says config_defaultInTouchMode is false (it has no touch screen), so
 * a view that asks for focus before its window is laid out gets it; Robolectric's framework says
 * true. src/test/resources/robolectric.properties gives it to every run.
 */
@Implements(Resources.class)
public class TvShadowResources extends ShadowResources {

    @RealObject
    private Resources resources;

    @Implementation
    protected boolean getBoolean(int id) {
        // The id is checked first, so for the touch-mode id the real resources are never asked.
        // Any other id, such as a boolean the app defines, returns exactly what Robolectric's
        // Resources would.
        return id != com.android.internal.R.bool.config_defaultInTouchMode && reflector(ResourcesDirect.class, resources).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesDirect {
        @Direct
        boolean getBoolean(int id);
    }
}
