/*
 * Shows a drawable full-screen in a translucent, title-less dialog window, and closes it when the
 * image is tapped or back is pressed. The drawable is stored by the constructor and only put on
 * screen when onCreate builds the view.
 */
package com.syriza.chatr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.syriza.chatr.R;
import com.syriza.chatr.layout.TouchImageView;

public class ImageDialog extends Dialog {

    private final Context context;
    private final Drawable drawable;

    public ImageDialog(Context context, Drawable drawable) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        this.drawable = drawable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE marks the window content as secure, which keeps it out of screenshots and
        // off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_image);
        // Stretches the window to fill the screen in both directions, overriding the size the
        // layout would otherwise get.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        TouchImageView imageView = (TouchImageView) findViewById(R.id.iv);
        imageView.setImageDrawable(drawable);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }
}
