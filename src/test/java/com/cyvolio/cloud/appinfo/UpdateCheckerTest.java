/*
 * Robolectric tests of the update check that the home activity runs at startup. The installed
 * versionName is changed through Robolectric's package manager shadow, and the tests watch for the
 * offer dialog with waitForDialog. An installed version older than the server's brings an offer,
 * the offered version itself brings none, and 0.9 brings the forced form, in which the second
 * button is hidden.
 */
package com.cyvolio.cloud.appinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.RuntimeEnvironment;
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
        // No explicit check is called here; the dialog comes from the check that the home activity
        // starts on its own.
        Dialog offer = waitForDialog();
        String text = ((TextView) offer.findViewById(R.id.upinfo)).getText().toString();
        assertTrue(text, text.contains("发现新版本:1.1.0"));
        offer.dismiss();

        // Sets the installed version to the one just offered, so the next check finds nothing
        // newer.
        shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName()).versionName = "1.1.0";
        // Clears Robolectric's record of the latest dialog. Without this, waitForDialog would
        // return the dismissed offer at once.
        ShadowDialog.reset();
        new UpdateChecker(home).checkUpdate();
        // null here means no dialog appeared during the full wait of about 3 s.
        assertEquals(null, waitForDialog());
    }

    /** A version the server no longer serves gets a forced update (type 3): upgrading stays possible, "don't remind" does not. */
    @Test
    public void forcedUpdateKeepsTheUpgradeButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the startup check already reads 0.9.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
        Robolectric.buildActivity(TVCloudActivity.class).setup();
        Dialog offer = waitForDialog();
        String text = ((TextView) offer.findViewById(R.id.upinfo)).getText().toString();
        assertTrue(text, text.contains("您必须升级到新版后才能正常使用"));
        assertEquals(View.VISIBLE, offer.findViewById(R.id.greenbtn).getVisibility());
        // INVISIBLE, not GONE, is asserted, so a button that is removed from the layout would also
        // fail this test.
        assertEquals(View.INVISIBLE, offer.findViewById(R.id.redbtn).getVisibility());
    }

    /**
     * Polls for up to 30 rounds, about 3 s of looper time plus 3 s of wall time. It returns the
     * latest dialog, or null if none was shown.
     */
    private static Dialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return ShadowDialog.getLatestDialog();
    }
}
