/*
 * Prepares the Robolectric process before each test and stops the server after it. start warms
 * native graphics, points the app's host properties at the server address, and fakes storage and
 * input mode. It then wires DownloadService for binding and starts StandInServer last. stop only
 * stops the server. mediaPlayable is called on its own by tests that play, before a player sets
 * its data source.
 */
package com.cyvolio.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.cyvolio.cloud.service.DownloadService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import com.cyvolio.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * Brings up what the host stands in for: the stand-in server of stubs/ (reached through the hosts
 * file that the JVM is given), the code's fixed addresses pointed at this machine, mounted storage with room,
 * the TV's keys-only input, and the service that the app binds, created as Android would create it.
 */
public class StandIns {

    public static void start() {
        warmUpGraphics();
        String address = System.getProperty("standin.address", "127.0.0.1");
        System.setProperty("simplemediaplayer.host", address);
        System.setProperty("pingan.demo.server", address + ":8080");
        // Robolectric's file system reports no free space unless told otherwise.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        // Mounted external storage goes with the free space registered above, for code that looks
        // at storage before writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A TV has no touch screen: its windows are out of touch mode, so focus follows the keys.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DownloadService.class);
        // The service is taken through onCreate and onStartCommand with flags 0 and start id 1, as
        // a started service would be.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
        // The binder from onBind is registered for the DownloadService component, so a bindService
        // for it is answered with this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(intent));
        StandInServer.start();
    }

    /**
     * Robolectric's native graphics set up their JNI class table on first use; when that first use
     * is on several image-loading threads at once it can abort the JVM. A device has it from boot:
     * do it here, on the main thread, before the app's threads start.
     */
    private static void warmUpGraphics() {
        try {
            // A 1x1 bitmap is written as a PNG and decoded back through a file descriptor, so both
            // encode and decode run once here; the temp file is deleted afterwards.
            File file = File.createTempFile("warmup", ".png");
            FileOutputStream out = new FileOutputStream(file);
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            FileInputStream in = new FileInputStream(file);
            BitmapFactory.decodeFileDescriptor(in.getFD());
            in.close();
            file.delete();
        } catch (IOException e) {
            // An I/O failure ends setup here as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /** As a device plays media: every source is playable, this long, prepared after this delay (Robolectric's media shadows). */
    public static void mediaPlayable(final int durationMillis, final int preparationMillis) {
        // The provider is static in ShadowMediaPlayer and ignores the source, so every player that
        // asks for media info afterwards gets the same duration and preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(durationMillis, preparationMillis);
            }
        });
    }

    public static void stop() {
        StandInServer.stop();
    }
}
