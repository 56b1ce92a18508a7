/*
 * Robolectric tests of the private password. One sets it from the More tab through
 * SettingPrivatePwdActivity and PasswdInputActivity; the other checks that the My Cloud tab asks
 * for it. logIn builds the home activity and signs in as user 10001 before each test, and tearDown
 * logs out and stops StandIns. Digits are entered by clicking cells of the digital_keyboard
 * GridView. The stored password is written and read through PrefsHelper under
 * ToastUtil.getPasswdKey(), and both tests use the same home activity.
 */
package com.cyvolio.cloud.action.passwd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.cyvolio.cloud.SettingPrivatePwdActivity;
import com.cyvolio.cloud.StandIns;
import com.cyvolio.cloud.TVCloudActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.ToastUtil;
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
public class PasswdInputActivityTest {

    /**
     * Rebuilt by logIn before every test, so each test gets a fresh home activity with a signed-in
     * user.
     */
    private TVCloudActivity home;

    @Before
    public void logIn() throws Exception {
        StandIns.start();
        home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        UserManager.getInstance().loginWithUid("session", 10001, Settings.businessType);
        // Waits up to 50 rounds (about 5 s) for the login to land. The three extra rounds after it
        // let the home screen react to the new user.
        for (int i = 0; i < 50 && !UserManager.getInstance().isLogined(); i++) {
            idle(1);
        }
        idle(3);
    }

    @After
    public void tearDown() {
        UserManager.getInstance().logout(false, false);
        StandIns.stop();
    }

    /** More's private-password item: the password is typed twice and kept for the account. */
    @Test
    public void privatePasswordIsSetFromMore() throws Exception {
        home.switchTabs(TVCloudActivity.TAB_INDEX_MORE, false);
        idle(3);
        home.findViewById(R.id.imageView_private2).performClick();
        SettingPrivatePwdActivity setting = Robolectric.buildActivity(SettingPrivatePwdActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // The screen starts with the "closed" label, because no private password is set yet.
        assertEquals(setting.getString(R.string.private_pwd_close), text(setting, R.id.tv_private_open_close));

        setting.findViewById(R.id.iv_private_open_close).performClick();
        // The intent is kept because receiveResult below must be given the same request intent to
        // route the result back.
        Intent input = shadowOf(setting).getNextStartedActivity();
        PasswdInputActivity passwd = Robolectric.buildActivity(PasswdInputActivity.class, input).setup().get();
        type(passwd, "1234");
        // After the first four digits the tip changes to ask for them again. A matching second
        // entry then finishes the activity and stores the password.
        assertEquals(passwd.getString(R.string.private_pwd_input_tip_again), text(passwd, R.id.tv_private_pwd_input_tip));
        type(passwd, "1234");
        assertTrue(passwd.isFinishing());
        // The stored value is exactly the typed digits, read back under the same key the My Cloud
        // gate uses.
        assertEquals("1234", PrefsHelper.from(home).getString(ToastUtil.getPasswdKey(), null));

        // Results are not delivered between hand-built activities, so passwd's result code and
        // intent are passed to setting by hand. This triggers the toast and the finish asserted
        // next.
        shadowOf(setting).receiveResult(input, shadowOf(passwd).getResultCode(), shadowOf(passwd).getResultIntent());
        assertEquals("已开启隐私密码", ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
    }

    /** Entering My Cloud with a private password set asks for it: a wrong one is refused, the right one shows the list. */
    @Test
    public void myCloudAsksForThePrivatePassword() throws Exception {
        // Written before the tab switch, so the My Cloud tab finds a password already set when it
        // opens.
        PrefsHelper.from(home).putString(ToastUtil.getPasswdKey(), "1234");
        home.switchTabs(TVCloudActivity.TAB_INDEX_MYYUNBO, false);
        idle(3);
        View gate = home.findViewById(R.id.myyunbo_inputpwd);
        assertEquals(View.VISIBLE, gate.getVisibility());

        // A wrong entry, "1111", keeps the gate visible and changes its tip to the retry message.
        type(home, "1111");
        assertEquals(View.VISIBLE, gate.getVisibility());
        assertEquals(home.getString(R.string.private_pwd_wrong_input_again), text(home, R.id.tv_private_pwd_input_tip));

        type(home, "1234");
        assertEquals(View.GONE, gate.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.gridview_myyunbo).getVisibility());
    }

    private static void type(Activity screen, String digits) throws Exception {
        GridView keyboard = (GridView) screen.findViewById(R.id.digital_keyboard);
        for (char c : digits.toCharArray()) {
            // Maps each digit to a keyboard cell: '1' to '9' go to children 0 to 8, and '0' goes
            // to child 9. For example, '4' clicks child 3. Any other character gives an index with
            // no child, so getChildAt returns null.
            keyboard.getChildAt(c == '0' ? 9 : c - '1').performClick();
        }
        // Twenty rounds (about 2 s) let the screen handle the complete entry before anything is
        // asserted.
        idle(20);
    }

    /**
     * Assumes the view with that id is a TextView; any other view type throws ClassCastException.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
