/*
 * Shares the broadcast action names, the manifest meta-data key, the endpoint URLs and the field
 * names used across the package.
 */
package com.mirenor.opensdk;

class SdkConstants {

    public final static String INIT_SDK_ACTION = "com.mirenor.opensdk.rest.initsdk.action";

    /**
     * Name of the manifest meta-data entry initSDK reads; its value must be non-empty or initSDK
     * throws.
     */
    protected static final String OPEN_KEY_META_NAME = "HQ_OPEN_KEY";

    protected static final String APP_ID = "appId";
    protected static final String APP_MIG = "appMig";
    protected static final String APP_NAME = "appName";
    /**
     * 切换用户的广播
     */
    public final static String CHANGE_USER_ACTION = "com.mirenor.opensdk.changeuser.receiver.action";

    /**
     * API URLS
     */
    public final static String AUTH_INFO_URL = "https://api.vendor.example/hq/1.1/open/authInfo.do";
    protected final static String GET_APP_URL = "https://api.vendor.example/hq/1.1/getApp.do";

    public final static String CHANGE_USER_DIALOG_ACTIVITY = "com.mirenor.opensdk.ChangeUserDialogActivity";
}
