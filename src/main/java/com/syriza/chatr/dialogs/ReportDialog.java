/*
 * Collects a report on a chat. The user ticks one or more categories and may add a description,
 * and submitting sends these to the server with the reporter's id and the chat id. The categories
 * come from a JSON array kept in preferences, with a built-in list as the default. Each category
 * row toggles its name in the selectedCategories set. The panel slides in when created. Back or a
 * tap on the overlay slides it out before dismissing, guarded by the dismissing flag, while a
 * successful submit dismisses at once.
 */
package com.syriza.chatr.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syriza.chatr.App;
import com.syriza.chatr.R;
import com.crashlytics.android.Crashlytics;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.DrawableBuilder;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportDialog extends Dialog implements View.OnClickListener {

    private Activity activity;
    private View reportLayout;
    private View overlay;
    private EditText descriptionField;

    /**
     * The id of the chat being reported, sent unchanged as chatId in the request.
     */
    private String chatId;

    private boolean dismissing = false;

    /**
     * Holds the names of the ticked categories and decides each check box's state on every toggle.
     * It is created in onCreate, so it is null before that runs.
     */
    private HashSet<String> selectedCategories;

    public ReportDialog(Activity activity, String chatId) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.activity = activity;
        this.chatId = chatId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        // Resizes the window when the keyboard opens, so the description field can stay in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_report);

        reportLayout = findViewById(R.id.report_lay);

        // Consumes back only; other keys reach the views. Back arrives on both down and up, but the
        // dismissing flag lets the slide-out run only once.
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    slideOutAndDismiss();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_from_bottom);
        reportLayout.startAnimation(animation);

        overlay = findViewById(R.id.media_main_lay);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideOutAndDismiss();
            }
        });

        View submitBtn = findViewById(R.id.submit_btn);
        submitBtn.setOnClickListener(this);

        AppUtils.setBackground(submitBtn, DrawableBuilder.create()
                .build(activity.getResources().getColor(R.color.colorPrimary), 0, AppUtils.dpToPx(4.0F, activity.getResources()), 0, 0));


        selectedCategories = new HashSet<>();

        LinearLayout categoryLayout = (LinearLayout) findViewById(R.id.report_categories);
        try {
            // When the preference is missing, the three built-in categories are used. Malformed
            // JSON, or an element that is not a string (it fails the cast below), throws an
            // exception. That exception is logged, and the list keeps whatever rows were already
            // added.
            JSONArray categories = new JSONArray(AppUtils.getPreference("report_categories", "[\"Abusive\",\"Nudity\",\"Spammer\"]"));
            for (int i = 0; i < categories.length(); ++i) {

                final String category = (String) categories.get(i);
                // The row is inflated without a parent, so the layout attributes on its root are
                // not applied at this point.
                View item = LayoutInflater.from(activity).inflate(R.layout.row_report_item, null);
                ((TextView) item.findViewById(R.id.textView)).setText(category);
                categoryLayout.addView(item);

                final CheckBox checkBox = (CheckBox) item.findViewById(R.id.checkbox);

                // One listener serves both the row and its check box, so a tap on either toggles
                // the same entry in the set. The box is then set from the set, which keeps the two
                // in step even after the box has toggled itself.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedCategories.contains(category)) {
                            selectedCategories.remove(category);
                            checkBox.setChecked(false);
                        } else {
                            selectedCategories.add(category);
                            checkBox.setChecked(true);
                        }
                    }
                };

                checkBox.setOnClickListener(onClickListener);
                item.setOnClickListener(onClickListener);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        descriptionField = (EditText) findViewById(R.id.report_desc_et);
        descriptionField.clearFocus();

        AppUtils.setBackground(descriptionField, DrawableBuilder.create()
                .build(Color.TRANSPARENT, 0, AppUtils.dpToPx(4.0F, activity.getResources()), 1, Color.BLACK));
        // Consumes every touch on the report panel itself, so taps on its empty space stop here
        // and cannot trigger the overlay's close.
        findViewById(R.id.report_lay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Dismissal waits for onAnimationEnd so the panel is seen sliding down. Once dismissing is
     * set, any later call does nothing.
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
            reportLayout.startAnimation(animation);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.submit_btn:
                // If nothing is ticked, a toast asks for a category and nothing is sent.
                if (selectedCategories.size() == 0) {
                    AppUtils.showToast(activity, activity.getString(R.string.report_select_category));
                    return;
                }
                // Joins the names with ":" and then strips the leading one. For example,
                // {"Nudity","Spammer"} becomes ":Nudity:Spammer" and then "Nudity:Spammer". The
                // order follows HashSet iteration, not the order on screen.
                String categories = "";
                for (String category : selectedCategories) {
                    categories += ":" + category;
                }
                submitReport(categories.replaceFirst(":", ""), descriptionField.getText().toString());
                break;
        }
    }

    /**
     * Builds the request JSON and sends it as "reportChat" through the app's API client. It then
     * shows a toast, logs an analytics event, and dismisses without the slide-out. If any step
     * throws, the exception is logged and the dialog stays open.
     */
    public void submitReport(String categories, String description) {
        try {
            JSONObject postData = new JSONObject();
            postData.put("reporterId", AppUtils.getUserId());
            postData.put("chatId", chatId);
            postData.put("category", categories);
            postData.put("description", description);

            App.getInstance().getApiClient().send("reportChat", postData);
            AppUtils.showToast(activity, activity.getString(R.string.reported_chat));

            AppUtils.sendEvent("report_chat", ReportDialog.class.getSimpleName(), categories, chatId, AppUtils.getUserId());

            dismiss();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
