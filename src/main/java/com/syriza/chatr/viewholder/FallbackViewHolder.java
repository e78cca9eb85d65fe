package com.syriza.chatr.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** An empty row for a view type that has no layout. */
public class FallbackViewHolder extends RecyclerView.ViewHolder {

    public FallbackViewHolder(View itemView) {
        super(itemView);
    }
}
