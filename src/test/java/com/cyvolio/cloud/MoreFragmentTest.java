/*
 * Opens the home screen's More tab before every test and checks what its tiles start, building
 * each started activity from the intent that open() returns. press() sends only a key-down event
 * and then runs one second of looper time. The kept results are read back where they are stored:
 * settings through PrefsHelper, the device key through RemoteManager's instance and sign-in
 * through UserManager's, using VodListsTest's sign-in and idle helpers.
 */
package com.cyvolio.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cyvolio.cloud.action.deviceprivate.DevProtectActivity;
import com.cyvolio.cloud.action.login.LoginActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.remote.RemoteManager;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.cloud.widget.SettingCustomBtn;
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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MoreFragmentTest {

    /**
     * Built in openMore before each test. Every test reads its tiles and starts activities through
     * it.
     */
    private TVCloudActivity home;

    @Before
    public void openMore() throws Exception {
        StandIns.start();
        home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        // The tab is switched in code rather than by keys, and one second of looper time lets its
        // content load.
        home.switchTabs(TVCloudActivity.TAB_INDEX_MORE, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** The settings chosen from More are kept where the player reads them and shown checked next time; About shows the version. */
    @Test
    public void settingsChosenFromMoreAreKept() {
        // Each radio click stores its value at once, which the assertions below read without
        // closing the activity.
        SettingItemActivity settings = Robolectric.buildActivity(SettingItemActivity.class, open(R.id.imageView_Setting)).setup().get();
        settings.findViewById(R.id.radioResolution3).performClick();
        settings.findViewById(R.id.radioScreen3).performClick();
        settings.findViewById(R.id.radioSubtitle2).performClick();
        // The third resolution option stores 2, the third screen option 1 and the second subtitle
        // option 0. The -1 default shows that a value was never written.
        assertEquals(2, PrefsHelper.from(home).getInt("setting_resolution", -1));
        assertEquals(1, PrefsHelper.from(home).getInt("setting_screen", -1));
        assertEquals(0, PrefsHelper.from(home).getInt("setting_autosubtitle", -1));

        // A new settings screen, with no intent, reads the stored values back and checks the
        // matching buttons.
        SettingItemActivity again = Robolectric.buildActivity(SettingItemActivity.class).setup().get();
        for (int id : new int[] { R.id.radioResolution3, R.id.radioScreen3, R.id.radioSubtitle2 }) {
            assertTrue(((SettingCustomBtn) again.findViewById(id)).isChecked());
        }
        assertFalse(((SettingCustomBtn) again.findViewById(R.id.radioResolution2)).isChecked());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open(R.id.imageView_About)).setup().get();
        String version = ((TextView) home.findViewById(R.id.tv_version)).getText().toString();
        assertTrue(version.length() > 0);
        // About's first content child ends its text with a newline followed by the version shown
        // on the home tile.
        assertTrue(((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString().endsWith("\n" + version));
    }

    /** Multi-screen shows the device code; its menu leads to device protection, which the remote control then requires. */
    @Test
    public void deviceProtectionFromMultiScreenMenu() {
        MulScreenSetActivity screen = Robolectric.buildActivity(MulScreenSetActivity.class, open(R.id.mult_screen)).setup().get();
        assertEquals("设备码：" + ToastUtil.getDeviceCode(), ((TextView) screen.findViewById(R.id.dev_code)).getText().toString());
        // Only the down event is sent, and the popup can already be read right after it.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.sort_button).performClick();
        // The intent is read from the multi-screen activity's own shadow, since that activity
        // started DevProtectActivity.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DevProtectActivity.class.getName(), next.getComponent().getClassName());

        DevProtectActivity protect = Robolectric.buildActivity(DevProtectActivity.class, next).setup().get();
        // No device key is set before the lock button is clicked, so the check after it proves
        // that the click set the key.
        assertFalse(RemoteManager.getInstance().isDevKeySet());
        protect.findViewById(R.id.lockBtn).performClick();
        assertTrue(RemoteManager.getInstance().isDevKeySet());
    }

    /** Signed in, the account tile opens the account screen; OK on its 退出登录 signs out, and the tile asks to sign in. */
    @Test
    public void logoutFromAccountTile() throws Exception {
        VodListsTest.signIn(10001);
        TextView tile = (TextView) home.findViewById(R.id.textView1);
        // The tile shows the account id once the sign-in has reached the home screen, which may
        // take up to 100 rounds.
        for (int i = 0; i < 100 && !tile.getText().toString().equals("10001"); i++) {
            VodListsTest.idle();
        }
        assertEquals("10001", tile.getText().toString());
        LoginActivity account = Robolectric.buildActivity(LoginActivity.class, open(R.id.FrameLayout1)).setup().get();
        // OK lands on the focused 退出登录, which signs out and then finishes the account screen.
        VodListsTest.press(account, KeyEvent.KEYCODE_DPAD_CENTER);
        for (int i = 0; i < 100 && !account.isFinishing(); i++) {
            VodListsTest.idle();
        }
        assertTrue(account.isFinishing());
        assertFalse(UserManager.getInstance().isLogined());
        // The same tile on the already built home switches to the sign-in prompt without a
        // rebuild.
        assertEquals("请登录", tile.getText().toString());
    }

    /** DOWN from the tab bar marks More's first tile; a move takes the mark with it. */
    @Test
    public void onlyTheFocusedTileIsMarked() {
        View account = home.findViewById(R.id.FrameLayout1), history = home.findViewById(R.id.imageView_History);
        // Focusing this tab-bar view first gives Down a starting point above More's tiles.
        home.findViewById(R.id.imageView5).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        // A tile counts as marked when it is selected and scaled above 1.
        assertTrue(account.isSelected() && account.getScaleX() > 1f);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(history.isSelected() && history.getScaleX() > 1f);
        assertFalse(account.isSelected() || account.getScaleX() > 1f);
    }

    private void press(int key) {
        // Only the down event is dispatched, and one second of looper time lets the focus move and
        // the scaling finish.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Intent open(int item) {
        // Clicking the tile records the intent that home started, and that intent is returned for
        // the test to build the activity.
        home.findViewById(item).performClick();
        return shadowOf(home).getNextStartedActivity();
    }
}
