/*
 * Checks that DownloadEngine.getInstance loads the native engine, sets the static engineReady flag
 * and returns one shared instance.
 */
package com.cyvolio.cloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadEngineTest {

    @Test
    public void getInstanceLoadsTheNativeEngineOnce() {
        DownloadEngine engine = DownloadEngine.getInstance();
        assertTrue(DownloadEngine.engineReady);
        // A second call returns the same object, so the load happens only once.
        assertSame(engine, DownloadEngine.getInstance());
        // the native libraries answer the engine's calls (DownloadService sets the network type)
        assertEquals(0, engine.setNetType(1));
    }
}
