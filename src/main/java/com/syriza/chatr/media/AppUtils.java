/*
 * Gathers static helpers that the chat app's screens call directly: toasts, keyboard and
 * notification display, network checks, default shared preferences, runtime permissions, sharing,
 * rating and feedback intents, and Answers analytics events. The preference helpers are shared
 * state for the rest of the class: showNotification, updateUrls, getUserId and showRateDialog read
 * keys that storePreferences or setPreference wrote earlier. updateUrls copies stored server
 * addresses into AppConfig's static fields, so it must run after the backend answer has been
 * stored. Most methods catch their own exceptions and log them to Crashlytics rather than pass
 * them to the caller.
 */
package com.syriza.chatr.media;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.syriza.chatr.App;
import com.syriza.chatr.R;
import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.adapter.ChatMessage;
import com.syriza.chatr.dialogs.RateAppDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public class AppUtils {

	static public void showToast(Context context, String msg) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		// The toast sits at the top of the screen, pushed 200 pixels down from the top edge.
		toast.setGravity(Gravity.TOP, 0, 200);
		toast.show();
	}

	/**
	 * Returns true only for non-null values with content: strings and other CharSequences count
	 * only if they are non-blank after trim, so "  " gives false, while any other non-null object,
	 * such as Integer 0, gives true.
	 */
	public static boolean hasText(Object obj) {
		boolean result = false;
		if (obj != null) {
			if (obj instanceof String) {
				String text = (String) obj;
				if (!text.trim().isEmpty()) {
					result = true;
				}
			} else if (obj instanceof CharSequence) {
				String text = ((CharSequence) obj).toString();
				if (!text.trim().isEmpty()) {
					result = true;
				}
			} else {
				result = true;
			}
		}
		return result;
	}

	public static void toggleKeyboard(Activity activity) {
		try {
			InputMethodManager inputMethodManager = (InputMethodManager) activity
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			// Toggling shows the soft keyboard when it is hidden and hides it when it is shown, so
			// the caller does not need to know the current state.
			inputMethodManager.toggleSoftInput(
					InputMethodManager.SHOW_IMPLICIT, 0);
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		} catch (Error e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	public static void showNotification(Activity activity,
                                        ChatMessage chatMessage) {
		// Notifications are on unless the "notification" preference holds exactly "false"; a
		// missing key falls back to "true".
		if (!"false".equals(AppUtils.getPreference("notification", "true"))) {
			String title = chatMessage.getText();

			// Kind 3 messages get the localized photo label as their text in place of the message
			// text.
			if (3 == chatMessage.getKind()) {
				title = activity.getString(R.string.photo);
			}

			Intent notificationIntent = new Intent(activity, ChatActivity.class);

			NotificationCompat.Builder nb = (NotificationCompat.Builder) new NotificationCompat.Builder(
					activity)
					.setAutoCancel(true)
					.setColor(activity.getResources().getColor(R.color.colorPrimary))
					.setContentText(title);

			// Only an explicit "true" in "volume" (or no value at all) adds top priority, the
			// message category, the default notification sound and an empty vibration pattern.
			if ("true".equals(AppUtils.getPreference("volume", "true"))) {
				try {
					nb.setPriority(NotificationCompat.PRIORITY_MAX).setCategory("msg")
							.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
							.setVibrate(new long[0]);
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so each
			// notification reopens ChatActivity with the latest intent.
			PendingIntent intent = PendingIntent.getActivity(activity, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				// KITKAT_WATCH is API 20, so API 21 and above use small_icon and older versions
				// use logo_medium.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
					nb.setSmallIcon(R.drawable.small_icon);
				} else {
					nb.setSmallIcon(R.drawable.logo_medium);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
			nb.setContentIntent(intent);

			NotificationManager notificationManager = (NotificationManager) activity
					.getSystemService(Activity.NOTIFICATION_SERVICE);
			Notification notification = nb.build();
			// Id 0 is used for every call, so a new chat notification replaces the previous one
			// and does not stack.
			notificationManager.notify(0, notification);
		}
	}

	/**
	 * Uses the application context from App, so it can be called without an activity; false when
	 * there is no active network or it is not connected.
	 */
	public static final boolean isOnline() {
		ConnectivityManager connectivityManager = (ConnectivityManager) App
				.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	public static final String getNetworkType(Context context) {
		// Result codes: "WIFI", "2G", "3G", "4G", "/" for an unlisted mobile subtype, "-" when not
		// connected, and "?" when connected through another transport or when a lookup throws.
		String networkType = "?";
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					networkType = "WIFI";
				} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					switch (networkInfo.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							networkType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_EVDO_0:
						case TelephonyManager.NETWORK_TYPE_EVDO_A:
						case TelephonyManager.NETWORK_TYPE_EVDO_B:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
						case TelephonyManager.NETWORK_TYPE_HSPAP:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_EHRPD:
						case TelephonyManager.NETWORK_TYPE_UMTS:
							networkType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							networkType = "4G";
							break;
						default:
							networkType = "/";
							break;
					}
				}
			} else {
				networkType = "-";
			}

		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		return networkType;
	}

	/**
	 * Every preference helper works on the app's default SharedPreferences, reached through App's
	 * application context, and stores values as strings only.
	 */
	public static String getPreference(String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(
				App.getInstance().getApplicationContext()).getString(key,
				defaultValue);
	}

	public static void setPreference(String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(
						App.getInstance().getApplicationContext()).edit();
		editor.putString(key, value);
		// commit writes to disk synchronously and returns once the value is stored, so a following
		// getPreference sees it.
		editor.commit();
		editor.apply();
	}

	/**
	 * Keeps each value of a backend answer as a string preference under its key.
	 */
	public static void storePreferences(JSONObject values) {
		// Each value goes through optString, so numbers and booleans are stored as their text, for
		// example true becomes "true".
		Iterator<String> keys = values.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			setPreference(key, values.optString(key));
		}
	}

	public static void removePreference(String key) {
		try {
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(
							App.getInstance().getApplicationContext()).edit();
			editor.remove(key);
			editor.commit();
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
	}

	/**
	 * Removes every key at once, including "user-id", "launch_count" and the URL overrides read
	 * elsewhere in this class.
	 */
	public static void clearPreferences() {
		PreferenceManager
				.getDefaultSharedPreferences(
						App.getInstance().getApplicationContext()).edit()
				.clear().commit();
	}

	public static int dpToPx(float dp, Resources resources) {
		// Converts using the screen density and truncates; for example 10 dp at density 1.5 gives
		// 15 px, and 10.5 dp at density 1.5 gives 15 (15.75 cut down).
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				resources.getDisplayMetrics());
	}
	
	public static String getAndroidId() {
		return Settings.Secure.getString(App.getInstance()
				.getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Collects only the permissions not yet granted among coarse location and external storage
	 * read and write, and asks for them together under request code 123; when all three are
	 * already granted, no dialog appears.
	 */
	public static void requestPermissions(Activity activity) {
		List<String> requestPermissions = new ArrayList<String>();
		if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions
					.add(Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions
					.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions
					.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (requestPermissions.size() > 0) {
			ActivityCompat.requestPermissions(activity,
					requestPermissions.toArray(new String[requestPermissions
                            .size()]), 123);

		}
	}
	
	public static void setBackground(View view, Drawable background) {
		try {
			// setBackground exists from API 16 (JELLY_BEAN); older versions need the
			// setBackgroundDrawable call.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackground(background);
			} else {
				view.setBackgroundDrawable(background);
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}

	}
	
	public static void shareApp(Activity activity, String dfType, String dfTypeFallback, String doType, String doValue) {
			try {
				Intent shareIntent = null;
				// One plain-text ACTION_SEND intent is built for each listed package that is
				// installed, each pinned to that package so the chooser shows only those apps.
				List<Intent> targetedShareIntents = new ArrayList<Intent>();
				String[] packageNames = new String[] {"com.google.android.apps.plus","com.whatsapp", "kik.android", "com.facebook.katana", "com.facebook.orca", "com.facebook.lite", "com.bsb.hike", "com.google.android.talk", "com.google.android.gm"};
				String text = activity.getResources().getString(
						R.string.share_string);
				for (String packageName: packageNames) {
					if(isPackageInstalled(activity, packageName)) {
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						shareIntent.setPackage(packageName);
						targetedShareIntents.add(shareIntent);
					}
				}
				// The first collected intent becomes the chooser's main target and the rest become
				// initial intents; when none of the packages is installed, remove(0) throws, the
				// catch logs it, and no chooser opens or event is sent.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0),"Select app to share ...");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				activity.startActivity(chooserIntent);
				// The share is recorded under the event name "feedback", the same name
				// sendFeedback uses.
				sendEvent("feedback", dfType, dfTypeFallback, doType, doValue);
		} catch(Exception e){
			Crashlytics.logException(e);
			e.printStackTrace();
		}
	}
	
	public static boolean isPackageInstalled(Activity activity, String packagename) {
	    try {
			// A lookup that throws NameNotFoundException means the package is absent; any other
			// exception reaches the caller.
			activity.getPackageManager().getApplicationInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e1) {}
		return false;
	}
	
	public static void updateUrls() {
		try {
			// Each stored URL falls back to the current AppConfig value, so a missing preference
			// leaves that field unchanged.
			String newApiUrl = AppUtils.getPreference("api_url", AppConfig.apiUrl);
			Log.e("App", "new_api_url " + newApiUrl);
			if(AppUtils.hasText(newApiUrl)) {
				// The old API address inside serverUrl is swapped for the new one; for example, if
				// serverUrl is apiUrl followed by "/x", it becomes newApiUrl followed by "/x".
				// This must come before apiUrl is changed, or the old text could no longer be
				// found.
				AppConfig.serverUrl = AppConfig.serverUrl.replace(AppConfig.apiUrl, newApiUrl);
				AppConfig.apiUrl = newApiUrl;
			}
			if(AppUtils.hasText(AppUtils.getPreference("image_url", AppConfig.imageUrl))) {
				AppConfig.imageUrl = AppUtils
						.getPreference("image_url", AppConfig.imageUrl);
			}
			// The chat URL is replaced, and the socket reset, only when the stored value has text
			// and differs from the current one, so an unchanged URL keeps the existing connection.
			if(AppUtils.hasText(AppUtils.getPreference("chat_url", AppConfig.chatUrl)) && !AppConfig.chatUrl.equals(AppUtils.getPreference("chat_url", AppConfig.chatUrl))) {
				AppConfig.chatUrl = AppUtils
						.getPreference("chat_url", AppConfig.chatUrl);
				App.getInstance().resetSocket();
			}
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String getUserId() {
		// A stored "user-id" wins; without one, the device's Android ID serves as the user id.
		return AppUtils.getPreference("user-id", AppUtils.getAndroidId());
	}
	
	public static void sendFeedback(Context context, String dfType, String dfTypeFallback, String doType, String doValue) {
		try {
		  String gmail_id = context.getResources().getString(R.string.gmail_id);
		  // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the subject joins
		  // the feedback subject, the app name and "(42)".
		  Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+ gmail_id));
		  String feedback_subject = context.getResources().getString(R.string.feedback_subject) + " " + 
				  App.getInstance().getString(R.string.app_name) + "(42)";
		  email.putExtra(Intent.EXTRA_SUBJECT, feedback_subject);
		  context.startActivity(Intent.createChooser(email, context
                  .getResources().getString(R.string.feedback_title)));
		  sendEvent("feedback", dfType, dfTypeFallback, doType, doValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void rateApp(Context context, String dfType, String dfTypeFallback, String doType, String doValue) {
		String base_url = "market://details?id=";
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
            base_url = "https://play.google.com/store/apps/details?id=";
        }
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(base_url
                + context.getPackageName())));
		sendEvent("rate", dfType, dfTypeFallback, doType, doValue);
	}
	
	/**
	 * Shows a dialog only when count is at least 100, the stored "launch_count" is at least 2, and
	 * at least 21,600,000 ms (six hours) have passed since the time stored in "rate_app_shown";
	 * the stored values must be numeric strings for parsing. Returns whether a dialog was shown;
	 * this method does not update "rate_app_shown".
	 */
	public static boolean showRateDialog(Activity activity, int count) {
		boolean opened = false;
		if(count >= 100) {
			final Long launchCount = Long.parseLong(AppUtils
                    .getPreference("launch_count", "1"));
			if(launchCount >= 2) {
				if((new Date().getTime() - Long.parseLong(AppUtils.getPreference("rate_app_shown", "0"))) >= 6*60*60*1000) {
					// Even launch counts show RateAppDialog and odd ones show the help_us layout;
					// for example, launch count 4 gives the rating dialog and 5 gives help_us.
					if(launchCount%2 == 0) {
						new RateAppDialog(activity)
									.show();
					} else {
		    			// The translucent, title-less theme lets the help_us layout draw over the
		    			// current screen; its close icon is the only dismiss handler set here.
		    			final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
						dialog.setContentView(R.layout.help_us);
						dialog.findViewById(R.id.close_iv).setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View view) {
								if(dialog != null) {
									dialog.dismiss();
								}
							}
						});
						dialog.show();
					}
					opened = true;
				}
			}
		}
		return opened;
	}
	
	public static String getRandomGreeting() {
		String[] greetings = new String[] {"","Hi","Hey","Hello","Hi \uD83D\uDE42","Hey \uD83D\uDE42",
			"Hello \uD83D\uDE42"};
		// Picks one of the seven entries with equal chance on each call.
		int index = new Random().nextInt(greetings.length);
		return greetings[index];
	}
	
	/**
	 * A shorter form that passes empty strings for doType and doValue, so neither attribute is
	 * added.
	 */
	public static void sendEvent(Object eventNameObj, String dfType, String dfTypeFallback) {
		sendEvent(eventNameObj, dfType, dfTypeFallback, "", "");
	}
	
	/**
	 * eventNameObj may be a String, which becomes a new CustomEvent with that name, or a
	 * CustomEvent built by the caller; any other type fails the cast, and the catch logs it.
	 */
	public static void sendEvent(Object eventNameObj, String dfType, String dfTypeFallback, String doType, String doValue) {
		try {
			CustomEvent customEvent;
			if (eventNameObj instanceof String) {
				customEvent = new CustomEvent((String) eventNameObj);
			} else{
				customEvent = (CustomEvent) eventNameObj;
			}
			if(AppUtils.hasText(dfType)) {
				customEvent.putCustomAttribute("df_type", dfType);
			}
			// dfType and dfTypeFallback are both written under the "df_type" key, dfTypeFallback
			// second.
			if(AppUtils.hasText(dfTypeFallback)) {
				customEvent.putCustomAttribute("df_type", dfTypeFallback);
			}
			if(AppUtils.hasText(doType)) {
				customEvent.putCustomAttribute("do_type", doType);
			}
			if(AppUtils.hasText(doValue)) {
				customEvent.putCustomAttribute("do_val", doValue);
			}
			// Every event carries "ts", the current epoch time in milliseconds as text.
			customEvent.putCustomAttribute("ts", "" + (new Date()).getTime());
			Answers.getInstance().logCustom(customEvent);
		} catch(Exception e){
			Crashlytics.logException(e);
		} catch(Error e){
			Crashlytics.logException(e);
		}
	}
	
	public static String getPathFromUri(Uri uri, Activity activity) {
		String path = null;
		try {
			String[] projection = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor to the activity's lifecycle; the path comes from the
			// DATA column of the first row, and null is returned when the query or column lookup
			// throws.
			Cursor cursor = activity
					.managedQuery(uri, projection, null, null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
		} catch(Exception e){
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return path;
	}
	
	/**
	 * Created lazily on the first formatTime call and reused by later calls.
	 */
	private static SimpleDateFormat dateFormat; 
	public static String formatTime(long time) {
		String dateStr = "";
		try { 
			// Zero or negative times give an empty string instead of a formatted time.
			if(time > 0) {
				// dateFormat is neither a String nor a CharSequence, so hasText here is only a
				// null check.
				if (!AppUtils.hasText(dateFormat)) {
					// Gives 12-hour time with an AM/PM marker, such as "03:07 PM", in the default
					// locale.
					dateFormat = new SimpleDateFormat("hh:mm aa");
				}
				dateStr = dateFormat.format(new Date(time));
			}
		} catch (Exception e) {
			e.printStackTrace();
			Crashlytics.logException(e);
		}
		return dateStr;
	}
	
	public static String getDeviceInfo() {
		String manufacturer = Build.MANUFACTURER;
		String brand = Build.BRAND;
		String model = Build.MODEL;
		String product = Build.PRODUCT;
		// Joins manufacturer, brand, model and product with single spaces, in that order.
		return manufacturer + " " +  brand+ " " + model + " " + product;
	}
}
