/*
 * Walks from the home screen to installing a recommended app on a 1280 by 720 landscape screen. It
 * opens More, follows the app recommendation entry, picks the second of three apps, and presses
 * download on its detail page. Each started activity is built by hand from the intent the previous
 * one recorded. idle lets background threads and the main looper progress until the expected state
 * appears.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.cyvolio.cloud.widget.MoveFrameGridView;
import com.cyvolio.tvcloud.R;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AppDetailActivityTest {

    @Before
    public void setUp() {
        StandIns.start();
        // the host's part (a TV's storage is mounted); StandIns should do this
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** More's app item lists the server's apps; an app's page downloads its package and hands it to the installer. */
    @Test
    public void recommendedAppIsDownloadedAndInstalled() throws Exception {
        TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        home.switchTabs(TVCloudActivity.TAB_INDEX_MORE, false);
        idle(3);
        home.findViewById(R.id.app_recommend).performClick();
        AppRecommendActivity apps = Robolectric.buildActivity(AppRecommendActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        MoveFrameGridView grid = (MoveFrameGridView) apps.findViewById(R.id.gridview_content);
        // Up to 50 rounds, about 5 s of real and looper time, for the list to load and the grid to
        // get its adapter.
        for (int i = 0; i < 50 && grid.getAdapter() == null; i++) {
            idle(1);
        }
        assertEquals(3, grid.getAdapter().getCount());
        // Position 1 is the second app, whose detail page must show the name checked below.
        grid.performItemClick(null, 1, 0);

        AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, shadowOf(apps).getNextStartedActivity()).setup().get();
        assertEquals("天气早知道", ((TextView) detail.findViewById(R.id.tv_app_name)).getText().toString());
        detail.findViewById(R.id.bt_app_download).performClick();
        // Waits up to 50 rounds for the page to finish; the install intent it started is then read
        // and checked.
        for (int i = 0; i < 50 && !detail.isFinishing(); i++) {
            idle(1);
        }
        Intent install = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertTrue(apk.length() > 0);
        assertTrue(detail.isFinishing());
    }

    /**
     * Each step moves the main looper's clock 100 ms and also sleeps 100 ms of real time for
     * threads off the main looper.
     */
    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
