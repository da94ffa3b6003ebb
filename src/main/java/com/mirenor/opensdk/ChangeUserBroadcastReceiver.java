/*
 * Reacts to the SDK's change-user broadcast by asking the user whether to switch accounts. The
 * account in the extra is decrypted and compared with the one stored at login. The dialog activity
 * starts only when a change-user listener is registered, the decrypted account is non-empty and it
 * differs from the stored one.
 */
package com.mirenor.opensdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.mirenor.hqutilslibrary.common.encryption.aes.AESHelper;
import com.mirenor.opensdk.util.PackageHelper;

public class ChangeUserBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(SdkConstants.CHANGE_USER_ACTION)) {

            String source = intent.getStringExtra("youxue_account");
            final String account = AESHelper.decrypt(source, false);

            String accountSp = HengQianSDK.getInstance().getPreferences().getString(Preferences.OPENSDK_ACCOUNT_KEY, "");
            if (null!=HengQianSDK.getInstance().getChangeUserListener() && !TextUtils.isEmpty(account) && !accountSp.equals(account)) {
                if (PackageHelper.isActivityDeclared(context, SdkConstants.CHANGE_USER_DIALOG_ACTIVITY)) {
                    Intent i = new Intent(context, ChangeUserDialogActivity.class);
                    // A receiver's context need not be an activity, so a new task is needed to
                    // start one from here.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } else {
                    // Thrown when the host app has not declared the dialog activity in its
                    // manifest.
                    throw new IllegalArgumentException("没有在AndroidManifest.xml中检测到com.mirenor.opensdk.ChangeUserDialogActivity,请查看官网文档进行添加。");
                }
            }
        }
    }
}
