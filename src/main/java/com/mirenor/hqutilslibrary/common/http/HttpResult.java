/*
 * Holder that carries one request's outcome to HttpCallback.onFinish: result code, body text,
 * elapsed time, requester id and file type.
 */
package com.mirenor.hqutilslibrary.common.http;

public class HttpResult {

    /**
     * OkHttpUtilTest expects 100001 for success, 10002 for an HTTP error, an empty body or a cut
     * download, and 10004 when no response arrives.
     */
    private int resultCode;
    private String result;
    private long runTime;
    private String requesterId;
    private RequestBuilder.FileType fileType;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public long getRunTime() {
        return runTime;
    }

    public void setRunTime(long runTime) {
        this.runTime = runTime;
    }

    public String getRequesterId() {
        return requesterId;
    }

    public void setRequesterId(String requesterId) {
        this.requesterId = requesterId;
    }

    public RequestBuilder.FileType getFileType() {
        return fileType;
    }

    public void setFileType(RequestBuilder.FileType fileType) {
        this.fileType = fileType;
    }
}
