/*
 * Checks that initSDK rejects a host whose manifest meta-data lacks the open key, throwing
 * IllegalArgumentException with the SDK's message.
 */
package com.mirenor.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Init's harmless mistake: a host manifest without HQ_OPEN_KEY.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InitWithoutOpenKeyTest {

    @Test
    public void initWithoutOpenKeyThrows() {
        // The plain Application from @Config runs no host startup code, so initSDK is first called
        // here.
        Application application = RuntimeEnvironment.getApplication();
        // Removes the key from the meta-data the package manager returns for this app, which
        // initSDK reads.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData.remove(SdkConstants.OPEN_KEY_META_NAME);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> HengQianSDK.getInstance().initSDK(application));
        assertEquals("HQ_OPEN_KEY未配置,请先配置HQ_OPEN_KEY。", e.getMessage());
    }
}
