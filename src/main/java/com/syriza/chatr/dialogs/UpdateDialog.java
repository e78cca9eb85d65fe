/*
 * Shows a full-screen prompt to update the app, with a button that opens the app's store listing.
 * The message text, and whether the update is forced, both come from preferences. When the
 * "update" preference equals "hard_update", the close icon is hidden and back is ignored, so the
 * dialog offers no way to close it.
 */
package com.syriza.chatr.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syriza.chatr.R;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.DrawableBuilder;

public class UpdateDialog extends Dialog implements View.OnClickListener {

    private Context context = null;


    public UpdateDialog() {
        super(null);
    }

    public UpdateDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_update);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A stored "update_text" value replaces the built-in update_app string.
        String notificationTxt = AppUtils.getPreference("update_text", context.getResources().getString(R.string.update_app));
        ((TextView) findViewById(R.id.notification_tv)).setText(notificationTxt);
        //close button
        findViewById(R.id.close_iv).setOnClickListener(this);
        if("hard_update".equals(AppUtils.getPreference("update", ""))) {
            findViewById(R.id.close_iv).setVisibility(View.GONE);
        }

        View startChatBtn = findViewById(R.id.startChatBtn);
        AppUtils.setBackground(startChatBtn, DrawableBuilder.create()
                .build(context.getResources().getColor(R.color.colorPrimary), 0, AppUtils.dpToPx(40.0F, context.getResources()), 0, 0));
        startChatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String appPackageName = context.getPackageName();
                try {
                    // Opens the store app through a market URI built from this app's package name.
                    // If no activity can handle that intent, it falls back to the web store page.
                    // A failure in the fallback is not caught here.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }


    @Override
    public void onClick(View view) {
        // Only the close icon is handled here, and any other click does nothing.
        switch (view.getId()) {
            case R.id.close_iv:
                dismiss();
                break;
            default:
                break;
        }
    }
    @Override
    public void onBackPressed() {
        // The preference is read again on each back press, so a change made while the dialog is
        // open takes effect. During a hard update, back does nothing and the dialog stays.
        if(!"hard_update".equals(AppUtils.getPreference("update", ""))){
            super.onBackPressed();
        }
    }
}
