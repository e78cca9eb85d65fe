package com.syriza.chatr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.syriza.chatr.activity.LoginActivity;
import com.syriza.chatr.activity.MainActivity;
import com.syriza.chatr.media.AppUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start job, as the README's start command runs it: App, then the manifest's launcher activity,
 * then each screen it opens, printed.
 */
public class StartTest extends TestSupport {

    @Test
    @SuppressWarnings("unchecked")
    public void startLandsOnTheScreenThatTheConfigAnswerNames() throws Exception {
        App app = App.getInstance();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                launch.getComponent().getClassName()), launch).setup().get();
        System.out.println("Started " + screen.getClass().getSimpleName());

        // A new device: the backend doesn't know it, so the splash routes to login, which signs it in.
        screen = follow(screen);
        System.out.println("Then " + screen.getClass().getSimpleName());
        assertTrue(screen instanceof LoginActivity);
        screen = follow(screen);
        System.out.println("Landed on " + screen.getClass().getSimpleName());
        assertTrue(screen instanceof MainActivity);

        assertTrue(AppUtils.hasText(AppUtils.getPreference("x-token", "")));
        assertTrue(AppUtils.hasText(AppUtils.getPreference("user-id", "")));
        assertEquals("1", AppUtils.getPreference("launch_count", "0"));
        assertNotNull("App.onCreate preloads the ads", app.getContentAd());
    }
}
