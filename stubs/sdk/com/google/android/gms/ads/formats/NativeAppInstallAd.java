// Stand-in for the mobile ads SDK (not served by any registry): an app-install native ad.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public class NativeAppInstallAd extends NativeAd {

    private final Image icon;
    private final String price;
    private final String store;
    private final Double starRating;
    /**
     * This stub's VideoController never reports video content. The SDK's controller does for ads
     * that carry video.
     */
    private final VideoController videoController = new VideoController();

    public NativeAppInstallAd(String headline, String body, String callToAction, Image icon, List<Image> images,
                              String price, String store, Double starRating) {
        super(headline, body, callToAction, images);
        this.icon = icon;
        this.price = price;
        this.store = store;
        this.starRating = starRating;
    }

    public Image getIcon() {
        return icon;
    }

    public CharSequence getPrice() {
        return price;
    }

    public CharSequence getStore() {
        return store;
    }

    public Double getStarRating() {
        return starRating;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
