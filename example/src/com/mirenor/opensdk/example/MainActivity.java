/*
 * Host screen with a single button. A click starts the SDK login, and every activity result is
 * passed back to the same HQAuth with a listener that toasts the outcome. Destroying the activity
 * logs out.
 */
package com.mirenor.opensdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.mirenor.opensdk.HQAuth;
import com.mirenor.opensdk.HengQianSDK;
import com.mirenor.opensdk.hqinterface.IUiListener;

/**
 * One login button; YouXue's answer comes back through onActivityResult.
 */
public class MainActivity extends Activity {

    private HQAuth auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the button exists, so a click never sees a null auth.
        auth = HengQianSDK.getInstance().createAuth(this);
        Button login = new Button(this);
        login.setText("Log in with YouXue");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auth.login();
            }
        });
        setContentView(login);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // There is no requestCode filter here, so the HQAuth receives every result, with a fresh
        // listener each time.
        auth.onActivityResultData(requestCode, resultCode, data, new IUiListener() {
            @Override
            public void onComplete(String message) {
                Toast.makeText(MainActivity.this, "Logged in: " + message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String message) {
                Toast.makeText(MainActivity.this, "Login failed: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // HQAuthTest checks that after destroy the SDK's init broadcast no longer starts a login.
        auth.logout();
        super.onDestroy();
    }
}
