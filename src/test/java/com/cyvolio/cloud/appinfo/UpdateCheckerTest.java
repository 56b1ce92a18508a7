package com.cyvolio.cloud.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.cyvolio.cloud.StandIns;
import com.cyvolio.cloud.TVCloudActivity;
import com.cyvolio.tvcloud.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class UpdateCheckerTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** Home asks the update server at start: a newer version is offered; once it is installed, nothing is. */
    @Test
    public void updateIsOfferedOnlyForANewerVersion() throws Exception {
        TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        Dialog offer = waitForDialog();
        String text = ((TextView) offer.findViewById(R.id.upinfo)).getText().toString();
        assertTrue(text, text.contains("发现新版本:1.1.0"));
        offer.dismiss();

        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionName = "1.1.0";
        ShadowDialog.reset();
        new UpdateChecker(home).checkUpdate();
        assertEquals(null, waitForDialog());
    }

    private static Dialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return ShadowDialog.getLatestDialog();
    }
}
