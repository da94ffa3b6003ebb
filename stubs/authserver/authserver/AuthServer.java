/*
 * Stand-in for the auth server (SdkConstants.AUTH_INFO_URL), a sign-in service that is not
 * rebuilt here: a MockWebServer on localhost that tunnels https for api.vendor.example, decrypts
 * the posted form with AESHelper and answers from it. Tests and ExampleRun use it.
 */
package authserver;

import com.mirenor.hqutilslibrary.common.encryption.aes.AESHelper;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AuthServer {

    /** YouXue's package and auth activity, as the server hands them out. */
    public static final String YOUXUE_PACKAGE = "example.youxue";
    public static final String YOUXUE_AUTH_CLASS = "example.youxue.AuthActivity";

    private static final MockResponse TUNNEL = new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);

    /**
     * Starts a server that knows one app, by its key and package, and points this JVM's https
     * proxy and trust store at it. The key store is the one the build makes (authserver.keystore).
     */
    public static MockWebServer start(final String appKey, final String packageName) throws Exception {
        String keyStorePath = System.getProperty("authserver.keystore");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keyStorePath), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        server.useHttps(sslContext.getSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("CONNECT".equals(request.getMethod())) {
                    return TUNNEL;
                }
                return new MockResponse().setBody(answer(readForm(request), appKey, packageName));
            }

            @Override
            public MockResponse peek() {
                return TUNNEL;
            }
        });
        server.start();
        System.setProperty("javax.net.ssl.trustStore", keyStorePath);
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        return server;
    }

    /** The posted form, names and values decrypted. */
    private static Map<String, String> readForm(RecordedRequest request) {
        Map<String, String> form = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            try {
                form.put(AESHelper.decrypt(URLDecoder.decode(nameAndValue[0], "UTF-8"), false),
                        AESHelper.decrypt(URLDecoder.decode(nameAndValue[1], "UTF-8"), false));
            } catch (Exception e) {
                // not a pair of the protocol
            }
        }
        return form;
    }

    /** errcode 0 with the app's data, 6002 for the key with another package, 6500 for another key. */
    private static String answer(Map<String, String> form, String appKey, String packageName) {
        JSONObject answer = new JSONObject();
        try {
            if (!appKey.equals(form.get("appkey"))) {
                answer.put("errcode", 6500);
            } else if (!packageName.equals(form.get("package"))) {
                answer.put("errcode", 6002);
            } else {
                answer.put("errcode", 0);
                answer.put("package", packageName);
                answer.put("welcome", packageName + ".MainActivity");
                answer.put("icon", "0|https://api.vendor.example/icon/" + packageName + ".png");
                answer.put("authclass", YOUXUE_AUTH_CLASS);
                answer.put("ownpackage", YOUXUE_PACKAGE);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return answer.toString();
    }
}
