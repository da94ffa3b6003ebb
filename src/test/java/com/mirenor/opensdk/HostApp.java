package com.mirenor.opensdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import authserver.AuthServer;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/**
 * What the tests do as the host app, its user and YouXue: waits for what OkHttp's thread hands to
 * the main looper, installs YouXue, clicks.
 */
class HostApp {

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Runs action, then waits until the SDK's init broadcast has been delivered.
     */
    static void initBroadcast(Runnable action) throws InterruptedException {
        final int[] broadcasts = new int[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        };
        HengQianSDK.getInstance().getBroadcastManager().registerReceiver(receiver, new IntentFilter(SdkConstants.INIT_SDK_ACTION));
        action.run();
        until(() -> broadcasts[0] == 1);
        HengQianSDK.getInstance().getBroadcastManager().unregisterReceiver(receiver);
    }

    static void installYouXue(Activity activity, int versionCode) {
        PackageInfo youXue = new PackageInfo();
        youXue.packageName = AuthServer.YOUXUE_PACKAGE;
        youXue.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(youXue);
    }

    /** The example's MainActivity has its login button as content. */
    static void clickLogin(Activity activity) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
    }

    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
