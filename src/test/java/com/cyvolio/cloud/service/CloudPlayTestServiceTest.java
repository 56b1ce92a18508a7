/*
 * Checks that CloudPlayTestService, once created, writes login callbacks to a text log under
 * StorageUtil.getStoragePath().
 */
package com.cyvolio.cloud.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.util.Settings;
import com.cyvolio.cloud.util.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CloudPlayTestServiceTest {

    /** While the test service runs, each login callback is written to its log. */
    @Test
    public void loginCallbackIsLogged() throws Exception {
        // Only create is run, so the service is up before the login whose callback it should log.
        ServiceController<CloudPlayTestService> service = Robolectric.buildService(CloudPlayTestService.class).create();
        UserManager.getInstance().loginWithUid("session", 10002, Settings.businessType);
        File file = new File(StorageUtil.getStoragePath() + "CLOUDPLAY/LOG/测试日志问题.txt");
        String log = "";
        // Polls up to 50 times, idling the looper and sleeping 100 ms each time, until the
        // callback line appears.
        for (int i = 0; i < 50 && !log.contains("LOGIN_CALL_BACK"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
            log = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        }
        // The service is destroyed and the user logged out before the assertion, so a failure
        // leaves neither one behind for other tests.
        service.destroy();
        UserManager.getInstance().logout(false, false);
        // The log text is the failure message, and both the callback name and userid=10002 must
        // appear.
        assertTrue(log, log.contains("LOGIN_CALL_BACK") && log.contains("userid=10002"));
    }
}
