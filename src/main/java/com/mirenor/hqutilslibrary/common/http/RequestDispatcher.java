/*
 * Runs RequestBuilder requests through the shared OkHttpUtil client, either blocking or queued,
 * and turns each response into an HttpResult. execute first drops a request whose requester id is
 * already in flight, unless the builder allows repeats. doRequest then sends the request. Both
 * paths end in onRequestComplete, which fills the result, calls the builder's callback and clears
 * the id from the pending map and the client's tags. The static pending map is only read or
 * written while holding pendingLock, since execute and completion may run on different threads.
 */
package com.mirenor.hqutilslibrary.common.http;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.socks.library.KLog;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public class RequestDispatcher {

    private static final String TAG = RequestDispatcher.class.getSimpleName();
    private static ArrayMap<String, RequestBuilder> pendingRequests = new ArrayMap<>();
    /**
     * An empty array used only as a lock object.
     */
    private static byte[] pendingLock = new byte[0];

    /**
     * Returns null when the request is dropped as a duplicate. Callers must tell that apart from
     * an HttpResult whose code marks a failure.
     */
    protected static HttpResult execute(final RequestBuilder requestBuilder, final boolean async) {
        boolean pending = false;

        if (!requestBuilder.getIsRepeat()) {
            synchronized (pendingLock) {
                if (!pendingRequests.containsKey(requestBuilder.getRequesterId())) {
                    pendingRequests.put(requestBuilder.getRequesterId(), requestBuilder);
                } else {
                    pending = true;
                    KLog.e(TAG, "requestBuilder execute:requestId = " + requestBuilder.getRequesterId() + " is exists to requestBuilder. so ignore this requestBuilder.");
                }
            }
        }

        if (pending) {
            return null;
        }
        return doRequest(requestBuilder, async);
    }

    private static HttpResult doRequest(final RequestBuilder req, boolean async) {
        KLog.w("info", "reqUrl:" + req.getUrl());
        KLog.w("info", "reqId:" + req.getRequesterId());
        KLog.w("info", "reqMethod:" + req.getRequestMethod());
        KLog.w("info", "reqType:" + req.getRequestType());
        KLog.w("info", "reqParams:\n" + req.getParamsToString());

        OkHttpUtil.getInstance().addTag(req.getRequesterId());
        final HttpResult httpResult = new HttpResult();

        // In async mode the returned HttpResult is still empty and is filled later on the callback
        // path. Only the blocking branch returns it already filled.
        if (async) {
            OkHttpUtil.getInstance().enqueueRequest(req.build(), new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    e.printStackTrace();
                    // A transport failure is passed on as a null response, which deliverResult
                    // maps to code 10004.
                    onRequestComplete(req, null, httpResult);
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    onRequestComplete(req, response, httpResult);
                }
            }, req.getIsGzip());
        } else {
            Response response = OkHttpUtil.getInstance().executeRequest(req.build(), req.getIsGzip());
            onRequestComplete(req, response, httpResult);
        }

        return httpResult;
    }


    private static void onRequestComplete(RequestBuilder requestBuilder, Response response, HttpResult httpResult) {
        deliverResult(requestBuilder, response, httpResult);
        OkHttpUtil.getInstance().removeTag(requestBuilder.getRequesterId());
        // Runs for repeatable requests too, even though they were never added. Removing an absent
        // key has no effect.
        synchronized (pendingLock) {
            pendingRequests.remove(requestBuilder.getRequesterId());
        }
    }

    private static void deliverResult(RequestBuilder requestBuilder, Response response, HttpResult httpResult) {
        String resultStr = null;
        // Only a successful response's body is read. Any other response has its body closed so its
        // resources are released.
        if (null != response && response.isSuccessful()) {
            switch (requestBuilder.getRequestType()) {
                case VALUE:
                    resultStr = ResponseBodyReader.readBodyAsString(requestBuilder, response);
                    break;
                case FILE:
                    resultStr = ResponseBodyReader.saveBodyToFile(requestBuilder, response);
                    break;
            }

        } else if (null != response) {
            try {
                response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        KLog.json("info", resultStr);

        // Code 100001 means a non-empty result. Otherwise the code is 10004 when there was no
        // response at all, and 10002 when a response failed or gave an empty or unreadable body.
        // For example, an HTTP 404 yields 10002 with a null result.
        if (!TextUtils.isEmpty(resultStr)) {
            httpResult.setResultCode(100001);
            httpResult.setResult(resultStr);
        } else {
            if (null == response) {
                httpResult.setResultCode(10004);
            } else {
                httpResult.setResultCode(10002);
            }
            httpResult.setResult(resultStr);
        }
        KLog.e("info", "requesterId===" + requestBuilder.getRequesterId() + "   ResultCode===" + httpResult.getResultCode());
        // The timer stops only after the body has been read or saved, so the run time includes
        // that work.
        requestBuilder.stopTimer();
        httpResult.setRunTime(requestBuilder.getRunTime());
        httpResult.setRequesterId(requestBuilder.getRequesterId());
        httpResult.setFileType(requestBuilder.getFileType());
        if (null != requestBuilder.getHttpCallback()) {
            requestBuilder.getHttpCallback().onFinish(httpResult);
        }
    }
}
