/*
 * Shows a title and a description for a screen the user cannot get past. Both come from the
 * launching intent's "error_title" and "error_desc" extras and are rendered as HTML.
 */
package com.syriza.chatr.activity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.syriza.chatr.R;
import com.syriza.chatr.media.AppUtils;

public class NotAvailableActivity extends BaseActivity {

    private TextView titleView;
    private TextView descView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_available);
        titleView = (TextView) findViewById(R.id.title_tv);
        descView = (TextView) findViewById(R.id.desc_tv);
        Bundle extras = getIntent().getExtras();
        // If there are no extras, or AppUtils.hasText rejects a value, the matching view keeps
        // whatever text the layout gives it.
        if (AppUtils.hasText(extras)) {
            String title = extras.getString("error_title");
            String desc = extras.getString("error_desc");
            if (AppUtils.hasText(title)) {
                // The two-argument Html.fromHtml exists only from API 24 (N), so older devices
                // fall back to the one-argument form, which is deprecated from that level on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.titleView.setText(Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    this.titleView.setText(Html.fromHtml(title));
                }
            }
            if (AppUtils.hasText(desc)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    this.descView.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    this.descView.setText(Html.fromHtml(desc));
                }
            }
        }
    }
}
