/*
 * Signs in on create by posting an empty JSON object to the login endpoint. On success the answer
 * is stored as preferences and the main screen replaces this one. On failure the retry control
 * appears, and a tap hides it and calls login again, with no limit on tries. ApiCallback delivers
 * both outcomes on the main thread, so views can be touched directly.
 */
package com.syriza.chatr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.syriza.chatr.R;
import com.syriza.chatr.api.ApiCallback;
import com.syriza.chatr.media.AppConfig;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.NetworkClient;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Signs the device in at the backend, keeps the answer (x-token, user-id) as preferences and opens the
 * main screen. A failure shows the retry control.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        login();
    }

    private void login() {
        NetworkClient.postJson(AppConfig.serverUrl + "login", new JSONObject(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                AppUtils.storePreferences(jsonObject);
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                // finish drops this screen, so Back from the main screen does not return to it.
                finish();
            }

            @Override
            public void onFailure(Call call, Exception e) {
                showRetry(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideRetry();
                        login();
                    }
                });
            }
        });
    }
}
