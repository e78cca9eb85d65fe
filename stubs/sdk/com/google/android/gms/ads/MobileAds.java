// Stand-in for the mobile ads SDK (not served by any registry): nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        Log.i("MobileAds", "initialised with " + applicationId);
    }
}
