/*
 * Fluent description of one HTTP call, which OkHttpUtil.execute hands to RequestDispatcher: URL,
 * headers, form params, callback and, for downloads, a save path and file type. build() picks the
 * method from the params and starts the timer. stopTimer() must follow build() for getRunTime() to
 * hold the elapsed milliseconds.
 */
package com.mirenor.hqutilslibrary.common.http;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestBuilder {

    public enum RequestType {
        VALUE, FILE
    }

    public enum FileType {
        IMG, FILE
    }

    private String url;
    /**
     * Linked maps keep insertion order, so headers and form fields go out in the order they were
     * added. A repeated name replaces the earlier value.
     */
    private Map<String, String> headers = new LinkedHashMap<>();
    private Map<String, String> params = new LinkedHashMap<>();
    private HttpCallback httpCallback;
    private boolean isRepeat;
    private boolean isGzip;
    /**
     * Stays VALUE until setFileSavePath switches it to FILE; nothing here switches it back.
     */
    private RequestType requestType = RequestType.VALUE;
    private String fileSavePath;
    private FileType fileType;
    private long startTime;
    private long runTime;

    public static RequestBuilder create() {
        return new RequestBuilder();
    }

    public RequestBuilder header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public RequestBuilder params(String key, String value) {
        params.put(key, value);
        return this;
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder setHttpCallback(HttpCallback httpCallback) {
        this.httpCallback = httpCallback;
        return this;
    }

    /**
     * Makes this a FILE request whose body is saved at fileSavePath.
     */
    public RequestBuilder setFileSavePath(String fileSavePath, FileType fileType) {
        this.fileSavePath = fileSavePath;
        this.fileType = fileType;
        this.requestType = RequestType.FILE;
        return this;
    }

    /**
     * GET without params, else a POST form of them; starts the timer.
     */
    public Request build() {
        startTime = System.currentTimeMillis();
        Request.Builder builder = new Request.Builder().url(url).headers(Headers.of(headers));
        // An empty param map leaves a GET with no body. Any param makes a POST; for example,
        // params("os", "android") sends the body os=android.
        if (!params.isEmpty()) {
            FormEncodingBuilder form = new FormEncodingBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                form.add(param.getKey(), param.getValue());
            }
            builder.post(form.build());
        }
        return builder.build();
    }

    public void stopTimer() {
        runTime = System.currentTimeMillis() - startTime;
    }

    public long getRunTime() {
        return runTime;
    }

    /**
     * The URL: a second request to it is ignored while the first is pending.
     */
    public String getRequesterId() {
        // Params are not part of the id, so a POST to the same URL with other params is still
        // refused while one is pending.
        return url;
    }

    public String getUrl() {
        return url;
    }

    public String getRequestMethod() {
        // Mirrors build(): the same empty-params check picks the method.
        return params.isEmpty() ? "GET" : "POST";
    }

    public String getParamsToString() {
        // Gives map text such as {os=android}, in insertion order.
        return params.toString();
    }

    public HttpCallback getHttpCallback() {
        return httpCallback;
    }

    public boolean getIsRepeat() {
        return isRepeat;
    }

    public boolean getIsGzip() {
        return isGzip;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public FileType getFileType() {
        return fileType;
    }
}
