/*
 * Sends the change-user broadcast, carrying an encrypted account, to the application and checks
 * what the receiver does. An account other than the stored one opens ChangeUserDialogActivity: its
 * confirm button reaches the host's ChangeUserListener, and its cancel button only closes the
 * dialog. The stored account opens nothing. A receiver whose dialog activity is not declared
 * throws.
 */
package com.mirenor.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.mirenor.hqutilslibrary.common.encryption.aes.AESHelper;

import authserver.AuthServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * YouXue's change-user broadcast reaches the host app's declared receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ChangeUserBroadcastReceiverTest {

    private Application application;

    @BeforeClass
    public static void startAuthServer() throws Exception {
        AuthServer.start("example-open-key", "com.mirenor.opensdk.example");
    }

    @Before
    public void storeAccount() throws InterruptedException {
        // Waits for the SDK to report auth status 1, then stores u1001 as the logged-in account
        // that each test compares against.
        HostApp.until(() -> HengQianSDK.getInstance().getAuthStatus() == 1);
        application = RuntimeEnvironment.getApplication();
        HengQianSDK.getInstance().getPreferences().setString(Preferences.OPENSDK_ACCOUNT_KEY, "u1001");
    }

    private Intent changeUser(String account) {
        // Encrypted with the app-wide key, the one AESHelper.decrypt uses.
        return new Intent(SdkConstants.CHANGE_USER_ACTION).putExtra("youxue_account", AESHelper.encrypt(account, "", false));
    }

    private ChangeUserDialogActivity dialogActivityFor(String account) {
        application.sendBroadcast(changeUser(account));
        // Idling the main looper delivers the broadcast, so the receiver has run before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(ChangeUserDialogActivity.class.getName(), started.getComponent().getClassName());
        // Built from the very intent the receiver started, so its extras carry the account.
        return Robolectric.buildActivity(ChangeUserDialogActivity.class, started).setup().get();
    }

    @Test
    public void anotherAccountAsksAndConfirmChangesUser() {
        ChangeUserDialogActivity activity = dialogActivityFor("u2002");
        HostApp.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        // This is the text the host's ChangeUserListener toasts.
        assertEquals("Change user", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOnlyCloses() {
        ChangeUserDialogActivity activity = dialogActivityFor("u2002");
        HostApp.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
        // No toast at all, so the listener was not called.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSameAccountAsksNothing() {
        application.sendBroadcast(changeUser("u1001"));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored account matches, so nothing is started.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void anUndeclaredDialogActivityIsAnError() {
        // Removing the declaration makes the receiver throw, with a message naming the missing
        // class.
        shadowOf(application.getPackageManager()).removeActivity(new ComponentName(application, ChangeUserDialogActivity.class));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new ChangeUserBroadcastReceiver().onReceive(application, changeUser("u2002")));
        assertTrue(e.getMessage().contains(ChangeUserDialogActivity.class.getName()));
    }
}
