/*
 * Builds the left navigation list from a JSON array stored under the LEFT_NAV_ITEMS preference,
 * with the R.string.nav_items resource as the default, and binds each entry's title, icon and
 * click action. The item key picks the icon and behaviour. Volume and notification toggles flip a
 * stored "true"/"false" preference, while rate, share and feedback reuse shared listeners. An item
 * whose landingPage names WebViewActivity and that has params opens that activity instead,
 * replacing any listener set by its key. Toggle, Facebook and web clicks report through
 * AppUtils.sendEvent.
 */
package com.syriza.chatr.nav;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syriza.chatr.R;
import com.syriza.chatr.activity.WebViewActivity;
import com.syriza.chatr.dialogs.RateAppDialog;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.model.NavItem;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavAdapter extends RecyclerView.Adapter<NavViewHolder> {
    private List<NavItem> navItems;
    private Activity activity;

    /**
     * The rate, share and feedback listeners are built once and shared by every row with that key;
     * they read the activity field only when clicked.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RateAppDialog dialog = new RateAppDialog(activity);
            dialog.show();
        }
    };

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.shareApp(activity, NavAdapter.class.getSimpleName(), "", "", "");

        }
    };

    private View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.sendFeedback(activity, NavAdapter.class.getSimpleName(), "feedback", "", "");
        }
    };

    public NavAdapter(Activity activity) {
        this.activity = activity;
        navItems = new ArrayList<>();
        try {
            // Each array entry is an object with title, key, landingPage and params, and optString
            // yields "" for any missing field.
            JSONArray array = new JSONArray(AppUtils.getPreference("LEFT_NAV_ITEMS", activity.getResources().getString(R.string.nav_items)));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // An entry that AppUtils.hasText rejects ends the constructor, so entries after it
                // are not loaded while earlier ones stay.
                if (!AppUtils.hasText(object))
                    return;
                NavItem item = new NavItem();
                item.setTitle(object.optString("title"));
                item.setKey(object.optString("key"));
                item.setLandingPage(object.optString("landingPage"));
                item.setParams(object.optString("params"));
                navItems.add(item);
            }
        } catch (JSONException e) {
            // On malformed JSON, the items parsed so far are kept and the exception is reported to
            // Crashlytics.
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public NavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createRow(parent, viewType);
    }

    @Override
    public void onBindViewHolder(NavViewHolder holder, int position) {
        bindRow(holder, position);
    }

    /**
     * The row is inflated with attachToRoot false because the RecyclerView attaches it itself.
     */
    public NavViewHolder createRow(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_left_nav, parent, false);
        return new NavViewHolder(row);
    }

    public void bindRow(final NavViewHolder holder, int position) {
        try {
            final NavItem item = navItems.get(position);
            holder.titleText.setText(item.getTitle());
            // whatshot is the icon for any key that has no branch below.
            Drawable drawable = activity.getResources().getDrawable(R.drawable.whatshot);
            if ("settings".equals(item.getKey())) {
                // The icon shows the stored value at bind time. The listener reads the preference
                // again at click time, so it flips whatever is stored now: "true" becomes "false"
                // and the icon turns to volume_off. The icon is updated directly, without
                // rebinding the row.
                drawable = "true".equals(AppUtils.getPreference("volume", "true")) ?
                        activity.getResources().getDrawable(R.drawable.volume_on) : activity.getResources().getDrawable(R.drawable.volume_off);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("true".equals(AppUtils.getPreference("volume", "true"))) {
                            holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.volume_off));
                            AppUtils.setPreference("volume", "false");
                        } else {
                            holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.volume_on));
                            AppUtils.setPreference("volume", "true");
                        }
                        // The event carries the value that was just written.
                        AppUtils.sendEvent("volume", NavAdapter.class.getSimpleName(), "", "volume", AppUtils.getPreference("volume", "true"));
                    }
                });
            } else if ("rate".equals(item.getKey())) {
                drawable = activity.getResources().getDrawable(R.drawable.rate);
                holder.itemView.setOnClickListener(rateClickListener);
            } else if ("share".equals(item.getKey())) {
                drawable = activity.getResources().getDrawable(R.drawable.share);
                holder.itemView.setOnClickListener(shareClickListener);
            } else if ("privacyPolicy".equals(item.getKey())) {
                // privacyPolicy gets only an icon here; its click comes from the WebViewActivity
                // branch below when its landingPage and params allow it.
                drawable = activity.getResources().getDrawable(R.drawable.info);
            } else if ("notification".equals(item.getKey())) {
                drawable = "true".equals(AppUtils.getPreference("notification", "true")) ?
                        activity.getResources().getDrawable(R.drawable.notification) : activity.getResources().getDrawable(R.drawable.notification_off);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if ("true".equals(AppUtils.getPreference("notification", "true"))) {
                            holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification_off));
                            AppUtils.setPreference("notification", "false");
                        } else {
                            holder.iconView.setImageDrawable(activity.getResources().getDrawable(R.drawable.notification));
                            AppUtils.setPreference("notification", "true");
                        }
                        AppUtils.sendEvent("notification", NavAdapter.class.getSimpleName(), "", "notification", AppUtils.getPreference("notification", "true"));
                    }
                });
            } else if ("feedback".equals(item.getKey())) {
                drawable = activity.getResources().getDrawable(R.drawable.forum);
                holder.itemView.setOnClickListener(feedbackClickListener);
            } else if ("facebook".equals(item.getKey())) {
                drawable = activity.getResources().getDrawable(R.drawable.facebook);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Opens the URL from params through whatever app handles it. If that
                            // throws, for example when no app can handle it, the fallback opens
                            // the R.string.facebook_page address and logs the event as "browser"
                            // instead of "facebook_app".
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(parseUrl(item.getParams())));
                            activity.startActivity(intent);
                            AppUtils.sendEvent("facebook", NavAdapter.class.getSimpleName(), "facebook_app", "facebook", AppUtils.getPreference("facebook", "true"));
                        } catch (Exception ex) {
                            try {
                                AppUtils.sendEvent("facebook", NavAdapter.class.getSimpleName(), "browser", "facebook", AppUtils.getPreference("facebook", "true"));
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(activity.getResources().getString(R.string.facebook_page)));
                                activity.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ex.printStackTrace();
                        }
                    }
                });
            }
            // The icon is set once after all branches, so each key's drawable choice ends up in
            // the view.
            holder.iconView.setImageDrawable(drawable);
            // This runs after the key branches, so for a matching item this listener replaces any
            // listener set above.
            if (WebViewActivity.class.getSimpleName().equals(item.getLandingPage()) && AppUtils.hasText(item.getParams())) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            // For privacyPolicy, a non-empty terms_url preference takes precedence
                            // over params.
                            if ("privacyPolicy".equals(item.getKey()) && AppUtils.hasText(AppUtils.getPreference("terms_url", ""))) {
                                intent.putExtra("url", AppUtils.getPreference("terms_url", ""));
                            } else {
                                intent.putExtra("url", parseUrl(item.getParams()));
                            }
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The event is sent even when starting the activity failed.
                        AppUtils.sendEvent(WebViewActivity.class.getSimpleName(), NavAdapter.class.getSimpleName(), "url");
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while binding is printed and leaves the row partly bound instead of
            // stopping the list.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Reports zero when AppUtils.hasText rejects the list.
        return !AppUtils.hasText(navItems) ? 0 : navItems.size();
    }

    /**
     * Returns the "url" string of the JSON object held in params. When params is not valid JSON or
     * has no "url" key, the constructor or getString throws, and the R.string.facebook_page string
     * is returned instead.
     */
    private String parseUrl(String params) {
        String url = activity.getResources().getString(R.string.facebook_page);
        try {
            JSONObject object = new JSONObject(params);
            url = object.getString("url");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return url;
    }
}
