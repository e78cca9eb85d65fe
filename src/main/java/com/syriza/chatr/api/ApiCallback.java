package com.syriza.chatr.api;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reads the answer as a JSON object. onSuccess gets it; a failed call, a non-2xx answer or a body that
 * isn't a JSON object goes to onFailure. Both run on the main thread.
 */
public abstract class ApiCallback implements Callback {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract void onSuccess(JSONObject jsonObject);

    public abstract void onFailure(Call call, Exception e);

    @Override
    public void onFailure(final Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(call, (Exception) e);
            }
        });
    }

    @Override
    public void onResponse(final Call call, Response response) {
        try {
            String body = response.body().string();
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + body);
            }
            final JSONObject jsonObject = new JSONObject(body);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(jsonObject);
                }
            });
        } catch (final Exception e) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure(call, e);
                }
            });
        } finally {
            response.close();
        }
    }
}
