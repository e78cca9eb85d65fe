/*
 * Shows a bottom sheet that offers photos or camera, and reports the user's choice to a
 * MediaSelectListener as one of two action codes. onCreate slides the sheet in. Picking an option
 * calls the listener and closes the dialog at once. Tapping the outer layout or pressing back
 * slides the sheet out first and dismisses only when that animation ends. The dismissing flag is
 * the state these paths share, and it keeps the exit animation from starting twice.
 */
package com.syriza.chatr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syriza.chatr.R;
import com.syriza.chatr.listeners.MediaSelectListener;

public class MediaPickerDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private MediaSelectListener listener;

    /**
     * These are the action codes passed to onMediaSelected, so callers compare the value they
     * receive against these constants.
     */
    public static final int photosAction = 102;
    public static final int cameraAction = 103;

    private LinearLayout mediaMainLayout;

    private LinearLayout mediaLayout = null;

    /**
     * Set when the slide-out starts and never cleared, so repeated back presses or taps produce
     * only one exit animation.
     */
    private boolean dismissing = false;

    public MediaPickerDialog(Activity activity, MediaSelectListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        this.listener = listener;
        this.dismissing = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_media);

        // Returns true for every key, so no key event reaches the dialog's default handling. Back
        // starts the slide-out, and the dismissing flag ensures it runs once even though back
        // arrives on both key down and key up.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    slideOutAndDismiss();
                }
                return true;
            }
        });

        mediaMainLayout = (LinearLayout) findViewById(R.id.media_main_lay);
        // A click on the outer layout that no child handles lands here and leads to the animated
        // close.
        mediaMainLayout.setOnClickListener(this);

        mediaLayout = (LinearLayout) findViewById(R.id.media_lay);
        mediaLayout.setVisibility(View.VISIBLE);

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
        mediaLayout.startAnimation(animation);

        ((RelativeLayout) findViewById(R.id.photos_relLay)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.camera_relLay)).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.photos_relLay:

                // The listener runs while the dialog is still showing, and the dialog then closes
                // at once without the slide-out animation.
                listener.onMediaSelected(photosAction);
                mediaLayout = null;
                activity = null;
                dismiss();

                break;
            case R.id.camera_relLay:

                listener.onMediaSelected(cameraAction);
                mediaLayout = null;
                activity = null;

                dismiss();

                break;
            case R.id.media_main_lay:

                slideOutAndDismiss();
                break;
        }
    }

    /**
     * Dismissal waits for onAnimationEnd so the sheet is seen sliding down. After the first call
     * sets dismissing, any later call does nothing.
     */
    private void slideOutAndDismiss() {
        if (!dismissing) {
            dismissing = true;
            Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out_to_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    dismiss();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mediaLayout.startAnimation(animation);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
