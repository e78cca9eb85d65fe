/*
 * Holds a content ad row whose root view is the NativeContentAdView itself.
 */
package com.syriza.chatr.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.android.gms.ads.formats.NativeContentAdView;

/** A content ad row (row_message_content_ad). */
public class NativeAdViewHolder extends RecyclerView.ViewHolder {

    public NativeContentAdView contentAdView;

    public NativeAdViewHolder(View itemView) {
        super(itemView);
        // Throws ClassCastException unless the layout root is a NativeContentAdView.
        contentAdView = (NativeContentAdView) itemView;
    }
}
