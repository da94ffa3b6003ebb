/*
 * Sends real requests through OkHttpUtil.execute to a MockWebServer that is started and shut down
 * around each test. Every onFinish result is collected in a blocking queue, and every download
 * progress report in a list. The tests pin down the result codes, the POST form and headers, and
 * the per-URL duplicate guard. They also cover gzip bodies and how FILE and IMG requests save what
 * they download.
 */
package com.mirenor.hqutilslibrary.common.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import okio.Buffer;

/**
 * Requests through OkHttpUtil against a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OkHttpUtilTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Filled on OkHttp's threads and read with a timed poll, so a missing callback fails after ten
     * seconds instead of hanging.
     */
    private final BlockingQueue<HttpResult> results = new LinkedBlockingQueue<>();
    private final List<long[]> progress = new CopyOnWriteArrayList<>();
    private final HttpCallback callback = new HttpCallback() {
        @Override
        public void onFinish(HttpResult result) {
            results.add(result);
        }

        @Override
        public void downloadProgress(long currentSize, long totalSize, float fraction, long networkSpeed) {
            // Only the byte counts are kept; the last entry must equal the full length.
            progress.add(new long[]{currentSize, totalSize});
        }
    };

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private RequestBuilder request(String path) {
        return RequestBuilder.create().setUrl(server.url(path).toString()).setHttpCallback(callback);
    }

    private HttpResult execute(RequestBuilder requestBuilder) throws InterruptedException {
        // Non-null means the request was accepted rather than dropped as a duplicate.
        assertNotNull(OkHttpUtil.getInstance().execute(requestBuilder));
        HttpResult result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull(result);
        return result;
    }

    @Test
    public void executePostsHeadersAndParamsAndGivesTheBody() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"errcode\":0}"));
        HttpResult result = execute(request("/info").header("Content-encrypt", "AES").params("os", "android"));

        assertEquals(100001, result.getResultCode());
        assertEquals("{\"errcode\":0}", result.getResult());
        assertEquals(server.url("/info").toString(), result.getRequesterId());
        assertTrue(result.getRunTime() >= 0);
        RecordedRequest recorded = server.takeRequest();
        assertEquals("POST", recorded.getMethod());
        assertEquals("AES", recorded.getHeader("Content-encrypt"));
        // Params are sent form-encoded in the body, which is why this request is a POST.
        assertEquals("os=android", recorded.getBody().readUtf8());
    }

    @Test
    public void aRequestWhoseIdIsPendingIsIgnored() throws Exception {
        // The half-second delay keeps the first request in flight, so the second call to the same
        // URL is refused with null.
        server.enqueue(new MockResponse().setBody("first").setBodyDelay(500, TimeUnit.MILLISECONDS));
        // Served to the third call, since the refused second call never reached the server, as the
        // request count of 2 confirms.
        server.enqueue(new MockResponse().setBody("third"));
        assertNotNull(OkHttpUtil.getInstance().execute(request("/same")));
        assertNull(OkHttpUtil.getInstance().execute(request("/same")));
        assertEquals("first", results.poll(10, TimeUnit.SECONDS).getResult());
        // the id is released just after onFinish returns, on OkHttp's thread
        HttpResult third = null;
        // Up to 500 tries of 10 ms each, about five seconds, for the id to be released.
        for (int i = 0; third == null && i < 500; i++) {
            Thread.sleep(10);
            third = OkHttpUtil.getInstance().execute(request("/same"));
        }
        assertNotNull(third);
        assertEquals("third", results.poll(10, TimeUnit.SECONDS).getResult());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void gzipBodiesAreRead() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write("{\"errcode\":0}".getBytes("UTF-8"));
        gzip.close();
        server.enqueue(new MockResponse().setHeader("Content-Encoding", "gzip").setBody(new Buffer().write(zipped.toByteArray())));

        // OkHttp unzips a body by itself only when it added Accept-Encoding itself. With the
        // header set here, the gzip body reaches the library still compressed, and the result must
        // be its unzipped text.
        HttpResult result = execute(request("/gzip").header("Accept-Encoding", "gzip"));
        assertEquals(100001, result.getResultCode());
        assertEquals("{\"errcode\":0}", result.getResult());
    }

    @Test
    public void httpErrorsAndEmptyBodiesGive10002AndNoResponse10004() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500).setBody("error"));
        server.enqueue(new MockResponse());
        assertEquals(10002, execute(request("/error")).getResultCode());
        assertEquals(10002, execute(request("/empty")).getResultCode());

        RequestBuilder noServer = request("/none");
        // With the server down the connection fails, giving 10004 and a null result.
        server.shutdown();
        HttpResult result = execute(noServer);
        assertEquals(10004, result.getResultCode());
        assertNull(result.getResult());
    }

    @Test
    public void aFileRequestSavesTheBodyWithProgress() throws Exception {
        // Cycles through all 256 byte values, so a body saved as zeros or cut short fails the
        // comparison.
        byte[] body = new byte[100000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
        // The download directory does not exist yet, so the save has to create it.
        File saveFile = new File(folder.getRoot(), "download/app.apk");

        HttpResult result = execute(request("/app.apk").setFileSavePath(saveFile.getPath(), RequestBuilder.FileType.FILE));
        assertEquals(100001, result.getResultCode());
        // A FILE request reports a fixed success JSON, not the downloaded bytes.
        assertEquals("{\"errcode\":\"0\",\"errmsg\":\"SUCCESS\"}", result.getResult());
        assertEquals(RequestBuilder.FileType.FILE, result.getFileType());
        assertArrayEquals(body, Files.readAllBytes(saveFile.toPath()));
        // Only the target file remains, so no temporary file is left beside it.
        assertArrayEquals(new String[]{"app.apk"}, saveFile.getParentFile().list());
        assertArrayEquals(new long[]{body.length, body.length}, progress.get(progress.size() - 1));

        // a download cut short leaves the saved file as it was
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[50000])).setHeader("Content-Length", body.length).setSocketPolicy(SocketPolicy.DISCONNECT_AT_END));
        assertEquals(10002, execute(request("/cut.apk").setFileSavePath(saveFile.getPath(), RequestBuilder.FileType.FILE)).getResultCode());
        assertArrayEquals(body, Files.readAllBytes(saveFile.toPath()));
        assertArrayEquals(new String[]{"app.apk"}, saveFile.getParentFile().list());
    }

    @Test
    public void anImageRequestIsSavedAsWebp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG made with the desktop ImageIO, which the Robolectric JVM provides.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        File saveFile = new File(folder.getRoot(), "icon.png");

        HttpResult result = execute(request("/icon.png").setFileSavePath(saveFile.getPath(), RequestBuilder.FileType.IMG));
        assertEquals(100001, result.getResultCode());
        assertEquals(RequestBuilder.FileType.IMG, result.getFileType());
        // The .png name is saved with a .webp extension in its place.
        assertTrue(new File(folder.getRoot(), "icon.webp").length() > 0);
    }
}
