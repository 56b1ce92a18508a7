/*
 * Tests an image loader against a local HTTP server that each test starts. The server sends a
 * 40x30 PNG for /poster.png and a 404 for any other path, and it holds /slow.png until the test
 * releases it. Per-path hit counters let a test tell a real download from a cache hit. waitFor
 * runs the main looper until an ImageView shows a bitmap of the expected width.
 */
package com.android.bitmapfun.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.cyvolio.cloud.util.bitmap.BitmapImageLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCacheTest {
    private HttpServer server;
    /**
     * Counts requests that were answered with the PNG.
     */
    private final AtomicInteger posterHits = new AtomicInteger();
    /**
     * Counts 404 answers, which include /slow.png once it is released, because its path is not
     * /poster.png.
     */
    private final AtomicInteger missingHits = new AtomicInteger();
    /**
     * Released when the /slow.png request reaches the server, so a test knows that download is in
     * flight.
     */
    private final CountDownLatch slowAsked = new CountDownLatch(1);
    /**
     * The /slow.png handler waits on this latch for up to 20 seconds, and stopServer releases it.
     */
    private final CountDownLatch slowAnswers = new CountDownLatch(1);
    /**
     * Includes the port that the OS chose when the server bound.
     */
    private String base;

    @Before
    public void startServer() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The width of 40 is the marker that waitFor and the assertions check for.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] poster = png.toByteArray();
        // Port 0 asks the OS for any free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().equals("/slow.png")) {
                    slowAsked.countDown();
                    try {
                        // Any interruption or timeout falls through to a normal 404 answer.
                        slowAnswers.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                boolean found = exchange.getRequestURI().getPath().equals("/poster.png");
                (found ? posterHits : missingHits).incrementAndGet();
                // A length of -1 means the response has no body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? poster.length : -1);
                if (found) {
                    exchange.getResponseBody().write(poster);
                }
                exchange.close();
            }
        });
        // A thread pool lets a held /slow.png request wait without blocking the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releases a handler that is still waiting, so it can finish before the server stops.
        slowAnswers.countDown();
        server.stop(0);
    }

    @Test
    public void missDownloadsThenMemoryAndDiskAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheBitmapFetcher.init(app, null);
        ImageView first = new ImageView(app);
        CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(base + "/poster.png", null), first);
        waitFor(first, 40);
        // Exactly one download has happened so far.
        assertEquals(1, posterHits.get());

        // memory: set before loadImage returns, without a task
        ImageView second = new ImageView(app);
        CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(base + "/poster.png", null), second);
        // There is no waitFor here, so the bitmap must already be set when loadImage returns.
        assertEquals(40, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());

        // disk: a loader with an empty memory cache reads it back without downloading
        ImageView third = new ImageView(app);
        new BitmapImageLoader(app).loadImage(base + "/poster.png", third);
        waitFor(third, 40);
        // The count is still 1, so the fresh loader got the bitmap without a new request.
        assertEquals(1, posterHits.get());
    }

    /** A download that waits for its server holds up no other image. */
    @Test
    public void slowDownloadHoldsUpNoOtherImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheBitmapFetcher.init(app, null);
        CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(base + "/slow.png", null), new ImageView(app));
        // Makes sure the slow download has started before the next image is requested.
        slowAsked.await(10, TimeUnit.SECONDS);
        ImageView poster = new ImageView(app);
        // The query string gives a new URL that the cache cannot match, but the server ignores it
        // and serves /poster.png.
        CacheBitmapFetcher.getInstance().loadImage(new UrlImageRequest(base + "/poster.png?while-slow", null), poster);
        waitFor(poster, 40);
        // A count of 1 shows the slow request was still held when the poster appeared.
        assertEquals(1, slowAnswers.getCount());
    }

    @Test
    public void failedDownloadKeepsPlaceholder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap placeholder = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        ImageView view = new ImageView(app);
        new BitmapImageLoader(app).loadImage(new UrlImageRequest(base + "/missing.png", null), view,
                placeholder, null);
        // Polls for up to about 5 seconds, until the server has answered the missing path twice.
        for (int i = 0; i < 100 && missingHits.get() < 2; i++) {
            Thread.sleep(50);
        }
        // Lets any late result be posted, then idles the looper so it runs before the assertion.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Checks for the same Bitmap instance, not just an equal image.
        assertSame(placeholder, ((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static void waitFor(ImageView view, int width) throws InterruptedException {
        // Gives up after 200 rounds of 50 ms, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Drawable d = view.getDrawable();
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null
                    && ((BitmapDrawable) d).getBitmap().getWidth() == width) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("image not loaded");
    }
}
