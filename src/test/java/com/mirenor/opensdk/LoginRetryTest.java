/*
 * Checks that a login click after a failed startup init (status 2) runs init again and, on the
 * init broadcast, opens YouXue's auth activity.
 */
package com.mirenor.opensdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.mirenor.opensdk.example.MainActivity;

import authserver.AuthServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Login with status 2: the auth server was down when the host app started.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRetryTest {

    @BeforeClass
    public static void stopAuthServer() throws Exception {
        // Starting then shutting down leaves the https proxy properties on a closed port, so the
        // startup init reaches no server.
        AuthServer.start("example-open-key", "com.mirenor.opensdk.example").shutdown();
    }

    @Test
    public void loginReinitialisesAndLogsInOnTheInitBroadcast() throws Exception {
        HostApp.until(() -> HengQianSDK.getInstance().getAuthStatus() == 2);
        // A new server points the proxy properties at its own port before the login retry.
        AuthServer.start("example-open-key", "com.mirenor.opensdk.example");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostApp.installYouXue(activity, 6);

        HostApp.initBroadcast(() -> HostApp.clickLogin(activity));
        assertEquals(1, HengQianSDK.getInstance().getAuthStatus());
        // The login's activity-for-result must target the auth class from the server's answer.
        assertEquals(AuthServer.YOUXUE_AUTH_CLASS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
