/*
 * Static helpers that query PackageManager. They check whether another package is installed and
 * meets version code 6, whether a class is declared as an activity in the caller's manifest, and
 * what the app's label is. The boolean checks turn NameNotFoundException into false instead of
 * throwing.
 */
package com.mirenor.opensdk.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class PackageHelper {

    private static final String LOG_TAG = "opensdk";

    /**
     * Only whether the lookup succeeds matters; the returned info is not used.
     */
    public static boolean isPackageInstalled(Activity context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    /**
     * Reads the label of the calling app's own package.
     */
    public static String getAppName(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext()
                    .getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    //判断该对应的Activity有没有在AndroidManifest.xml
    public static boolean isActivityDeclared(Context context, String className) {
        // className must be a fully qualified class name; it is paired with the caller's own
        // package, not the package the class sits in.
        PackageManager pm = context.getPackageManager();
        try {
            // className格式为：com.mirenor.opensdk.class
            pm.getActivityInfo(new ComponentName(context.getPackageName(), className), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "没有在AndroidManifest.xml中检测到" + className + ",请加上,详细信息请查看官网文档.");
            return false;
        }
        return true;
    }

    /**
     * The threshold is inclusive: version code 5 gives false, 6 gives true, and an uninstalled
     * package gives false.
     */
    public static boolean isPackageVersionSupported(Activity context, String packageName) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            // 需要版本号至少为6
            if (pkgInfo != null && (pkgInfo.versionCode >= 6)) {
                return true;
            } else {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
