package com.pingan.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainActivityTest {

    private String body;
    private int status = 200;

    /** The action button posts the demo's JSON to the server its setting names and shows the result; an HTTP error shows failure. */
    @Test
    public void actionButtonPostsAndShowsResult() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mtp-web/p1/op_query_public_key.htm", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
                byte[] answer = "{\"publicKey\":\"k\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(status, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        System.setProperty("pingan.demo.server", "127.0.0.1:" + server.getAddress().getPort());
        try {
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            Button button = (Button) activity.findViewById(R.id.btn_http_action);
            clickAndWait(button);
            assertTrue(body.contains("OP_QUERY_PUBLIC_KEY"));
            assertEquals(activity.getString(R.string.http_action_success), ShadowToast.getTextOfLatestToast());
            assertEquals(activity.getString(R.string.http_action), button.getText().toString());

            status = 500;
            clickAndWait(button);
            assertEquals(activity.getString(R.string.http_action_faild), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty("pingan.demo.server");
            server.stop(0);
        }
    }

    private static void clickAndWait(Button button) throws InterruptedException {
        button.performClick();
        long end = System.currentTimeMillis() + 10000;
        while (!button.isEnabled() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(button.isEnabled());
    }
}
