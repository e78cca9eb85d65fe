/*
 * Holds the title, icon and row container views of one inflated row_left_nav row. They are looked
 * up once so that NavAdapter can set text, icons and click handling without repeated findViewById
 * calls.
 */
package com.syriza.chatr.nav;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syriza.chatr.R;

class NavViewHolder extends RecyclerView.ViewHolder {

    public TextView titleText;
    public ImageView iconView;
    public RelativeLayout rowLayout;

    public NavViewHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.parentTitle);
        iconView = (ImageView) itemView.findViewById(R.id.parentIcon);
        rowLayout = (RelativeLayout) itemView.findViewById(R.id.subject_row);
    }
}
