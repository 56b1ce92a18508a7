/*
 * Covers three ToastUtil helpers. It converts between seconds and colon-separated time text, and
 * builds preference keys for a private password from the USERID_MD5 value in xl_share_sp. It also
 * checks the network state from the active network of ConnectivityManager, which the Robolectric
 * shadow sets here. The key and network tests call ToastUtil.init with the application first.
 */
package com.cyvolio.cloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToastUtilTest {

    @Test
    public void formatsAndReadsBackPlayTimes() {
        // 3723 s is 1 h, 2 min and 3 s, and each field is written with two digits.
        assertEquals("01:02:03", ToastUtil.formatTime(3723));
        // Negative seconds give zero.
        assertEquals("00:00:00", ToastUtil.formatTime(-5));
        assertEquals(3723, ToastUtil.parseTime("01:02:03"));
        // 100000 s is 27 h 46 min 40 s, and the round trip returns 100000, so hours past 24 are
        // kept.
        assertEquals(100000, ToastUtil.parseTime(ToastUtil.formatTime(100000)));
        // Two fields are read as minutes and seconds: 12 × 60 + 34 = 754.
        assertEquals(754, ToastUtil.parseTime("12:34"));
        // A non-numeric field makes the whole result 0, and so does null.
        assertEquals(0, ToastUtil.parseTime("1:xx:03"));
        assertEquals(0, ToastUtil.parseTime(null));
    }

    @Test
    public void eachAccountHasItsOwnPrivatePasswordKey() {
        Application app = RuntimeEnvironment.getApplication();
        ToastUtil.init(app);
        // The key follows the USERID_MD5 long in xl_share_sp, which is written directly here;
        // commit makes it visible at once.
        app.getSharedPreferences("xl_share_sp", Context.MODE_PRIVATE).edit().putLong("USERID_MD5", 7).commit();
        String first = ToastUtil.getPasswdKey();
        // getPrivatePwdKey gives the same key, and the status key appends _status to it.
        assertEquals(first, ToastUtil.getPrivatePwdKey());
        assertEquals(first + "_status", ToastUtil.getPasswdStatusKey());
        app.getSharedPreferences("xl_share_sp", Context.MODE_PRIVATE).edit().putLong("USERID_MD5", 8).commit();
        assertNotEquals(first, ToastUtil.getPasswdKey());
        // The key is private_pwd_ followed by 32 lower-case hex digits.
        assertTrue(ToastUtil.getPasswdKey().matches("private_pwd_[0-9a-f]{32}"));
    }

    @Test
    public void networkChecksFollowTheActiveNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        ToastUtil.init(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network counts as available and as mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ToastUtil.isNetworkAvailable());
        assertTrue(ToastUtil.isMobileNet(app));
        // An active Wi-Fi network that is disconnected does not count as connected.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(ToastUtil.isNetworkConnected(app));
        // With no active network at all, nothing is available and getNetType returns -1.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(ToastUtil.isNetworkAvailable(app));
        assertEquals(-1, ToastUtil.getNetType(app));
    }
}
