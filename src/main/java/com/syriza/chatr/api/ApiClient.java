package com.syriza.chatr.api;

import com.crashlytics.android.Crashlytics;
import com.syriza.chatr.media.AppConfig;
import com.syriza.chatr.media.NetworkClient;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * Calls a backend method by name: posts the data, with the auth headers and device info, to
 * AppConfig.serverUrl + name.
 */
public class ApiClient {

    public void send(String name, JSONObject data) {
        NetworkClient.postJson(AppConfig.serverUrl + name, data, new ApiCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
            }

            @Override
            public void onFailure(Call call, Exception e) {
                Crashlytics.logException(e);
            }
        });
    }
}
