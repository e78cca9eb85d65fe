/*
 * Asks the user for a star rating from one to five, then sends them either to a feedback flow or
 * to rating the app, depending on the score. Building the dialog records the current time in a
 * preference and in an analytics event, and decodes the empty and filled star bitmaps once. A star
 * tap goes through onClick to showRating, which repaints the stars and relabels the rate button. A
 * tap on that button then has onRateBtnClick read the label back to decide which action to take.
 */
package com.syriza.chatr.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syriza.chatr.R;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.DrawableBuilder;

import java.util.Date;

public class RateAppDialog extends Dialog implements View.OnClickListener {

    private Context context = null;

    private Button rateButton;

    private ImageView star1, star2, star3, star4, star5;

    private Bitmap emptyStar, filledStar;


    public RateAppDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.context = context;
        // The timestamp is epoch milliseconds turned into a string. It is stored and sent from the
        // constructor, so it is recorded even if show is never called.
        String now = "" + (new Date()).getTime();
        AppUtils.setPreference("rate_app_shown", now);
        AppUtils.sendEvent("rate_app_shown", context.getClass().getSimpleName(), now);

        // Decoded once here and shared by all five star views on every repaint.
        emptyStar = BitmapFactory.decodeResource(context.getResources(), R.drawable.rate_star_grey);
        filledStar = BitmapFactory.decodeResource(context.getResources(), R.drawable.rate_star_selected);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_rate_app);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        star1 = (ImageView) findViewById(R.id.star_1);
        star2 = (ImageView) findViewById(R.id.star_2);
        star3 = (ImageView) findViewById(R.id.star_3);
        star4 = (ImageView) findViewById(R.id.star_4);
        star5 = (ImageView) findViewById(R.id.star_5);

        rateButton = (Button) findViewById(R.id.rateBtn);


        star1.setOnClickListener(this);
        star2.setOnClickListener(this);
        star3.setOnClickListener(this);
        star4.setOnClickListener(this);
        star5.setOnClickListener(this);

        rateButton.setOnClickListener(this);
        // A tap on the root layout or on the later text closes the dialog.
        findViewById(R.id.root_lay).setOnClickListener(this);

        View mainLay = findViewById(R.id.main_lay);
        // main_lay is registered as a click target but has no case in onClick, so a tap on it is
        // consumed and does nothing.
        mainLay.setOnClickListener(this);
        findViewById(R.id.later_tv).setOnClickListener(this);

        AppUtils.setBackground(mainLay, DrawableBuilder.create()
                .build(context.getResources().getColor(R.color.white), 0, AppUtils.dpToPx(4.0F, context.getResources()), 0, 0));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rateBtn:
                onRateBtnClick(v);

                break;

            case R.id.root_lay:
            case R.id.later_tv:
                dismiss();
                break;

            case R.id.star_1:
                showRating(1);
                break;
            case R.id.star_2:
                showRating(2);
                break;

            case R.id.star_3:
                showRating(3);
                break;
            case R.id.star_4:
                showRating(4);
                break;
            case R.id.star_5:
                showRating(5);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        dismiss();
    }

    /**
     * Decides what to do from the button's current text, which showRating sets. A label that
     * lowercases to "feedback" opens the feedback flow, and any other label goes to rating the
     * app. Both calls pass the context's simple class name and the button's id as strings.
     */
    public void onRateBtnClick(View v) {
        String label = ((Button) v).getText().toString();
        if (label.toLowerCase().equals("feedback")) {
            AppUtils.sendFeedback(context, context.getClass().getSimpleName(), "" + v.getId(), "", "");
        } else {
            AppUtils.rateApp(context, context.getClass().getSimpleName(), "" + v.getId(), "", "");
        }
    }

    /**
     * Fills the first count stars and empties the rest. Counts 1 to 3 give the button the feedback
     * string, while 4 and 5 give it the rate-now string. For example, count 3 fills star1 to
     * star3, empties star4 and star5, and sets the feedback label. Any value that is not 1 to 4
     * falls into the last branch and shows five filled stars.
     */
    public void showRating(int count) {
        if (count == 1) {
            star1.setImageBitmap(filledStar);
            star2.setImageBitmap(emptyStar);
            star3.setImageBitmap(emptyStar);
            star4.setImageBitmap(emptyStar);
            star5.setImageBitmap(emptyStar);
            rateButton.setText(context.getString(R.string.feedback));
        } else if (count == 2) {
            star1.setImageBitmap(filledStar);
            star2.setImageBitmap(filledStar);
            star3.setImageBitmap(emptyStar);
            star4.setImageBitmap(emptyStar);
            star5.setImageBitmap(emptyStar);
            rateButton.setText(context.getString(R.string.feedback));
        } else if (count == 3) {
            star1.setImageBitmap(filledStar);
            star2.setImageBitmap(filledStar);
            star3.setImageBitmap(filledStar);
            star4.setImageBitmap(emptyStar);
            star5.setImageBitmap(emptyStar);
            rateButton.setText(context.getString(R.string.feedback));
        } else if (count == 4) {
            star1.setImageBitmap(filledStar);
            star2.setImageBitmap(filledStar);
            star3.setImageBitmap(filledStar);
            star4.setImageBitmap(filledStar);
            star5.setImageBitmap(emptyStar);
            rateButton.setText(context.getString(R.string.rate_now));
        } else {
            star1.setImageBitmap(filledStar);
            star2.setImageBitmap(filledStar);
            star3.setImageBitmap(filledStar);
            star4.setImageBitmap(filledStar);
            star5.setImageBitmap(filledStar);
            rateButton.setText(context.getString(R.string.rate_now));
        }

        // Makes the button visible and clickable after any star tap, whatever state the layout
        // started it in.
        rateButton.setVisibility(View.VISIBLE);
        rateButton.setEnabled(true);
    }
}
