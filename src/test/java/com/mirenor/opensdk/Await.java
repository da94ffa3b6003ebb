package com.mirenor.opensdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Waits for what OkHttp's thread hands to the main looper, which the tests run.
 */
class Await {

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
}
