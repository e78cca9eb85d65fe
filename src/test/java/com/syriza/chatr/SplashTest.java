/*
 * Runs the splash and login screens against the test backend: where a signed-in user is routed,
 * how the config answer rewrites the API settings, and how retry behaves when offline or when HTTP
 * is down. Every stop of the backend is paired with a restart in finally. The first test also
 * restores AppConfig's static URLs and the backend settings, so later tests start from the same
 * state.
 */
package com.syriza.chatr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.syriza.chatr.activity.LoginActivity;
import com.syriza.chatr.activity.MainActivity;
import com.syriza.chatr.activity.SplashScreenActivity;
import com.syriza.chatr.media.AppConfig;
import com.syriza.chatr.media.AppUtils;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends TestSupport {

    private static Activity splash() {
        return Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
    }

    @Test
    public void signedInUserReachesMainWithTheConfigSettingsApplied() throws Exception {
        signInApp();
        AppUtils.setPreference("launch_count", "4");
        // The splash raises launch_count from 4 to 5, stores the backend's api_url with "v2/"
        // appended, and derives serverUrl by appending "api/" to it.
        String apiUrl = AppConfig.apiUrl, serverUrl = AppConfig.serverUrl;
        backend.settings.put("api_url", apiUrl + "v2/");
        try {
            assertTrue(follow(splash()) instanceof MainActivity);
            assertEquals(apiUrl + "v2/", AppUtils.getPreference("api_url", ""));
            assertEquals(apiUrl + "v2/api/", AppConfig.serverUrl);
            assertEquals("5", AppUtils.getPreference("launch_count", ""));
        } finally {
            backend.settings.clear();
            AppConfig.apiUrl = apiUrl;
            AppConfig.serverUrl = serverUrl;
        }
    }

    @Test
    public void storedVerificationRequiredRoutesASignedInUserToLogin() throws Exception {
        signInApp();
        AppUtils.setPreference("verification_required", "true");
        assertTrue(follow(splash()) instanceof LoginActivity);
    }

    @Test
    public void offlineOrBackendDownShowsRetryAndATapAsksAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, retry shows at once, before any call is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = splash();
        final View retry = splash.findViewById(com.syriza.chatr.R.id.retry_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        backend.stopHttp();
        try {
            retry.performClick();
            // A tap hides retry while the call runs, and retry comes back once the call fails
            // against the stopped backend.
            assertEquals(View.GONE, retry.getVisibility());
            waitFor("retry after a failed call", visible(retry));
        } finally {
            backend.startHttp();
        }
        retry.performClick();
        Activity login = follow(splash);
        assertTrue(login instanceof LoginActivity);
        // The launch count is 1 at the end even though the splash asked the backend several times.
        assertEquals("1", AppUtils.getPreference("launch_count", ""));
    }

    @Test
    public void failedLoginShowsRetryAndATapSignsIn() throws Exception {
        backend.stopHttp();
        Activity login;
        try {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            waitFor("retry after a failed login", visible(login.findViewById(com.syriza.chatr.R.id.retry_btn)));
        } finally {
            backend.startHttp();
        }
        login.findViewById(com.syriza.chatr.R.id.retry_btn).performClick();
        assertTrue(follow(login) instanceof MainActivity);
        assertTrue(AppUtils.hasText(AppUtils.getPreference("x-token", "")));
    }

    /**
     * Returns a condition for waitFor that reads the visibility each time it is called, not once
     * when created.
     */
    static Callable<Boolean> visible(View view) {
        return () -> view.getVisibility() == View.VISIBLE;
    }
}
