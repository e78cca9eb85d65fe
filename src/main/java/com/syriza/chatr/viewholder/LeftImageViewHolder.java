/*
 * Looks up the views of a received-image row once, when the holder is made, so each bind reuses
 * them.
 */
package com.syriza.chatr.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.chatr.R;

/** A received image (row_image_left): thumbnail, download control and progress. */
public class LeftImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView image;
    public TextView timeText;
    public TextView captionText;
    public ImageView downloadIcon;
    public View downloadButton;
    public View progressView;
    public View retryButton;

    public LeftImageViewHolder(Activity activity, View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.image_iv);
        timeText = (TextView) itemView.findViewById(R.id.time_tv);
        captionText = (TextView) itemView.findViewById(R.id.caption_tv);
        downloadIcon = (ImageView) itemView.findViewById(R.id.download_iv);
        downloadButton = itemView.findViewById(R.id.download_btn);
        // The progress and retry areas are held as plain Views. findViewById returns null for any
        // id that row_image_left lacks.
        progressView = itemView.findViewById(R.id.progress_cancel_lay);
        retryButton = itemView.findViewById(R.id.retry_lay);
    }
}
