/*
 * Robolectric tests on a landscape 1280x720 configuration that sign a user in two ways and then
 * check the shared UserManager singleton. The first signs in by QR login, opened from the home
 * activity's My Cloud tab. The second uses the login form's user name and password. setUp starts
 * StandIns before each test, and tearDown logs out before stopping them, so no login carries over
 * into the next test. The idle helper advances the main looper's clock and also sleeps in real
 * time, so that both looper tasks and anything waiting on wall time get to run.
 */
package com.cyvolio.cloud.action.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvolio.cloud.StandIns;
import com.cyvolio.cloud.TVCloudActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.tvcloud.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class LoginActivityTest {

    @Before
    public void setUp() {
        StandIns.start();
    }

    @After
    public void tearDown() {
        // Logging out clears the singleton's login, so the next test's isLogined checks start from
        // false.
        UserManager.getInstance().logout(false, false);
        StandIns.stop();
    }

    /** My Cloud's login entry opens the QR login; the phone scans and confirms, and the TV is logged in as that user, no member. */
    @Test
    public void qrLoginFromMyCloudLogsIn() throws Exception {
        TVCloudActivity home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        // The second argument is false. idle(5) then gives the tab about 500 ms of looper time and
        // 500 ms of wall time to settle before its views are clicked.
        home.switchTabs(TVCloudActivity.TAB_INDEX_MYYUNBO, false);
        idle(5);
        home.findViewById(R.id.layout_me).performClick();
        // Robolectric records started activities instead of launching them, so the intent is taken
        // here and the LoginActivity is built from it by hand.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Polls for up to 100 rounds (about 10 s of wall time) until the login screen finishes
        // itself. The assertion below fails if it never does.
        for (int i = 0; i < 100 && !login.isFinishing(); i++) {
            idle(1);
        }
        assertTrue(login.isFinishing());
        UserManager users = UserManager.getInstance();
        assertTrue(users.isLogined());
        // Either of two user ids is accepted, so the test does not depend on which one the QR
        // confirmation produces.
        assertTrue(users.getUserId() == 10001 || users.getUserId() == 10002);
        assertFalse(users.getMemberInfo().isVip);

        home.switchTabs(TVCloudActivity.TAB_INDEX_MORE, false);
        idle(5);
        // The More tab's textView1 must show the id as plain digits, for example 10001 becomes
        // "10001".
        assertEquals(String.valueOf(users.getUserId()), ((TextView) home.findViewById(R.id.textView1)).getText().toString());
    }

    /** The form's account (a user name) and password sign in as that user; the QR login, not waited for, plays no part. */
    @Test
    public void passwordLoginSignsInAsTheAccount() throws Exception {
        // Built with create, start and resume only, not setup, so the visible and post-create
        // steps are not run.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).create().start().resume().get();
        ((EditText) login.findViewById(R.id.editTextLoginUsername)).setText("viewer02");
        ((EditText) login.findViewById(R.id.editTextLoginPassword)).setText("secret");
        login.findViewById(R.id.RelativeLayoutLoginButton).performClick();
        UserManager users = UserManager.getInstance();
        // Waits with plain sleeps and no looper idling, for up to 50 × 100 ms. This means the
        // login state is expected to change without the main looper running.
        for (int i = 0; i < 50 && !users.isLogined(); i++) {
            Thread.sleep(100);
        }
        assertTrue(users.isLogined());
        assertEquals(10002, users.getUserId());
        assertFalse(users.getMemberInfo().isVip);
        // One idle round lets the toast and the finish that were posted to the main looper run
        // before they are asserted.
        idle(1);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }

    /**
     * Each step advances the paused main looper by 100 ms, running the tasks that fall due, then
     * sleeps 100 ms of real time. A step count of 0 does nothing.
     */
    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
