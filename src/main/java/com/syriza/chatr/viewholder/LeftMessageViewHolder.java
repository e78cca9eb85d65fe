/*
 * Caches the text and time views of a received-text row, so a bind needs no lookups.
 */
package com.syriza.chatr.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syriza.chatr.R;

/** A received text (row_message_left). */
public class LeftMessageViewHolder extends RecyclerView.ViewHolder {

    public TextView messageText;
    public TextView timeText;

    public LeftMessageViewHolder(Activity activity, View itemView) {
        super(itemView);
        // findViewById gives null if row_message_left lacks an id.
        messageText = (TextView) itemView.findViewById(R.id.message_tv);
        timeText = (TextView) itemView.findViewById(R.id.time_tv);
    }
}
