/*
 * Exercises the main screen: its seven-row navigation list, the location permission flow, each
 * row's action, and the update and rate prompts that the screen opens on start from stored
 * preferences. Preferences are set before main() builds and sets up a fresh MainActivity, because
 * the prompts are decided during setup. row binds a new view holder from the list's own adapter,
 * so any position can be clicked whether or not it is laid out. icon and chosen read back what a
 * click produced: the drawable resource shown, and the intent wrapped in a chooser.
 */
package com.syriza.chatr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.activity.MainActivity;
import com.syriza.chatr.activity.WebViewActivity;
import com.syriza.chatr.dialogs.RateAppDialog;
import com.syriza.chatr.dialogs.UpdateDialog;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.NetworkClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainTest extends TestSupport {

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The left-nav row at position, bound by the list's own adapter. */
    @SuppressWarnings("unchecked")
    private static View row(Activity main, int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.nav_list);
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        // Binding gives the holder the adapter's click handling, so performClick on itemView
        // triggers the same action the list row does.
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static int icon(View row) {
        // Reads, through Robolectric's shadow, the drawable resource the ImageView's drawable was
        // created from.
        return shadowOf(((ImageView) row.findViewById(R.id.parentIcon)).getDrawable()).getCreatedFromResId();
    }

    private static Intent chosen(Activity activity) {
        // Share and mail rows start a chooser; the target intent is carried in its EXTRA_INTENT
        // extra.
        return (Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mainShowsTheNavListStartsAChatAndKeepsTheLocationOnceGranted() throws Exception {
        // The last known network location is set before the activity starts, but it is stored only
        // after the permission is granted.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(37.98);
        location.setLongitude(23.72);
        LocationManager locationManager = (LocationManager) App.getInstance().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        MainActivity main = main();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.nav_list);
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Sound", ((TextView) list.getChildAt(0).findViewById(R.id.parentTitle)).getText().toString());
        // Setup requests the location permission with request code 123, which the test passes back
        // unchanged below.
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        // Until the permission is granted, no latitude preference is stored.
        assertEquals("", AppUtils.getPreference("latitude", ""));

        shadowOf(App.getInstance()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant, device info carries the stored latitude as a string, and the longitude
        // preference is written too.
        assertEquals("37.98", NetworkClient.withDeviceInfo(null).getString("latitude"));
        assertEquals("23.72", AppUtils.getPreference("longitude", ""));

        main.findViewById(R.id.start_chat_btn).performClick();
        assertEquals(ChatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeAndNotificationRowsFlipTheirPreferenceAndIcon() {
        MainActivity main = main();
        // Each click on these rows flips a string preference between "true" and "false" and swaps
        // the icon to match.
        View volume = row(main, 0), notification = row(main, 1);
        assertEquals(R.drawable.volume_on, icon(volume));
        volume.performClick();
        assertEquals("false", AppUtils.getPreference("volume", ""));
        assertEquals(R.drawable.volume_off, icon(volume));
        volume.performClick();
        assertEquals("true", AppUtils.getPreference("volume", ""));
        assertEquals(R.drawable.volume_on, icon(volume));

        notification.performClick();
        assertEquals("false", AppUtils.getPreference("notification", ""));
        assertEquals(R.drawable.notification_off, icon(notification));
        // A freshly bound row 1 also shows the off icon, so the icon follows the stored preference
        // rather than the earlier view.
        assertEquals(R.drawable.notification_off, icon(row(main, 1)));
    }

    @Test
    public void rateRowOpensTheRateDialogWhoseStarsRouteTheButton() {
        MainActivity main = main();
        row(main, 2).performClick();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate instanceof RateAppDialog && rate.isShowing());
        Button button = (Button) rate.findViewById(R.id.rateBtn);

        // Three stars turn the button into Feedback, which opens a mail chooser; four stars turn
        // it into rate now, which starts the store page directly without a chooser.
        rate.findViewById(R.id.star_3).performClick();
        assertEquals("Feedback", button.getText().toString());
        button.performClick();
        assertEquals("mailto:feedback@example.com", chosen(main).getDataString());

        rate.findViewById(R.id.star_4).performClick();
        assertEquals(main.getString(R.string.rate_now), button.getText().toString());
        button.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.syriza.chatr",
                shadowOf(main).getNextStartedActivity().getDataString());

        // The later link and a tap on the dialog's root layout both close the rate dialog.
        rate.findViewById(R.id.later_tv).performClick();
        assertFalse(rate.isShowing());
        row(main, 2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.root_lay).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareFeedbackAndFacebookRowsOpenTheirTargets() {
        // Installs a package in the shadow package manager so the share row targets it; the
        // chooser's inner intent names that package and carries the share text.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(App.getInstance().getPackageManager()).installPackage(whatsapp);
        MainActivity main = main();

        row(main, 3).performClick();
        Intent share = chosen(main);
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals(main.getString(R.string.share_string), share.getStringExtra(Intent.EXTRA_TEXT));

        row(main, 4).performClick();
        assertEquals("mailto:feedback@example.com", chosen(main).getDataString());

        // Row 5 starts a view intent for the page URL held in a string resource.
        row(main, 5).performClick();
        assertEquals(main.getString(R.string.facebook_page), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void privacyPolicyOpensTheTermsUrlAndTheLoaderHidesWhenThePageEnds() throws Exception {
        MainActivity main = main();
        // Without terms_url, the row starts an activity whose url extra is a default privacy
        // address; once terms_url is set, the opened WebViewActivity loads that URL instead.
        row(main, 6).performClick();
        assertEquals("https://example.com/privacy", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        AppUtils.setPreference("terms_url", "https://example.com/terms");
        row(main, 6).performClick();
        Activity page = follow(main);
        assertTrue(page instanceof WebViewActivity);
        WebView webView = (WebView) page.findViewById(R.id.webView);
        assertEquals("https://example.com/terms", shadowOf(webView).getLastLoadedUrl());
        View loader = page.findViewById(R.id.loader);
        assertEquals(View.VISIBLE, loader.getVisibility());
        // Calling the WebView client's onPageFinished directly is what hides the loader, which
        // stays visible until then.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.com/terms");
        assertEquals(View.GONE, loader.getVisibility());
    }

    @Test
    public void updatePromptShowsTheTextAndOnlyASoftUpdateCloses() {
        // A hard update hides the close icon and ignores back, so only the button that opens the
        // market page leaves it.
        AppUtils.setPreference("update", "hard_update");
        AppUtils.setPreference("update_text", "Version 2 is out");
        MainActivity main = main();
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update instanceof UpdateDialog);
        assertEquals("Version 2 is out", ((TextView) update.findViewById(R.id.notification_tv)).getText().toString());
        assertEquals(View.GONE, update.findViewById(R.id.close_iv).getVisibility());
        update.onBackPressed();
        assertTrue(update.isShowing());
        update.findViewById(R.id.startChatBtn).performClick();
        assertEquals("market://details?id=com.syriza.chatr", shadowOf(main).getNextStartedActivity().getDataString());

        // With soft_update, a new main screen shows the same dialog, but its close icon works.
        AppUtils.setPreference("update", "soft_update");
        main();
        update = ShadowDialog.getLatestDialog();
        update.findViewById(R.id.close_iv).performClick();
        assertFalse(update.isShowing());
    }

    @Test
    public void rateOfferNeedsHundredMessagesASecondLaunchAndSixHours() {
        // With 100 messages and launch count 2, the rate dialog opens during setup, and an
        // immediate second call returns false because it was just shown.
        AppUtils.setPreference("message_count", "100");
        AppUtils.setPreference("launch_count", "2");
        MainActivity main = main();
        assertTrue("offered when the main screen shows", ShadowDialog.getLatestDialog() instanceof RateAppDialog);
        assertFalse("not again within 6 hours", AppUtils.showRateDialog(main, 100));

        // Moving rate_app_shown back 7 hours clears the wait, yet 99 messages still fail; at
        // launch 3 with 100 messages the call succeeds but shows a different dialog, and launch 1
        // refuses even 500 messages.
        AppUtils.setPreference("rate_app_shown", "" + (System.currentTimeMillis() - 7 * 60 * 60 * 1000));
        assertFalse(AppUtils.showRateDialog(main, 99));
        AppUtils.setPreference("launch_count", "3");
        assertTrue(AppUtils.showRateDialog(main, 100));
        Dialog helpUs = ShadowDialog.getLatestDialog();
        assertFalse("odd launches ask for help instead", helpUs instanceof RateAppDialog);
        helpUs.findViewById(R.id.close_iv).performClick();
        assertFalse(helpUs.isShowing());

        AppUtils.setPreference("launch_count", "1");
        assertFalse(AppUtils.showRateDialog(main, 500));
    }
}
