/*
 * Checks helper methods of AppUtils, NetworkClient and MediaUtils under Robolectric: how the
 * active network is named, which preferences go into device info, how times are formatted, and how
 * media files are copied and deleted.
 */
package com.syriza.chatr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.MediaUtils;
import com.syriza.chatr.media.NetworkClient;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Extends TestSupport, so the backend is up before each test and sockets are disconnected after
 * it, though these tests open no chat.
 */
public class UtilsTest extends TestSupport {

    @Test
    public void networkTypeNamesTheConnection() {
        Context context = App.getInstance();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are detailed state, network type, subtype, availability and state. Wi-Fi
        // ignores the subtype, which is why 0 is passed.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("WIFI", AppUtils.getNetworkType(context));
        // For mobile networks the subtype decides the name: LTE gives "4G" and UMTS gives "3G".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        assertEquals("4G", AppUtils.getNetworkType(context));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        assertEquals("3G", AppUtils.getNetworkType(context));
        // With no active network the name is "-" and isOnline is false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("-", AppUtils.getNetworkType(context));
        assertFalse(AppUtils.isOnline());
    }

    @Test
    public void deviceInfoCarriesTheCountsAndStopsAtOneThatIsNotANumber() throws Exception {
        // Stored as the text "12" but read back from the device info as the number 12.
        AppUtils.setPreference("message_count", "12");
        JSONObject info = NetworkClient.withDeviceInfo(new JSONObject().put("chatId", "c1"));
        assertEquals("c1", info.getString("chatId"));
        assertEquals(12, info.getLong("message_count"));
        assertEquals("com.syriza.chatr", info.getString("package_name"));

        // launch_count is not a number. After it, message_count is missing from the info too, so
        // building stops at the first count that fails, and counts after it are left out.
        AppUtils.setPreference("launch_count", "many");
        // With null instead of an object, the info still carries package_name.
        info = NetworkClient.withDeviceInfo(null);
        assertTrue(info.has("package_name"));
        assertFalse(info.has("message_count"));
    }

    @Test
    public void timeFormatAndFileCopyAndDelete() throws Exception {
        // A time of 0 formats as "".
        assertEquals("", AppUtils.formatTime(0));
        // Two digits, a colon, two digits, a space and a word, such as "09:41 PM".
        assertTrue(AppUtils.formatTime(System.currentTimeMillis()).matches("\\d\\d:\\d\\d \\S+"));

        File dir = new File(App.getInstance().getFilesDir(), "media");
        dir.mkdirs();
        File source = new File(dir, "a.jpg"), copy = new File(dir, "b.jpg");
        Files.write(source.toPath(), new byte[]{1, 2, 3, 4});
        MediaUtils.getInstance().copyFile(source, copy);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(copy.toPath()));

        // Checked through waitFor, so a deletion that finishes later still passes.
        MediaUtils.getInstance().deleteFiles(dir.getPath());
        waitFor("the files deleted", () -> dir.list().length == 0);
        // Only the files go: the media folder itself stays.
        assertTrue(dir.isDirectory());
    }
}
