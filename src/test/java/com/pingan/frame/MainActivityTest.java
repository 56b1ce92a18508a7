/*
 * Runs MainActivity's three demo buttons through the key path of a remote. press gives a button
 * focus, sends DPAD_CENTER down and up, then checks that it is disabled and waits until it is
 * enabled again. Each test then compares what the activity shows, a toast text or the ImageView's
 * bitmap, with the bytes served() reads straight from PICTURE. StandIns is started before the
 * activity is built and stopped after each test.
 */
package com.pingan.frame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ImageView;

import com.cyvolio.cloud.StandIns;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The demo's buttons, each pressed with OK, against the stand-in server that the start uses. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainActivityTest {

    /**
     * Address whose bytes served() fetches as the reference for the download and bitmap checks.
     */
    private static final String PICTURE = "http://files.example/localredad2012070-3.jpg";

    private MainActivity activity;

    @Before
    public void setUp() {
        StandIns.start();
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        StandIns.stop();
    }

    /** The action button posts the demo's JSON to the server its setting names and shows the result. */
    @Test
    public void actionButtonPostsAndShowsResult() throws Exception {
        Button button = press(R.id.btn_http_action);
        // Success is read from the latest toast, and the button's text is back to its own label
        // afterwards.
        assertEquals(activity.getString(R.string.http_action_success), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.http_action), button.getText().toString());
    }

    /** The download button saves the served file and names where. */
    @Test
    public void downloadButtonSavesTheFile() throws Exception {
        press(R.id.btn_http_download);
        String done = activity.getString(R.string.http_download_success);
        // The toast is the success text followed by the saved file's path, which is cut off and
        // read back.
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(done));
        // The saved bytes must equal the bytes served() fetches directly.
        assertArrayEquals(served(), Files.readAllBytes(new File(toast.substring(done.length())).toPath()));
    }

    /** The bitmap button shows the served picture. */
    @Test
    public void bitmapButtonShowsThePicture() throws Exception {
        press(R.id.btn_http_bitmap);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.img_view)).getDrawable()).getBitmap();
        byte[] served = served();
        Bitmap picture = BitmapFactory.decodeByteArray(served, 0, served.length);
        // The shown bitmap must match the width and height of the picture decoded from the served
        // bytes.
        assertEquals(picture.getWidth(), shown.getWidth());
        assertEquals(picture.getHeight(), shown.getHeight());
    }

    /** Focuses the button, presses OK and waits (up to 10 s) until the answer enables it again. */
    private Button press(int id) throws InterruptedException {
        Button button = (Button) activity.findViewById(id);
        // Focus lets the DPAD_CENTER key events sent to the activity reach this button.
        button.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        // The press disables the button at once, before any answer has come.
        assertTrue(!button.isEnabled());
        // Up to 1000 rounds of a 10 ms sleep and a looper idle, about 10 s, for the answer to be
        // handled on the main thread.
        for (int i = 0; i < 1000 && !button.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
        return button;
    }

    private static byte[] served() throws Exception {
        // Reads the whole body at once, and finally closes the stream even when reading fails.
        InputStream in = new URL(PICTURE).openStream();
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
