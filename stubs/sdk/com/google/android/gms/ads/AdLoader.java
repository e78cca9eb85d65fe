// Stand-in for the mobile ads SDK (not served by any registry). As the SDK's test mode does, loadAd hands
// each kind of native ad the builder asked for a plain test ad (texts and solid-colour images, no video),
// on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.Collections;

public class AdLoader {

    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (builder.appInstallListener != null) {
                    builder.appInstallListener.onAppInstallAdLoaded(new NativeAppInstallAd("Test app install ad",
                            "A test app to install", "Install", image(Color.BLUE), Collections.singletonList(image(Color.CYAN)),
                            "Free", "Test store", 4.5));
                }
                if (builder.contentListener != null) {
                    builder.contentListener.onContentAdLoaded(new NativeContentAd("Test content ad",
                            "Test content for " + builder.adUnitId, "Open", Collections.singletonList(image(Color.MAGENTA)),
                            image(Color.GREEN), "Test advertiser"));
                }
            }
        });
    }

    private static NativeAd.Image image(int color) {
        return new NativeAd.Image(new ColorDrawable(color));
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener appInstallListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            this.appInstallListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            this.contentListener = listener;
            return this;
        }

        /** The test ads carry no video: the options change nothing. */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        /** A test ad always loads: the listener is never told of a failure. */
        public Builder withAdListener(AdListener adListener) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
