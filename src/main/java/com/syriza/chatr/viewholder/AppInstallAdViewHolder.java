/*
 * Holds an app-install ad row whose root view is itself the ad view.
 */
package com.syriza.chatr.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAppInstallAdView;

/** An app-install ad row (row_message_app_install_ad). */
public class AppInstallAdViewHolder extends RecyclerView.ViewHolder {

    public NativeAppInstallAdView appInstallAdView;

    public AppInstallAdViewHolder(View itemView) {
        super(itemView);
        // The cast needs the row layout's root to be a NativeAppInstallAdView; any other root
        // throws ClassCastException.
        appInstallAdView = (NativeAppInstallAdView) itemView;
    }
}
