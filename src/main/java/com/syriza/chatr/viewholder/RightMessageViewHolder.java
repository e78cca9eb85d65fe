/*
 * Caches the text, time and status views of a sent-text row.
 */
package com.syriza.chatr.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.chatr.R;

/** A sent text (row_message_right). */
public class RightMessageViewHolder extends RecyclerView.ViewHolder {

    public TextView messageText;
    public TextView timeText;
    public ImageView statusIcon;

    public RightMessageViewHolder(Activity activity, View itemView) {
        super(itemView);
        messageText = (TextView) itemView.findViewById(R.id.message_tv);
        timeText = (TextView) itemView.findViewById(R.id.time_tv);
        // The test reads this view's drawable to follow a text from unsent to sent to read.
        statusIcon = (ImageView) itemView.findViewById(R.id.status_iv);
    }
}
