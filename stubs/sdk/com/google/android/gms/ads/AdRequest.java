// Stand-in for the mobile ads SDK (not served by any registry): an ad request without targeting.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
