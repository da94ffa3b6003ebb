/*
 * Drives MainActivity end to end under Robolectric. A local auth server is started once, and a
 * package named AuthServer.YOUXUE_PACKAGE is registered. The login button is tapped until the SDK
 * starts an activity for result, and a hand-built encrypted answer is then fed back through
 * onActivityResult. The run prints what it sees and asserts nothing.
 */
package com.mirenor.opensdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.mirenor.hqutilslibrary.common.encryption.aes.AESHelper;

import authserver.AuthServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The example app under Robolectric: mvn test -Dtest=ExampleRun. The auth stand-in answers
 * initSDK, YouXue is a package in the PackageManager, and its answer is handed back by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @BeforeClass
    public static void startAuthServer() throws Exception {
        AuthServer.start("example-open-key", "com.mirenor.opensdk.example");
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageInfo youXue = new PackageInfo();
        youXue.packageName = AuthServer.YOUXUE_PACKAGE;
        // HQAuthTest shows that version 5 is refused and version 6 is accepted.
        youXue.versionCode = 6;
        shadowOf(activity.getPackageManager()).installPackage(youXue);

        // Tap login until initSDK has had its answer.
        ShadowActivity.IntentForResult started = null;
        // This allows at most 100 tries of 100 ms each, about ten seconds. Idling the main looper
        // before each click lets the SDK's posted callbacks run first.
        for (int i = 0; i < 100 && null == started; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
            started = shadowOf(activity).getNextStartedActivityForResult();
        }
        System.out.println("The SDK started: " + started.intent + " with " + started.intent.getExtras());

        // The empty key makes AESHelper use its app-wide key, the only key decrypt reads with.
        Intent answer = new Intent()
                .putExtra("accredit_uid", AESHelper.encrypt("u1001", "", false))
                .putExtra("loginstate", AESHelper.encrypt("{\"errcode\":0,\"errmsg\":\"ok\"}", "", false));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer);
        // This is the latest toast, whichever listener showed it.
        System.out.println("The listener showed: " + ShadowToast.getTextOfLatestToast());
    }
}
