/*
 * Static HTTP layer built on one lazily created OkHttpClient, which App's chat socket also reuses.
 * postJson sends a JSON body that withDeviceInfo has filled in, with the x-token and user-id
 * headers from authHeaders. uploadImage posts a multipart file to AppConfig.uploadUrl. On success
 * it announces the uploaded file over the chat socket as a type 3 message, and on failure it marks
 * the message pending. Upload requests carry the message id as their tag, so cancelCalls can stop
 * them.
 */
package com.syriza.chatr.media;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.syriza.chatr.App;
import com.syriza.chatr.api.ApiCallback;
import com.syriza.chatr.adapter.ChatMessage;
import com.syriza.chatr.adapter.MessageAdapter;
import com.crashlytics.android.Crashlytics;

import java.io.File;


import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class NetworkClient {

    /**
     * cancelCalls reads this field directly, so it can find calls only after getClient has built
     * the client.
     */
    public static OkHttpClient client;

    public static OkHttpClient getClient() {
        try {
            if (client == null) {
                // Default certificate and hostname checks are used
                OkHttpClient.Builder builder = new OkHttpClient.Builder();

                client = builder.build();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return client;
    }

    private static final MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType pngType = MediaType.parse("image/png");
    private static final MediaType jpgType = MediaType.parse("image/jpg");

    /**
     * Adds device info to the body, attaches the auth headers and enqueues the POST; OkHttp
     * delivers the response or failure to callback on a background thread. Errors while building
     * the request, such as a malformed url, are only printed, and callback is then never invoked.
     */
    public static void postJson(String url, JSONObject jsonObject, Callback callback) {
        try {
            // JSON object to string
            String json = withDeviceInfo(jsonObject).toString();
            // Body of request
            RequestBody body = RequestBody.create(jsonType, json);
            // Request
            Request request = new Request.Builder()
                    .url(url)
                    .headers(authHeaders())
                    .post(body)
                    .build();

            // OKHTTP3 Client
            if (getClient().newCall(request) != null) {
                // Invoke call
                getClient().newCall(request).enqueue(callback);
                //Enqueue will always call onFailure or onResponse
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Missing preferences are sent as empty header values, not left out.
     */
    public static Headers authHeaders() {
        return new Headers.Builder()
                .add("x-token", AppUtils.getPreference("x-token", ""))
                .add("user-id", AppUtils.getPreference("user-id", ""))
                .build();
    }

    /**
     * Changes and returns the given object, or a new one when it is null, so the caller's
     * JSONObject gets these keys as well. Latitude and longitude are added only when they are
     * stored. A failure stops adding keys but still returns what has been built so far: a
     * non-numeric launch_count, for example, leaves out that counter and the two after it.
     */
    public static JSONObject withDeviceInfo(JSONObject req){
        try {
            if (!AppUtils.hasText(req)) {
                req = new JSONObject();
            }
            req.put("device_id", AppUtils.getAndroidId());
            req.put("device_name", AppUtils.getDeviceInfo());
            req.put("app_version", 42);
            req.put("osVersion", Build.VERSION.SDK_INT);
            req.put("network_type", AppUtils.getNetworkType(App.getInstance().getApplicationContext()));
            if (AppUtils.hasText(AppUtils.getPreference("latitude", "")))
                req.put("latitude", AppUtils.getPreference("latitude", ""));
            if (AppUtils.hasText(AppUtils.getPreference("longitude", "")))
                req.put("longitude", AppUtils.getPreference("longitude", ""));
            req.put("package_name", App.getInstance().getApplicationContext().getPackageName());
            req.put("country_code", getCountryCode());
            req.put("launch_count", Long.parseLong(AppUtils.getPreference("launch_count", "0")));
            req.put("message_count", Long.parseLong(AppUtils.getPreference("message_count", "0")));
            req.put("chat_count", Long.parseLong(AppUtils.getPreference("chat_count", "0")));
        }catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return req;
    }

    /**
     * Cancels, on a background thread, each queued and running call whose request tag equals tag.
     * The value passed must therefore equal the message id that uploadImage set as the tag. A null
     * tag throws inside the task, and that exception is only logged.
     */
    public static void cancelCalls(final  Object tag){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Call call : client.dispatcher().queuedCalls()) {
                        if (tag.equals(call.request().tag()))
                            call.cancel();
                    }

                    for (Call call : client.dispatcher().runningCalls()) {
                        if (tag.equals(call.request().tag()))
                            call.cancel();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

    }

    /**
     * The result is cached in preferences, where the literal "false" means the code has not been
     * read yet; the telephony network country is then queried once and stored. An empty code, as
     * returned when no network is known, is stored as well and returned on later calls without
     * asking again.
     */
    private static String getCountryCode(){
        String key = "country_code", value = AppUtils.getPreference(key, "false");
        if("false".equals(value)){
            value = ((TelephonyManager) App.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            AppUtils.setPreference(key, value);
        }
        return value;
    }

    /**
     * Sends the file as form field file, typed PNG when the path contains .png and JPEG otherwise.
     * When image_thumbnail is "true", a Base64 thumbnail of the same file is built before sending,
     * downsampled toward image_resize pixels (default 8). Example: 500x375 is halved five times to
     * 15x11 with scale 32, because one more halving would give 7 < 8.
     */
    public static void uploadImage(File media, final String group_id, final ChatMessage message, final MessageAdapter adapter){
        try {
            RequestBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", media.getName(),
                            RequestBody.create((media.getAbsolutePath().contains(".png") ? pngType: jpgType), media))
                    .build();
            final Request request = new Request.Builder()
                    .url(AppConfig.uploadUrl)
                    .headers(authHeaders())
                    .post(multipartBody)
                    .tag(message.getId())
                    .build();

            final boolean useThumbnail = "true".equals(AppUtils.getPreference("image_thumbnail", "true"));
            final String thumbnail = useThumbnail ? MediaUtils.getInstance().resizeImage(media, false, true, Integer.parseInt(AppUtils.getPreference("image_resize", "8"))) : "";

            ApiCallback callback = new ApiCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    try {

                        // getString and getLong throw JSONException when the response lacks url,
                        // mimeType or size, which sends control to the catch below.
                        String url = result.getString("url");
                        String mimeType = result.getString("mimeType");
                        long size = result.getLong("size");

                        JSONObject body = new JSONObject();
                        body.put("url", url);
                        body.put("mimeType", mimeType);
                        body.put("size", size);
                        if(useThumbnail){
                            body.put("thumbnail", thumbnail);
                        }

                        // messageId repeats the local id as a string, and type 3 matches the value
                        // sendImageFile passed to upsertMessage.
                        JSONObject data = new JSONObject();
                        data.put("chatId", group_id);
                        data.put("messageId", "" + message.getId());
                        data.put("type", 3);
                        data.put("body", body);

                        // getSocket can return null when credentials are missing; emit then
                        // throws, and the catch below marks the message pending.
                        App.getInstance().getSocket().emit("send", data);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                        // Not announced: marked pending so that retry uploads it again.
                        adapter.markPending(message.getId() + "");
                    }
                }

                @Override
                public void onFailure(Call call, Exception ex) {
                    ex.printStackTrace();
                    Crashlytics.logException(ex);

                    // Upload failures leave the message pending, so resendFileMessage can send the
                    // local copy again.
                    adapter.markPending(message.getId() + "");

                }
            };
            getClient().newCall(request).enqueue(callback);

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }


}
