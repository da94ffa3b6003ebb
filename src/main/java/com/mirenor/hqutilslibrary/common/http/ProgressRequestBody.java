/*
 * Wraps another OkHttp request body so that sending it reports upload progress. writeTo routes the
 * body's bytes through a CountingSink, which counts each chunk it passes on to the real sink. It
 * then calls the listener with bytes sent, total size and a bytes-per-second rate. Content type
 * and length come straight from the wrapped body. The listener is read on each report, so one set
 * later with setListener only sees the reports that follow.
 */
package com.mirenor.hqutilslibrary.common.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class ProgressRequestBody extends RequestBody {

    protected RequestBody body;
    protected CountingSink countingSink;
    protected ProgressListener listener;

    public ProgressRequestBody(RequestBody body) {
        this.body = body;
    }

    public ProgressRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        // -1 is OkHttp's value for an unknown length, and it is also returned here when the
        // wrapped body throws.
        long size = -1;
        try {
            size = body.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counter is made on each writeTo call, so every write of the body counts from zero.
        countingSink = new CountingSink(sink);
        // The buffer in front of the counter lets the wrapped body write small pieces while the
        // counter sees larger chunks. The flush below pushes the last buffered bytes through the
        // counter, so the final report is made.
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        body.writeTo(bufferedSink);
        bufferedSink.flush();
    }

    protected final class CountingSink extends ForwardingSink {

        private long bytesWritten = 0;
        private long startTime = System.currentTimeMillis();
        private long lastTime;
        private long lastBytes;
        private long totalBytes = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // The total is fetched lazily and fetched again while it is not positive, so an
            // unknown length (-1) never equals the count and only the time rule fires.
            if (totalBytes <= 0) {
                totalBytes = contentLength();
            }
            bytesWritten += byteCount;

            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTime >= 200 || bytesWritten == totalBytes) {
                long elapsedTimeMillis = currentTime - (lastTime == 0 ? startTime : lastTime);
                if (elapsedTimeMillis == 0) {
                    elapsedTimeMillis++;
                }
                long rate = (bytesWritten - lastBytes) * 1000 / elapsedTimeMillis;
                if (listener != null) {
                    listener.onProgress(bytesWritten, totalBytes, rate);
                }
                lastTime = System.currentTimeMillis();
                lastBytes = bytesWritten;
            }
        }
    }

    public interface ProgressListener {
        void onProgress(long bytesReaded, long totalBytes, long speedBps);
    }
}
