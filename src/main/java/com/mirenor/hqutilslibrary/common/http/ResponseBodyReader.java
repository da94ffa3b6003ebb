/*
 * Turns a successful OkHttp response into the string the dispatcher reports. readBodyAsString
 * returns the body text, and saveBodyToFile writes the body to the builder's save path and returns
 * a fixed success JSON. Both decode gzip themselves when the Content-Encoding header says gzip,
 * and both close the body in finally. They return null on any exception instead of throwing, and
 * the dispatcher turns that null into a failure code.
 */
package com.mirenor.hqutilslibrary.common.http;

import android.os.Build;
import android.text.TextUtils;

import com.mirenor.hqutilslibrary.common.WebpImageUtils;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public class ResponseBodyReader {

    private ResponseBodyReader() {
    }

    private static boolean isGzipEncoded(Response response) {
        String contentEncoding = response.header("Content-Encoding");
        // The match ignores case, so "GZIP" also counts, but a header that lists several encodings
        // does not match.
        return !TextUtils.isEmpty(contentEncoding) && "gzip".equalsIgnoreCase(contentEncoding);
    }

    public static String readBodyAsString(RequestBuilder requestBuilder, Response response) {
        String responseStr = null;
        GZIPInputStream gzin = null;
        BufferedReader reader = null;
        try {
            // The gzip stream is decoded as UTF-8 in 2048-char chunks. The plain path leaves the
            // charset to OkHttp's string().
            if (isGzipEncoded(response)) {
                gzin = new GZIPInputStream(response.body().byteStream());
                reader = new BufferedReader(new InputStreamReader(gzin, "utf-8"));
                StringBuilder sb = new StringBuilder("");
                char[] buffer = new char[2048];
                int length;
                while ((length = reader.read(buffer)) != -1) {
                    sb.append(buffer, 0, length);
                }
                responseStr = sb.toString();
            } else {
                responseStr = response.body().string();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                response.body().close();
                if (null != gzin) {
                    gzin.close();
                }
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return responseStr;
    }

    public static String saveBodyToFile(RequestBuilder requestBuilder, Response response) {
        String resultStr = null;
        File tempFile = null;
        long startTime = System.currentTimeMillis();
        long lastTime = 0;
        long lastLength = 0;
        File saveFile = new File(requestBuilder.getFileSavePath());
        // getParentFile() is null for a bare file name, so the save path must include a directory.
        // Any missing parent directories are created first.
        if (!saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        byte[] bufArr = new byte[2048];
        try {
            if (isGzipEncoded(response)) {
                inputStream = new GZIPInputStream(response.body().byteStream());
            } else {
                inputStream = response.body().byteStream();
            }
            // On API 18 and above, images go through WebpImageUtils into a .webp file beside the
            // save path. Its name is the save name cut at its first dot, so "photo.large.jpg"
            // becomes "photo.webp". This branch makes no temp file, so no rename follows.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && RequestBuilder.FileType.IMG.equals(requestBuilder.getFileType())) {
                WebpImageUtils.saveAsWebp(inputStream, new File(saveFile.getParentFile(), saveFile.getName().replaceFirst("\\..*", "") + ".webp").getAbsolutePath());
            } else {
                // Bytes go to a temp file named from the full save path plus the current
                // milliseconds and ".tmp", so a partly written download never sits at the save
                // path itself.
                tempFile = new File(saveFile.getAbsolutePath() + System.currentTimeMillis() + ".tmp");
                if (!tempFile.exists()) {
                    tempFile.createNewFile();
                }
                long cumulativeSize = 0;
                int readLength = 0;
                long totalFileLength = response.body().contentLength();
                fileOutputStream = new FileOutputStream(tempFile);
                while ((readLength = inputStream.read(bufArr)) != -1) {
                    cumulativeSize += readLength;
                    fileOutputStream.write(bufArr, 0, readLength);
                    // report progress at most every 200 ms, and once when the whole body is read
                    long currentTime = System.currentTimeMillis();
                    // Uses the same pacing as the upload counter: a report after 200 ms or more,
                    // and one when the count equals the body length. With an unknown length (-1)
                    // only the time rule fires, and the fraction passed to downloadProgress is
                    // negative. The rate is in bytes per second: 4096 bytes over 200 ms gives
                    // 20480.
                    if (currentTime - lastTime >= 200 || cumulativeSize == totalFileLength) {
                        long elapsedTimeMillis = currentTime - (lastTime == 0 ? startTime : lastTime);
                        if (elapsedTimeMillis == 0) {
                            elapsedTimeMillis++;
                        }
                        long rate = (cumulativeSize - lastLength) * 1000 / elapsedTimeMillis;
                        if (null != requestBuilder.getHttpCallback()) {
                            requestBuilder.getHttpCallback().downloadProgress(cumulativeSize, totalFileLength, cumulativeSize * 1F / totalFileLength, rate);
                        }
                        lastTime = System.currentTimeMillis();
                        lastLength = cumulativeSize;
                    }
                }
                fileOutputStream.flush();
            }

            // The success JSON is built only after the copy ends without an exception, so a
            // non-null result means the write completed.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("errcode", "0");
            jsonObject.put("errmsg", "SUCCESS");
            resultStr = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                response.body().close();
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The temp file is kept only by renaming it onto the save path. After an exception (null
        // result) or a failed rename it is deleted.
        if (null != tempFile) {
            if (null == resultStr || !tempFile.renameTo(saveFile)) {
                tempFile.delete();
            }
            tempFile = null;
        }
        return resultStr;
    }

}
