/*
 * Shows a dialog that cannot be dismissed with back or an outside touch and asks whether to switch
 * to the other account. Confirming calls the SDK's change-user listener, if one is still set, and
 * then finishes the activity. Cancelling only dismisses the dialog and finishes. Both buttons
 * dismiss the dialog before finish().
 */
package com.mirenor.opensdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ChangeUserDialogActivity extends Activity {

    /**
     * Kept in a field so the button handlers can dismiss it.
     */
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        dialog = new AlertDialog.
                Builder(this).
                setMessage("当前登录用户不是优e学堂用户，是否切换为优e学堂用户？").
                setCancelable(false).
                setPositiveButton("确认", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChangeUserDialogActivity.this.dialog.dismiss();
                                if (null!=HengQianSDK.getInstance().getChangeUserListener()){
                                    HengQianSDK.getInstance().getChangeUserListener().changeUser();
                                }
                                finish();
                            }
                        }).
                setNegativeButton("取消", new
                        DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ChangeUserDialogActivity.this.dialog.dismiss();
                                finish();
                            }
                        }).create();
        dialog.show();
    }

}
