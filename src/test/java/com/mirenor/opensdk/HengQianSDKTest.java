/*
 * Checks the SDK singleton after the host app's startup init against a local auth server that
 * knows the example's key and package. It covers the stored answer, the init broadcast from
 * resumeInit, dropping the account, and URL signing. The @BeforeClass start points this JVM's
 * https proxy at that server, and awaitInit holds each test until the auth status leaves 0.
 */
package com.mirenor.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import authserver.AuthServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host app (ExampleApp) initialises the SDK against the auth stand-in, signs URLs and
 * drops the account.
 */
@RunWith(RobolectricTestRunner.class)
public class HengQianSDKTest {

    /**
     * Only the signing tests use this URL, as the signature's base and as the signed URL's prefix;
     * it is never requested.
     */
    private static final String URL = "https://api.vendor.example/hq/1.1/list.do";

    private final HengQianSDK sdk = HengQianSDK.getInstance();

    @BeforeClass
    public static void startAuthServer() throws Exception {
        AuthServer.start("example-open-key", "com.mirenor.opensdk.example");
    }

    @Before
    public void awaitInit() throws InterruptedException {
        // Idles the main looper in 50 ms steps, up to 200 times, so the answer that OkHttp's
        // thread hands back gets applied.
        HostApp.until(() -> sdk.getAuthStatus() != 0);
    }

    @Test
    public void initStoresTheAnswerAndBroadcastsAfterResumeInit() throws InterruptedException {
        Preferences preferences = sdk.getPreferences();
        assertEquals(1, sdk.getAuthStatus());
        assertEquals("com.mirenor.opensdk.example", preferences.getString(Preferences.APP_PACK_KEY, null));
        assertEquals("com.mirenor.opensdk.example.MainActivity", preferences.getString(Preferences.APP_LAUNCH_KEY, null));
        assertEquals("https://api.vendor.example/icon/com.mirenor.opensdk.example.png", preferences.getString(Preferences.APP_MIG_KEY, null));
        assertEquals(AuthServer.YOUXUE_AUTH_CLASS, preferences.getString(Preferences.YOUXUE_AUTH_KEY, null));
        assertEquals(AuthServer.YOUXUE_PACKAGE, preferences.getString(Preferences.YOUXUE_PACK_KEY, null));

        // resumeInit on an initialised SDK must send the init broadcast, and the status stays 1.
        HostApp.initBroadcast(sdk::resumeInit);
        assertEquals(1, sdk.getAuthStatus());
    }

    @Test
    public void unInitDropsTheStoredAccount() {
        sdk.getPreferences().setString(Preferences.OPENSDK_ACCOUNT_KEY, "u1001");
        sdk.unInit();
        assertNull(sdk.getPreferences().getString(Preferences.OPENSDK_ACCOUNT_KEY, null));
    }

    /**
     * Expected values from outside the project:
     * printf '%s' "$BASE" | openssl dgst -sha1 -hmac 's3cret%2F%2B' -binary | base64
     * with BASE = enc(URL) + "&" + enc("a=1&b=x+y%26z&c=%E5%80%BC&n=5"), or enc(URL) + "&" for no params.
     */
    @Test
    public void joinRequestUrlSignsTheEncodedSortedParams() throws Exception {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("b", "x y&z");
        params.put("n", 5);
        params.put("c", "值");
        params.put("a", "1");
        // The map is filled out of order; the signature only matches if params are sorted by name
        // (a, b, c, n) and 5 becomes the text 5.
        assertEquals("/f+enpEM5hSYlUQ3SHnN9uTGlss=", sdk.getSignature(URL, params, "s3cret/+"));

        String signedUrl = sdk.joinRequestUrl(URL, params, "s3cret/+");
        assertEquals(URL, signedUrl.substring(0, signedUrl.indexOf('?')));
        Map<String, String> query = new HashMap<>();
        for (String pair : signedUrl.substring(signedUrl.indexOf('?') + 1).split("&")) {
            // Splitting on '=' works only because the signature's '=' padding arrives as %3D; a
            // bare '=' would cut the value.
            String[] nameAndValue = pair.split("=");
            query.put(URLDecoder.decode(nameAndValue[0], "UTF-8"), URLDecoder.decode(nameAndValue[1], "UTF-8"));
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", "x y&z");
        expected.put("c", "值");
        expected.put("n", "5");
        expected.put("sign", "/f+enpEM5hSYlUQ3SHnN9uTGlss=");
        // HashMap equality ignores order, so this checks that every param and sign is present and
        // decodes back, not their order.
        assertEquals(expected, query);
    }

    @Test
    public void anEmptyMapIsSignedToo() throws Exception {
        // Even with no params, sign is appended, with its '/' and '=' percent-encoded.
        assertEquals(URL + "?sign=8WeGbLH2k%2F2iizc4intvJmnREoU%3D", sdk.joinRequestUrl(URL, Collections.emptyMap(), "s3cret/+"));
    }
}
