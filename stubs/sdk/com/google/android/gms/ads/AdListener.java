// Stand-in for the mobile ads SDK (not served by any registry): the loader's listener.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }
}
