/*
 * Wraps a 300,000-byte octet-stream body in ProgressRequestBody and posts it synchronously with a
 * plain OkHttpClient to a MockWebServer holding one response. It checks that the server got the
 * bytes unchanged and that the last progress report equals the whole length.
 */
package com.mirenor.hqutilslibrary.common.http;

import static org.junit.Assert.assertArrayEquals;

import android.app.Application;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An upload through OkHttp reports its progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressRequestBodyTest {

    @Test
    public void anUploadReportsItsProgressToTheWholeLength() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        server.start();
        byte[] upload = new byte[300000];
        for (int i = 0; i < upload.length; i++) {
            // A varying pattern rather than zeros, so a lost or altered chunk shows in the byte
            // comparison.
            upload[i] = (byte) (i * 7);
        }
        final List<long[]> progress = new CopyOnWriteArrayList<>();
        RequestBody body = new ProgressRequestBody(RequestBody.create(MediaType.parse("application/octet-stream"), upload),
                new ProgressRequestBody.ProgressListener() {
                    @Override
                    public void onProgress(long bytesWritten, long totalBytes, long speedBps) {
                        progress.add(new long[]{bytesWritten, totalBytes});
                    }
                });

        // execute() blocks until the response arrives, so every progress report is in before the
        // assertions.
        new OkHttpClient().newCall(new Request.Builder().url(server.url("/upload")).post(body).build()).execute();
        assertArrayEquals(upload, server.takeRequest().getBody().readByteArray());
        // Only the final report is checked: bytes written and total are both 300000.
        assertArrayEquals(new long[]{upload.length, upload.length}, progress.get(progress.size() - 1));
        server.shutdown();
    }
}
