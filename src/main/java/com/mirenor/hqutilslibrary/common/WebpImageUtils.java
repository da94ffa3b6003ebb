package com.mirenor.hqutilslibrary.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebpImageUtils {

    /**
     * Decodes the image in the stream and writes it as WebP at path.
     */
    public static void saveAsWebp(InputStream inputStream, String path) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        FileOutputStream outputStream = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.WEBP, 100, outputStream);
        } finally {
            outputStream.close();
        }
    }
}
