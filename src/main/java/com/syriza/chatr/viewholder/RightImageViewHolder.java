/*
 * Caches the views of a sent-image row at creation: the image, time, upload icon, progress and
 * retry areas and the status icon.
 */
package com.syriza.chatr.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.chatr.R;

/** A sent image (row_image_right): upload progress, which cancels on a tap, and retry. */
public class RightImageViewHolder extends RecyclerView.ViewHolder {

    public ImageView image;
    public TextView timeText;
    public ImageView uploadIcon;
    public View progressView;
    public View retryButton;
    public ImageView statusIcon;

    public RightImageViewHolder(Activity activity, View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.image_iv);
        timeText = (TextView) itemView.findViewById(R.id.time_tv);
        uploadIcon = (ImageView) itemView.findViewById(R.id.upload_iv);
        progressView = itemView.findViewById(R.id.progress_cancel_lay);
        retryButton = itemView.findViewById(R.id.retry_lay);
        // status_iv is the same id the test reads on text rows to follow the unsent, sent and read
        // icons.
        statusIcon = (ImageView) itemView.findViewById(R.id.status_iv);
    }
}
