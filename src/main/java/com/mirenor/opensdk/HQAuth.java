/*
 * Drives login through a separately installed companion app, acting on the SDK's auth status. At
 * status 1, login checks that the app is installed and new enough, then opens its auth activity
 * for a result with encrypted extras. At status 2 it calls resumeInit, and a later init broadcast
 * caught by initReceiver calls login again if the status is then 1. The host activity must forward
 * its result to onActivityResultData, which stores the returned account and reports success or an
 * error code to the listener. If the app is missing, startDownload queues its installer, and
 * DownLoadBroadcastReceiver opens that installer when the download completes. logout unregisters
 * the init receiver.
 */
package com.mirenor.opensdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirenor.hqutilslibrary.common.encryption.aes.AESHelper;
import com.mirenor.opensdk.hqinterface.IUiListener;
import com.mirenor.opensdk.util.PackageHelper;

import org.json.JSONObject;

public class HQAuth {

    /**
     * Must be an Activity while login runs, because login casts it to check packages and start the
     * auth activity. logout sets it to null.
     */
    private Context context;
    /**
     * The request code that onActivityResultData matches against. RESULT_OK_CODE, -1, equals
     * Activity.RESULT_OK.
     */
    private final int REQUEST_CODE_AUTH = 30001;
    private final int RESULT_OK_CODE = -1;
    private AlertDialog dialog;

    protected HQAuth(Context context) {
        this.context = context;

        // Construction fails only when the app context is missing and the status is 0 at the same
        // time. Either condition alone is allowed.
        if (null == HengQianSDK.getInstance().getAppContext() && HengQianSDK.getInstance().getAuthStatus() == 0) {
            throw new IllegalArgumentException("HengQianSDK没有初始化，不能进行优e学堂登录。请在自定义的application中调用HengQianSDK.initSDK()方法。");
        }

        // initReceiver is set by a field initializer, which runs before this constructor body, so
        // it is not null here. Each HQAuth registers its own receiver, and logout must be called
        // to unregister it.
        HengQianSDK.getInstance().localBroadcastManager.registerReceiver(initReceiver, new IntentFilter(SdkConstants.INIT_SDK_ACTION));
    }

    public void logout() {
        HengQianSDK.getInstance().localBroadcastManager.unregisterReceiver(initReceiver);
        context = null;
    }

    public void login() {

        // Only statuses 1, 2 and 3 are handled; any other status does nothing.
        switch (HengQianSDK.getInstance().getAuthStatus()) {
            case 1: {
                // The companion app's package name comes from stored preferences, with an empty
                // string when nothing is stored.
                if (!PackageHelper.isPackageInstalled((Activity) context, HengQianSDK.getInstance().getPreferences().getString(Preferences.YOUXUE_PACK_KEY, ""))) {
                    dialog = new AlertDialog.
                            Builder(context).
                            setMessage("未安装优e学堂，请先下载安装！").
                            setCancelable(false).
                            setPositiveButton("确认", new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            HQAuth.this.dialog.dismiss();
                                            startDownload();
                                        }
                                    }).
                            setNegativeButton("取消", new
                                    DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            HQAuth.this.dialog.dismiss();
                                            Toast.makeText(context, "请先下载安装优e学堂！", Toast.LENGTH_SHORT).show();
                                        }
                                    }).create();
                    dialog.show();
                } else {
                    String packageName = HengQianSDK.getInstance().getPreferences().getString(Preferences.YOUXUE_PACK_KEY, "");

                    boolean supportVersion = PackageHelper.isPackageVersionSupported((Activity) context, packageName);
                    if (supportVersion) {
                        // A missing open key stops the launch with a toast instead of sending an
                        // empty app id.
                        if (!TextUtils.isEmpty(HengQianSDK.getInstance().getOpenKey())) {
                            try {
                                Intent intent = new Intent();
                                // The explicit component is built from the stored package and auth
                                // activity names. If that activity cannot be started, the
                                // exception is caught below and a toast is shown.
                                intent.setComponent(new ComponentName(HengQianSDK.getInstance().getPreferences().getString(Preferences.YOUXUE_PACK_KEY, ""), HengQianSDK.getInstance().getPreferences().getString(Preferences.YOUXUE_AUTH_KEY, "")));
                                intent.setAction(Intent.ACTION_VIEW);
                                // Each extra is AES-encrypted. The app id comes from the SDK's
                                // open key and the app name from this app's label.
                                intent.putExtra(SdkConstants.APP_ID, AESHelper.encrypt(HengQianSDK.getInstance().getOpenKey(), null, false));
                                intent.putExtra(SdkConstants.APP_NAME, AESHelper.encrypt(PackageHelper.getAppName(context), "", false));
                                intent.putExtra(SdkConstants.APP_MIG, AESHelper.encrypt(HengQianSDK.getInstance().getPreferences().getString(Preferences.APP_MIG_KEY, ""), "", false));
                                ((Activity) context).startActivityForResult(intent, REQUEST_CODE_AUTH);

                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "优e学堂启动失败，请稍后再次尝试。", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, "appId已过期或不能使用，请尽快联系管理人员!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "当前优e学堂版本太低，请更新到最新版本！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }

            case 2: {
                HengQianSDK.getInstance().resumeInit();
                break;
            }

            case 3: {
                Toast.makeText(context, "授权系统错误，错误码6002", Toast.LENGTH_SHORT).show();
                break;
            }
        }

    }

    /**
     * Results with another request code or result code, or with a null listener, are ignored, so
     * the host can forward every result here.
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (REQUEST_CODE_AUTH == requestCode && RESULT_OK_CODE == resultCode && null != listener) {
            String sourceUid = data.getStringExtra("accredit_uid");
            // The decrypted uid is saved as the current account only when it is non-empty. This is
            // the value ChangeUserBroadcastReceiver compares against.
            String accreditUid = AESHelper.decrypt(sourceUid, false);
            if (!TextUtils.isEmpty(accreditUid)) {
                HengQianSDK.getInstance().getPreferences().setString(Preferences.OPENSDK_ACCOUNT_KEY, accreditUid);
            }
            String loginState = AESHelper.decrypt(data.getStringExtra("loginstate"), false);
            if (!TextUtils.isEmpty(loginState)) {
                try {
                    // errcode 0 passes the whole decrypted JSON to onComplete. Any other code goes
                    // to onError as a string, so 2003 becomes "2003". Malformed JSON or a missing
                    // errcode is only printed, and no listener method is called.
                    int loginCode = new JSONObject(loginState).getInt("errcode");
                    if (loginCode == 0) {
                        listener.onComplete(loginState);
                    } else {
                        listener.onError(loginCode + "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Queues the companion app's installer download over Wi-Fi only, with roaming disallowed, into
     * this app's external files download folder.
     */
    private void startDownload() {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(SdkConstants.GET_APP_URL));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setTitle("正在下载");
        request.setAllowedOverRoaming(false);
        request.setDestinationInExternalFilesDir(context, "/download/", "youexuetang.apk");
        request.setDescription("优e学堂最新版本下载");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        long downloadId = downloadManager.enqueue(request);
        // The download id is stored so that DownLoadBroadcastReceiver can tell this download's
        // completion from others. A later call overwrites the id.
        SharedPreferences sPreferences = context.getSharedPreferences("downloadplato", Context.MODE_PRIVATE);
        sPreferences.edit().putLong("plato", downloadId).commit();
    }

    /**
     * Static, so it can be declared in the manifest and run without an HQAuth instance.
     */
    public static class DownLoadBroadcastReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            SharedPreferences sPreferences = context.getSharedPreferences("downloadplato", Context.MODE_PRIVATE);
            // The two defaults differ (0 when nothing is stored, -1 when the intent has no id), so
            // a broadcast without an id does not match when nothing was stored.
            long plato = sPreferences.getLong("plato", 0);
            if (plato == downloadId) {
                //下载后自动安装apk
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                Uri uriForDownloadedFile = downloadManager.getUriForDownloadedFile(downloadId);
                // Started from a receiver's context, so a new task is required.
                installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(uriForDownloadedFile, "application/vnd.android.package-archive");
                context.startActivity(installIntent);
            }
        }
    }

    /**
     * On an INIT_SDK_ACTION broadcast, retries login if the status is now 1; otherwise it shows a
     * busy toast.
     */
    private final BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SdkConstants.INIT_SDK_ACTION.equals(intent.getAction())) {
                if (HengQianSDK.getInstance().getAuthStatus() == 1) {
                    login();
                } else {
                    Toast.makeText(HQAuth.this.context, "系统繁忙，请稍后再次尝试。", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
