package com.syriza.chatr.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syriza.chatr.R;

/** An info line such as the welcome message (row_message_center). */
public class CenterViewHolder extends RecyclerView.ViewHolder {

    public TextView messageText;

    public CenterViewHolder(View itemView) {
        super(itemView);
        messageText = (TextView) itemView.findViewById(R.id.message_tv);
    }
}
