/*
 * Fetches the remote config at launch, stores it through AppUtils, and then picks the next screen
 * from flags in the response and in stored preferences. A failed request or a missing connection
 * shows a retry control. Its handler hides the control and sends the same request again, so this
 * screen stays until a request succeeds.
 */
package com.syriza.chatr.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.syriza.chatr.R;
import com.syriza.chatr.api.ApiCallback;
import com.syriza.chatr.media.AppConfig;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.NetworkClient;

import okhttp3.Call;

import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call runs ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        requestConfig(AppConfig.configUrl);
    }

    private void requestConfig(String url) {
        if (AppUtils.isOnline()) {
            NetworkClient.postJson(url, new JSONObject(), new ApiCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // Storing and URL updates run before openNextScreen, which itself reads a
                    // stored preference.
                    AppUtils.storePreferences(jsonObject);
                    AppUtils.updateUrls();
                    openNextScreen(jsonObject);
                }

                @Override
                public void onFailure(Call call, Exception e) {
                    showRetry(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hideRetry();
                            requestConfig(AppConfig.configUrl);
                        }
                    });
                }
            });
        } else {
            showRetry(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideRetry();
                    requestConfig(AppConfig.configUrl);
                }
            });
        }
    }

    /**
     * Each later check overwrites the intent, so verification_required beats block_user, which
     * beats is_authenticated. For example, is_authenticated "true" with block_user "true" opens
     * NotAvailableActivity. If verification_required is also "true", LoginActivity opens instead
     * and the error extras are dropped.
     */
    private void openNextScreen(JSONObject jsonObject) {
        Intent intent = new Intent(this, LoginActivity.class);
        if ("true".equals(jsonObject.optString("is_authenticated", "false"))) {
            intent = new Intent(this, MainActivity.class);
        }
        if ("true".equals(jsonObject.optString("block_user", "false"))) {
            intent = new Intent(this, NotAvailableActivity.class);
            intent.putExtra("error_title", jsonObject.optString("error_title", getString(R.string.blocked_title)));
            intent.putExtra("error_desc", jsonObject.optString("error_desc", getString(R.string.blocked_desc)));
        }
        if ("true".equals(AppUtils.getPreference("verification_required", "false"))) {
            intent = new Intent(this, LoginActivity.class);
        }
        // launch_count is kept as a string and must parse as a long; a stored "4" becomes "5".
        AppUtils.setPreference("launch_count", "" + (Long.parseLong(AppUtils.getPreference("launch_count", "0")) + 1));
        startActivity(intent);
        finish();
    }
}
