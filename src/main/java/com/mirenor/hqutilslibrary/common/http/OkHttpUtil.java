package com.mirenor.hqutilslibrary.common.http;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide holder of one OkHttpClient.
 */
public class OkHttpUtil {

    private final OkHttpClient client = new OkHttpClient();
    /** Requester ids of the requests in flight. */
    private final Set<String> tags = Collections.synchronizedSet(new HashSet<String>());

    private static class InstanceHolder {
        private static OkHttpUtil mInstance = new OkHttpUtil();
    }

    public static OkHttpUtil getInstance() {
        return InstanceHolder.mInstance;
    }

    /**
     * Sends the request asynchronously; null when a request with the same requester id is
     * still pending.
     */
    public HttpResult execute(RequestBuilder requestBuilder) {
        return RequestDispatcher.execute(requestBuilder, true);
    }

    public void enqueueRequest(Request request, Callback callback, boolean gzip) {
        client.newCall(acceptGzip(request, gzip)).enqueue(callback);
    }

    /**
     * Null when the call fails.
     */
    public Response executeRequest(Request request, boolean gzip) {
        try {
            return client.newCall(acceptGzip(request, gzip)).execute();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * With gzip the request asks for a gzip body itself, which OkHttp then leaves for
     * ResponseBodyReader to unzip.
     */
    private Request acceptGzip(Request request, boolean gzip) {
        return gzip ? request.newBuilder().header("Accept-Encoding", "gzip").build() : request;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public void removeTag(String tag) {
        tags.remove(tag);
    }
}
