/*
 * Runs the example MainActivity against a local auth server and checks each login path. With the
 * auth app installed at version 6, a click starts its auth activity with encrypted extras, and the
 * result reaches the listener. Version 5 is refused with a toast. Without the app, a dialog offers
 * a download whose completion launches the package installer, or whose cancel only toasts. After
 * logout, the init broadcast no longer starts a login.
 */
package com.mirenor.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mirenor.hqutilslibrary.common.encryption.aes.AESHelper;
import com.mirenor.opensdk.example.MainActivity;

import authserver.AuthServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Login, its result, the YouXue download and logout as the example's MainActivity runs
 * them, against the auth stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HQAuthTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void startAuthServer() throws Exception {
        AuthServer.start("example-open-key", "com.mirenor.opensdk.example");
    }

    @Before
    public void startActivity() throws InterruptedException {
        // Waits for the SDK's auth status to reach 1 before building the activity, so
        // initialisation is done before any login click.
        HostApp.until(() -> HengQianSDK.getInstance().getAuthStatus() == 1);
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Intent youXueAnswer(String account, String loginState) {
        return new Intent()
                .putExtra("accredit_uid", AESHelper.encrypt(account, "", false))
                .putExtra("loginstate", AESHelper.encrypt(loginState, "", false));
    }

    @Test
    public void loginStartsYouXueAndItsAnswerReachesTheListener() {
        // Version 6 passes the SDK's version check; aTooOldYouXueIsNotStarted shows that 5 does
        // not.
        HostApp.installYouXue(activity, 6);
        HostApp.clickLogin(activity);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // An explicit component: the auth activity inside the installed package.
        assertEquals(new ComponentName(AuthServer.YOUXUE_PACKAGE, AuthServer.YOUXUE_AUTH_CLASS), started.intent.getComponent());
        // Each extra is encrypted with the app-wide key. appId is the open key given to
        // AuthServer.start, and the icon URL is built from the host package name.
        assertEquals("example-open-key", AESHelper.decrypt(started.intent.getStringExtra("appId"), false));
        assertEquals("SDK Example", AESHelper.decrypt(started.intent.getStringExtra("appName"), false));
        assertEquals("https://api.vendor.example/icon/com.mirenor.opensdk.example.png", AESHelper.decrypt(started.intent.getStringExtra("appMig"), false));

        String loginState = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        // Errcode 0 makes onComplete receive the raw login state, and the account is stored in the
        // SDK preferences.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, youXueAnswer("u1001", loginState));
        assertEquals("Logged in: " + loginState, ShadowToast.getTextOfLatestToast());
        assertEquals("u1001", HengQianSDK.getInstance().getPreferences().getString(Preferences.OPENSDK_ACCOUNT_KEY, null));

        // A non-zero errcode goes to onError with just the code, here 4001.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, youXueAnswer("u1001", "{\"errcode\":4001}"));
        assertEquals("Login failed: 4001", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTooOldYouXueIsNotStarted() {
        HostApp.installYouXue(activity, 5);
        HostApp.clickLogin(activity);
        // No activity is started; the toast is the one the SDK shows for a version that is too
        // low.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("当前优e学堂版本太低，请更新到最新版本！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutYouXueConfirmDownloadsAndTheDownloadIsInstalled() {
        // No package is installed, so the click opens the download dialog instead.
        HostApp.clickLogin(activity);
        HostApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);

        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The enqueued download id is kept in the downloadplato preferences under plato, or -1
        // when there is none.
        long id = activity.getSharedPreferences("downloadplato", 0).getLong("plato", -1);
        ShadowDownloadManager.ShadowRequest download = shadowOf(shadowOf(downloadManager).getRequest(id));
        assertEquals(SdkConstants.GET_APP_URL, download.getUri().toString());
        // Marking the download successful lets the completion broadcast find the downloaded file.
        download.setStatus(DownloadManager.STATUS_SUCCESSFUL);

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The completion receiver opens the downloaded file as an APK with ACTION_VIEW.
        Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(downloadManager.getUriForDownloadedFile(id), installer.getData());
        assertNotNull(installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void withoutYouXueCancelOnlyToasts() {
        HostApp.clickLogin(activity);
        HostApp.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("请先下载安装优e学堂！", ShadowToast.getTextOfLatestToast());
        // Cancel enqueues nothing, so no id is stored.
        assertEquals(-1, activity.getSharedPreferences("downloadplato", 0).getLong("plato", -1));
    }

    @Test
    public void afterLogoutTheInitBroadcastNoLongerLogsIn() throws InterruptedException {
        HostApp.installYouXue(activity, 6);
        // Destroying the activity runs MainActivity.onDestroy, which calls auth.logout().
        controller.pause().stop().destroy();
        // were the destroyed activity's receiver still there, it would log in with no context
        HostApp.initBroadcast(HengQianSDK.getInstance()::resumeInit);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
