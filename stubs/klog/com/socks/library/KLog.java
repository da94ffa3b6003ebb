/*
 * Stand-in for the KLog logging library, which no registry reached here serves: only the members
 * that the SDK calls, writing through android.util.Log while enabled.
 */
package com.socks.library;

import android.util.Log;

import org.json.JSONObject;

public class KLog {

    private static boolean enabled = true;

    public static void init(boolean isShowLog) {
        enabled = isShowLog;
    }

    public static void e(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    /**
     * Pretty-prints a JSON object; any other text is logged as it is.
     */
    public static void json(String tag, String json) {
        if (enabled) {
            try {
                json = new JSONObject(json).toString(4);
            } catch (Exception e) {
                // not a JSON object
            }
            Log.d(tag, String.valueOf(json));
        }
    }
}
