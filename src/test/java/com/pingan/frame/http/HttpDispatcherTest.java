package com.pingan.frame.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.pingan.frame.callback.HttpFinishListener;
import com.pingan.frame.http.upload.HttpUploadUtil;
import com.pingan.frame.http.upload.UploadResult;
import com.pingan.frame.upload.ImageUploadRequest;
import com.pingan.frame.upload.ResumableUploadRequest;
import com.pingan.frame.upload.TokenManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

/** The upload requests sent through HttpDispatcher, as the demo sends them, to a server in the test. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpDispatcherTest {

    private HttpServer server;
    private String base;
    private final List<String> calls = new ArrayList<String>();
    private String uploadBody;
    private boolean failNextPut;
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "demo");

    @Before
    public void setUp() throws Exception {
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] body = readAll(exchange.getRequestBody());
                calls.add(path);
                String json = null;
                if (path.equals("/upload")) {
                    uploadBody = new String(body, "ISO-8859-1");
                    json = "{\"key\":\"k1.png\",\"hash\":\"h1\"}";
                } else if (path.startsWith("/rs-mkfile/")) {
                    json = "{\"hash\":\"h2\"}";
                } else if (failNextPut && path.startsWith("/bput/")) {
                    failNextPut = false;
                    answer(exchange, 500, new byte[0]);
                    return;
                } else {
                    CRC32 crc = new CRC32();
                    crc.update(body);
                    json = "{\"ctx\":\"c\",\"checksum\":\"AAAAAAAAAAAAAAAAAAAAAAAAAAA=\",\"host\":\"" + base
                            + "\",\"crc32\":" + crc.getValue() + "}";
                }
                answer(exchange, 200, json.getBytes("UTF-8"));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        HttpUploadUtil.UP_HOST = base;
        HttpUploadUtil.UP_HOST_URL = base + "/upload";
        TokenManager.defaultTokenMap = new HashMap<String, String>();
        TokenManager.defaultTokenMap.put("Token", "tok");
        TokenManager.defaultTokenMap.put("jid", "u1");
        TokenManager.defaultTokenMap.put("Etc", "http://bucket.example");
    }

    @After
    public void tearDown() {
        server.stop(0);
        TokenManager.defaultTokenMap = null;
    }

    @Test
    public void uploadsCompressedImageAsMultipartForm() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        BaseHttpResponse result = send(new ImageUploadRequest(context, null, bitmap, "1", "1", null));
        assertEquals(0, result.getStateCode());
        assertEquals("http://bucket.example/k1.png", ((UploadResult) result).getDownloadUrl());
        assertTrue(uploadBody.contains("name=\"auth\"\r\n\r\ntok\r\n"));
        assertTrue(uploadBody.contains("\r\n\r\n/rs-put/"));
        assertTrue(uploadBody.contains("\u0089PNG"));
    }

    /** A chunk the server refuses fails the request; sent again, it goes on from that chunk's offset. */
    @Test
    public void resumedUploadContinuesFromItsOffset() throws Exception {
        File file = new File(dir, "big.bin");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[50 * 1024]);
        out.close();
        ResumableUploadRequest request = new ResumableUploadRequest(file.getPath(), "0", "1", null);
        failNextPut = true;
        assertNotEquals(0, send(request).getStateCode());

        BaseHttpResponse result = send(request);
        assertEquals(0, result.getStateCode());
        assertTrue(((UploadResult) result).getDownloadUrl().startsWith("http://bucket.example/u1"));
        assertEquals("/mkblk/51200", calls.get(0));
        assertEquals(calls.get(1), calls.get(2));
        assertTrue(calls.get(2).endsWith("/20480"));
        assertTrue(calls.get(3).endsWith("/40960"));
        assertTrue(calls.get(4).startsWith("/rs-mkfile/"));
        assertEquals(5, calls.size());
    }

    private static BaseHttpResponse send(BaseHttpRequest request) throws InterruptedException {
        final BaseHttpResponse[] result = new BaseHttpResponse[1];
        request.setCallback(new HttpFinishListener() {
            @Override
            public void onHttpFinish(BaseHttpResponse response) {
                result[0] = response;
            }
        });
        HttpDispatcher.send(request);
        long end = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return result[0];
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
