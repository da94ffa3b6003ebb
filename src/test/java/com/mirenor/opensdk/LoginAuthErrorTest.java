/*
 * Checks that a login click, while init has ended in auth status 3, shows the server's error code
 * in a toast.
 */
package com.mirenor.opensdk;

import static org.junit.Assert.assertEquals;

import com.mirenor.opensdk.example.MainActivity;

import authserver.AuthServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Login with status 3: the auth server knows the key under another package (errcode 6002).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAuthErrorTest {

    @BeforeClass
    public static void startAuthServer() throws Exception {
        // Registers the key under another package, so the example's own package gets errcode 6002.
        AuthServer.start("example-open-key", "com.mirenor.opensdk.other");
    }

    @Test
    public void loginShowsTheAuthError() throws InterruptedException {
        // The host app's startup init must reach status 3 before the activity is built.
        HostApp.until(() -> HengQianSDK.getInstance().getAuthStatus() == 3);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostApp.clickLogin(activity);
        assertEquals("授权系统错误，错误码6002", ShadowToast.getTextOfLatestToast());
    }
}
