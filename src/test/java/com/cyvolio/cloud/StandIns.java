package com.cyvolio.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.cyvolio.cloud.service.DownloadService;
import com.cyvolio.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Brings up what the host stands in for: the stand-in server of stubs/ (reached through the hosts
 * file that the JVM is given), the code's fixed addresses pointed at this machine, mounted storage with room,
 * the TV's keys-only input, and the service that the app binds, created as Android would create it.
 */
public class StandIns {

    public static void start() {
        System.setProperty("simplemediaplayer.host", "127.0.0.1");
        System.setProperty("pingan.demo.server", "127.0.0.1:8080");
        // Robolectric's file system reports no free space unless told otherwise.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A TV has no touch screen: its windows are out of touch mode, so focus follows the keys.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadService.class);
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(intent));
        StandInServer.start();
    }

    public static void stop() {
        StandInServer.stop();
    }
}
