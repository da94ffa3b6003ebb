/*
 * Holds the SDK's process-wide state in one lazily created instance and runs its startup. initSDK
 * reads the open key from the app's manifest meta-data and then, when a network is available,
 * posts an AES-encrypted request carrying os, key and package name. The reply sets authStatus and,
 * on success, caches app details in Preferences. The finish is announced by a local broadcast, but
 * only when resumeInit has armed broadcastPending. The context, Preferences, broadcast manager and
 * signer are created by the first initSDK and reused, so the signing methods need initSDK to have
 * run first.
 */
package com.mirenor.opensdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.mirenor.hqutilslibrary.common.NetworkUtil;
import com.mirenor.hqutilslibrary.common.encryption.aes.AESHelper;
import com.mirenor.hqutilslibrary.common.http.HttpCallback;
import com.mirenor.hqutilslibrary.common.http.HttpResult;
import com.mirenor.hqutilslibrary.common.http.OkHttpUtil;
import com.mirenor.hqutilslibrary.common.http.RequestBuilder;
import com.mirenor.opensdk.hqinterface.ChangeUserListener;
import com.socks.library.KLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HengQianSDK {

    private Context appContext;
    private Preferences preferences;
    protected LocalBroadcastManager localBroadcastManager;
    private RequestSigner signer;
    private String openKey;
    private String packageName;
    private ChangeUserListener changeUserListener;
    /**
     * 0 until a reply is handled; 1 after errcode 0; 2 after result codes 10002/10004, unparseable
     * JSON or an unlisted errcode; 3 after errcode 6002. Other result codes and offline starts
     * leave it unchanged.
     */
    private int authStatus;

    /**
     * Set only by resumeInit and cleared by sendInitBroadcast, so a plain initSDK call never
     * broadcasts.
     */
    private boolean broadcastPending;//开启初始化的广播

    /**
     * The JVM builds mInstance when getInstance first touches this holder, and class
     * initialization makes that happen once even across threads.
     */
    private static class InstanceHolder {
        private static HengQianSDK mInstance = new HengQianSDK();
    }

    private HengQianSDK() {
        KLog.init(false);
    }

    public HQAuth createAuth(Context context) {
        return new HQAuth(context);
    }

    public static HengQianSDK getInstance() {
        return InstanceHolder.mInstance;
    }

    /**
     * Drops only the stored account entry; cached app details and in-memory state stay, so a later
     * initSDK does not reread the manifest. Does nothing before initSDK.
     */
    public void unInit() {
        if (null != preferences) {
            preferences.remove(Preferences.OPENSDK_ACCOUNT_KEY);
        }
    }

    /**
     * Replays initialization with the stored context and listener, so it depends on an earlier
     * initSDK having set appContext.
     */
    protected void resumeInit() {
        broadcastPending = true;
        initSDK(appContext, changeUserListener);
    }

    public void initSDK(Context context, ChangeUserListener listener) {
        // Replaced on every call, null included.
        changeUserListener = listener;
        initSDK(context);
    }

    public void initSDK(Context context) {
        // Only the first context is kept; later calls with another context reuse the stored
        // application context.
        if (null == appContext) {
            appContext = context.getApplicationContext();
        }
        if (null == preferences) {
            preferences = new Preferences(context);
        }
        if (null == localBroadcastManager) {
            localBroadcastManager = LocalBroadcastManager.getInstance(appContext);
        }
        if (null == signer) {
            signer = new RequestSigner();
        }

        if (null == openKey && null == packageName) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (null != appInfo.metaData) {
                    openKey = appInfo.metaData.getString(SdkConstants.OPEN_KEY_META_NAME);
                }
                packageName = appInfo.packageName;
            } catch (PackageManager.NameNotFoundException e) {
                // Forces the empty-key check below to throw.
                openKey = null;
                e.printStackTrace();
            }
        }

        // Thrown before any network work, so no broadcast is sent either.
        if (TextUtils.isEmpty(openKey)) {
            throw new IllegalArgumentException("HQ_OPEN_KEY未配置,请先配置HQ_OPEN_KEY。");
        }

        if (NetworkUtil.isNetworkAvaliable(appContext)) {
            //获取系统配置信息
            OkHttpUtil.getInstance().execute(RequestBuilder.create()
                            .header("Content-encrypt", "AES")
                            .params(AESHelper.encrypt("os", "", false), AESHelper.encrypt("android", "", false))
                            .params(AESHelper.encrypt("appkey", "", false), AESHelper.encrypt(openKey, "", false))
                            .params(AESHelper.encrypt("package", "", false), AESHelper.encrypt(packageName, "", false))
                            .setUrl(SdkConstants.AUTH_INFO_URL)
                            .setHttpCallback(new HttpCallback() {
                                @Override
                                public void onFinish(HttpResult result) {
                                    // 10002 and 10004 mark failure; 100001 carries a JSON body
                                    // that is parsed below; any other code leaves authStatus as it
                                    // was.
                                    switch (result.getResultCode()) {
                                        case 10002:
                                        case 10004: {
                                            authStatus = 2;
                                            break;
                                        }
                                        case 100001: {
                                            try {
                                                JSONObject object = new JSONObject(result.getResult());
                                                final int errorCode = object.getInt("errcode");
                                                switch (errorCode) {
                                                    case 0: {
                                                        preferences.setString(Preferences.APP_PACK_KEY, object.getString("package"));
                                                        preferences.setString(Preferences.APP_LAUNCH_KEY, object.getString("welcome"));
                                                        String currentAppIcon = object.getString("icon");
                                                        // Keeps only the part after the first pipe, e.g.
                                                        // "x|y" is stored as "y".
                                                        if (currentAppIcon.contains("|")) {
                                                            currentAppIcon = currentAppIcon.split("\\|")[1];
                                                        }
                                                        preferences.setString(Preferences.APP_MIG_KEY, currentAppIcon);
                                                        preferences.setString(Preferences.YOUXUE_AUTH_KEY, object.getString("authclass"));
                                                        preferences.setString(Preferences.YOUXUE_PACK_KEY, object.getString("ownpackage"));
                                                        /**授权表示成功初始化*/
                                                        authStatus = 1;
                                                        break;
                                                    }
                                                    case 6002: {
                                                        authStatus = 3;
                                                        break;
                                                    }
                                                    case 6500: {
                                                        throw new IllegalArgumentException("API Key不正确，请配制正确的API Key！");
                                                    }
                                                    default: {
                                                        authStatus = 2;
                                                        break;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                authStatus = 2;
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                    // Runs after every handled result so receivers learn the
                                    // outcome, whichever status was set.
                                    sendInitBroadcast();
                                }
                            })
            );
        } else {
            // Offline starts skip the request entirely; authStatus keeps its earlier value.
            sendInitBroadcast();
        }
    }

    /**
     * Delegates to RequestSigner; signer is null until initSDK has run.
     */
    public String joinRequestUrl(String baseUrl, Map params, String accessSecret) throws InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, ParseException {
        return signer.buildSignedUrl(baseUrl, params, accessSecret);
    }

    public String getSignature(String url, Map params, String accessSecret) {
        return signer.sign(url, params, accessSecret);
    }

    /**
     * One-shot: the flag is cleared before sending, so at most one broadcast follows each
     * resumeInit.
     */
    private void sendInitBroadcast() {
        if (broadcastPending) {
            broadcastPending = false;
            Intent broadcast = new Intent();
            broadcast.setAction(SdkConstants.INIT_SDK_ACTION);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    protected ChangeUserListener getChangeUserListener() {
        return changeUserListener;
    }

    protected Preferences getPreferences() {
        return preferences;
    }

    protected Context getAppContext() {
        return appContext;
    }

    protected LocalBroadcastManager getBroadcastManager() {
        return localBroadcastManager;
    }

    protected int getAuthStatus() {
        return authStatus;
    }

    protected String getOpenKey() {
        return openKey;
    }
}
