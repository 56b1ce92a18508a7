package com.cyvolio.cloud.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cyvolio.cloud.MergePlayActivity;
import com.cyvolio.cloud.StandIns;
import com.cyvolio.cloud.TVCloudActivity;
import com.cyvolio.cloud.action.deviceprivate.DevProtectActivity;
import com.cyvolio.cloud.manager.UserManager;
import com.cyvolio.cloud.player.MovieDetail;
import com.cyvolio.cloud.util.PrefsHelper;
import com.cyvolio.cloud.util.ToastUtil;
import com.cyvolio.tvcloud.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A phone on the network drives the TV through the mini HTTP server that the home screen starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class RemoteHttpHandlerTest {

    /**
     * Home screen that starts the server; its main_syn view becomes visible after hello and gone
     * after coordinate_interrupt.
     */
    private TVCloudActivity home;
    /**
     * Port taken from the running server's socket, so the tests do not depend on a fixed number.
     */
    private int port;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        // The server exists only once setup() has taken the activity through its start.
        home = Robolectric.buildActivity(TVCloudActivity.class).setup().get();
        // Android answers getRunningTasks with the caller's own task; Robolectric with none unless told.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = home.getComponentName();
        shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Reading the port also asserts that the home screen started a server at all.
        port = serverSocket().getLocalPort();
    }

    @After
    public void tearDown() throws Exception {
        // The process ends on a device; here the listening socket is closed so that the next test can bind.
        serverSocket().close();
        // server is static and outlives the activity, so it is cleared; the next setUp then finds
        // only a server that its own home screen started.
        Field server = RemoteHttpHandler.class.getDeclaredField("server");
        server.setAccessible(true);
        server.set(null, null);
        StandIns.stop();
    }

    @Test
    public void phoneSaysHelloPlaysAMovieAndLeaves() throws Exception {
        // hello registers the phone by devicename, and devstate reports close while device
        // protection is off.
        JSONObject hello = post("{\"command\":\"hello\",\"devicename\":\"phone\"}");
        assertEquals(0, hello.getInt("rtn"));
        assertEquals("close", hello.getString("devstate"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_syn).getVisibility());

        // All fields go as strings, and the answer echoes playid 7.
        JSONObject play = post("{\"command\":\"coordinate_play\",\"play_type\":\"2\",\"movie_type\":\"movie\",\"movieid\":\"1001\","
                + "\"submovieid\":\"1001_1\",\"episode\":\"1\",\"fileName\":\"星河彼岸\",\"playid\":\"7\",\"userid\":\"10001\",\"sessiondid\":\"s1\"}");
        assertEquals(0, play.getInt("rtn"));
        assertEquals(7, play.getInt("playid"));
        // The play command starts MergePlayActivity, whose movie_list extra holds MovieDetail
        // objects; the first one carries the movieid that was sent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MergePlayActivity.class.getName(), started.getComponent().getClassName());
        MovieDetail movie = (MovieDetail) started.getExtras().getParcelableArrayList("movie_list").get(0);
        assertEquals("1001", movie.movieId);

        // coordinate_interrupt from the same devicename hides main_syn again.
        assertEquals(0, post("{\"command\":\"coordinate_interrupt\",\"devicename\":\"phone\"}").getInt("rtn"));
        assertEquals(View.GONE, home.findViewById(R.id.main_syn).getVisibility());
    }

    @Test
    public void phoneLogsTheTvInAndOut() throws Exception {
        // Here userid is a number, with business_type 1; on success the TV is signed in through
        // UserManager as that user.
        JSONObject login = post("{\"command\":\"coordinate_login\",\"userid\":10002,\"sessiondid\":\"s2\",\"business_type\":1}");
        assertEquals(0, login.getInt("rtn"));
        assertEquals("success", login.getString("msg"));
        assertTrue(UserManager.getInstance().isLogined());
        assertEquals(10002, UserManager.getInstance().getUserId());

        // coordinate_logout leaves UserManager signed out.
        JSONObject logout = post("{\"command\":\"coordinate_logout\",\"userid\":10002}");
        assertEquals(0, logout.getInt("rtn"));
        assertEquals("success", logout.getString("msg"));
        assertFalse(UserManager.getInstance().isLogined());
    }

    /** Unreadable commands get the error json; a protected TV wants its device code. */
    @Test
    public void commandsAreCheckedBeforeTheyAct() throws Exception {
        // A body without command gets rtn -9 and msg json_error before any command runs.
        JSONObject noCommand = post("{\"version\":\"1\"}");
        assertEquals(-9, noCommand.getInt("rtn"));
        assertEquals("json_error", noCommand.getString("msg"));

        // With device protection turned on in the preferences, hello needs a devicecode: a missing
        // code gives -6 and a wrong one gives -7.
        PrefsHelper.from(home).putBoolean(DevProtectActivity.IFSET_DEV_PROCTECT_KEY, true);
        assertEquals(-6, post("{\"command\":\"hello\"}").getInt("rtn"));
        assertEquals(-7, post("{\"command\":\"hello\",\"devicecode\":\"x\"}").getInt("rtn"));
        // Only the code from ToastUtil.getDeviceCode is accepted, and devstate then reads open.
        JSONObject open = post("{\"command\":\"hello\",\"devicecode\":\"" + ToastUtil.getDeviceCode() + "\"}");
        assertEquals(0, open.getInt("rtn"));
        assertEquals("open", open.getString("devstate"));
    }

    /**
     * Reaches the private static server field and then its serverSocket field by reflection; fails
     * when no server was started.
     */
    private static ServerSocket serverSocket() throws Exception {
        Field server = RemoteHttpHandler.class.getDeclaredField("server");
        server.setAccessible(true);
        Object thread = server.get(null);
        assertNotNull("the home screen started no remote server", thread);
        Field socket = thread.getClass().getDeclaredField("serverSocket");
        socket.setAccessible(true);
        return (ServerSocket) socket.get(thread);
    }

    /** Sends a command as the phone does, while the TV's main looper runs. */
    private JSONObject post(final String json) throws Exception {
        // One-element array so that the anonymous thread can hand its answer back.
        final String[] answer = new String[1];
        // The request runs on its own thread because the test thread has to keep idling the main
        // looper in the meantime.
        Thread phone = new Thread() {
            public void run() {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
                    // setDoOutput(true) makes HttpURLConnection send the body as a POST.
                    c.setDoOutput(true);
                    OutputStream out = c.getOutputStream();
                    out.write(json.getBytes("UTF-8"));
                    out.close();
                    InputStream in = c.getInputStream();
                    // The \A delimiter makes next() return the whole body as one token.
                    answer[0] = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                    in.close();
                } catch (Exception e) {
                    // On failure answer[0] stays null, and the assertion below names the command.
                    e.printStackTrace();
                }
            }
        };
        phone.start();
        // Up to 200 rounds of 50 ms looper time and a 50 ms join, about 10 s in all; the loop ends
        // as soon as the phone thread finishes.
        for (int i = 0; i < 200 && phone.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            phone.join(50);
        }
        // A last idle runs anything that was posted just before the answer went out.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("no answer to " + json, answer[0]);
        return new JSONObject(answer[0]);
    }
}
