package com.mirenor.hqutilslibrary.common.http;

public abstract class HttpCallback {

    public abstract void onFinish(HttpResult result);

    /**
     * Called while a FILE request saves its body; does nothing unless overridden.
     */
    public void downloadProgress(long currentSize, long totalSize, float progress, long networkSpeed) {
    }
}
