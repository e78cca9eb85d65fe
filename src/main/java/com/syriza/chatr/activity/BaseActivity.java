package com.syriza.chatr.activity;

import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.syriza.chatr.R;

/**
 * Base of the app's screens: the retry control (retry_btn) of layouts that have one.
 */
public class BaseActivity extends AppCompatActivity {

    public void showRetry(View.OnClickListener listener) {
        View retry = findViewById(R.id.retry_btn);
        retry.setOnClickListener(listener);
        retry.setVisibility(View.VISIBLE);
    }

    public void hideRetry() {
        findViewById(R.id.retry_btn).setVisibility(View.GONE);
    }
}
