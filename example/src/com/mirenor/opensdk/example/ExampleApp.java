package com.mirenor.opensdk.example;

import android.app.Application;
import android.widget.Toast;

import com.mirenor.opensdk.HengQianSDK;
import com.mirenor.opensdk.hqinterface.ChangeUserListener;

/**
 * The host app: initialises the SDK once, with a listener for YouXue's change of user.
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        HengQianSDK.getInstance().initSDK(this, new ChangeUserListener() {
            @Override
            public void changeUser() {
                Toast.makeText(ExampleApp.this, "Change user", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
