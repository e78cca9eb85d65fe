/*
 * Application subclass that starts crash reporting, the mobile ads SDK and URL overrides at
 * process start, then keeps process-wide shared objects reachable through the static getInstance.
 * It holds one lazily built ApiClient, at most one preloaded native content ad and one app-install
 * ad for screens to take, and one Socket.IO chat connection. The socket opens only when both the
 * x-token and user-id preferences are present. getSocket opens it on demand, disconnectSocket
 * drops it, and resetSocket runs both in that order so a new connection reads the stored
 * credentials again.
 */
package com.syriza.chatr;

import android.app.Application;
import android.util.Log;

import com.syriza.chatr.api.ApiClient;
import com.syriza.chatr.media.AppConfig;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.NetworkClient;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import lib.kits.android.core.KitRegistry;
import io.socket.client.IO;
import io.socket.client.Socket;

public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the remaining setup so that getInstance already returns this object to
        // static callers such as NetworkClient.withDeviceInfo.
        instance = this;

        KitRegistry.init(getApplicationContext(), new Crashlytics());

        MobileAds.initialize(this, getString(R.string.app_id));

        //Override urls
        AppUtils.updateUrls();

        // Starts fetching native ads at launch, so they may already sit in contentAd and
        // appInstallAd when a screen asks for them through the getters.
        loadAds();
    }

    /**
     * Single chat connection. It is null until connectSocket opens one and null again after
     * disconnectSocket.
     */
    private Socket mSocket;

    private ApiClient apiClient;

    /**
     * Created on the first call and reused on every later call.
     */
    public ApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new ApiClient();
        }
        return apiClient;
    }


    /**
     * Last loaded native content ad, set by the loader callback in loadAds or by callers through
     * setContentAd. Setting it back to null lets the next loadAds call request a replacement.
     */
    private NativeContentAd contentAd;

    public NativeContentAd getContentAd() {
        return contentAd;
    }

    public void setContentAd(NativeContentAd contentAd) {
        this.contentAd = contentAd;
    }

    private NativeAppInstallAd appInstallAd;

    public NativeAppInstallAd getAppInstallAd() {
        return appInstallAd;
    }

    public void setAppInstallAd(NativeAppInstallAd appInstallAd) {
        this.appInstallAd = appInstallAd;
    }

    /**
     * Does nothing while both ads are held. Otherwise a single AdLoader request asks only for the
     * ad types that are still null, so an ad already held is kept. AppConfig.testMode picks the
     * test or the live ad unit. A failure is only logged, which leaves the field null so a later
     * call tries again.
     */
    public void loadAds() {

        if (contentAd == null || appInstallAd == null) {
            AdLoader.Builder builder;
            if (AppConfig.testMode) {
                builder = new AdLoader.Builder(getApplicationContext(), getString(R.string.ads_native_advanced_test_id));
            } else {
                builder = new AdLoader.Builder(getApplicationContext(), getString(R.string.ads_native_express_chat_message_id));
            }

            if (appInstallAd == null) {
                builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override
                    public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        setAppInstallAd(appInstallAd);
                    }
                });
            }

            if (contentAd == null) {
                builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override
                    public void onContentAdLoaded(NativeContentAd contentAd) {
                        setContentAd(contentAd);
                    }
                });
            }

            // Video creatives in the native ads start muted.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e("App", "AdLoader onAdFailedToLoad " + errorCode);
                }
            }).build();

            // Load the native ads.
            adLoader.loadAd(new AdRequest.Builder().build());

        }
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Opens the chat socket only when none exists and both the stored x-token and user-id are
     * non-empty; otherwise mSocket is left as it was, so it can stay null. The token and user id
     * travel in the connection query string, only the websocket transport is allowed, and forceNew
     * builds a fresh manager instead of reusing one for the same URL. Exceptions and Errors are
     * caught and printed, never rethrown.
     */
    public void connectSocket() {
        try {
            Log.e("App", "setSocket");

            if (!AppUtils.hasText(mSocket)) {
                Log.e("App", "mSocket null");
                String x_token = AppUtils.getPreference("x-token", "");
                if (AppUtils.hasText(x_token)) {

                    Log.e("App", "x_token found");

                    String user_id = AppUtils.getPreference("user-id", "");

                    if (AppUtils.hasText(user_id)) {

                        Log.e("App", "user_id : " + user_id);

                        // The global IO defaults and this connection's options all use the cached
                        // OkHttpClient from NetworkClient, so socket and HTTP traffic share one
                        // client and its connection pool.
                        IO.setDefaultOkHttpWebSocketFactory(NetworkClient.getClient());
                        IO.setDefaultOkHttpCallFactory(NetworkClient.getClient());

                        IO.Options chatOpts = new IO.Options();
                        chatOpts.forceNew = true;
                        chatOpts.webSocketFactory = NetworkClient.getClient();
                        chatOpts.callFactory = NetworkClient.getClient();
                        chatOpts.query = "device=Android&x-token=" + x_token + "&user-id=" + user_id;
                        chatOpts.transports = new String[]{"websocket"};

                        mSocket = IO.socket(AppConfig.chatUrl, chatOpts);
                        mSocket.connect();

                        Log.e("App", "Config.CHAT_URL : " + AppConfig.chatUrl);

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

    }

    /**
     * The disconnect has to come first: connectSocket opens nothing while mSocket is set, and
     * disconnectSocket is what clears it.
     */
    public void resetSocket() {
        try {
            disconnectSocket();
            connectSocket();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void disconnectSocket() {
        try {
            if (mSocket != null) {
                mSocket.disconnect();
            }
            // Cleared even when no socket existed, so the next connectSocket builds a new one.
            mSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Can still return null when the stored credentials are missing, since connectSocket then
     * opens nothing.
     */
    public Socket getSocket() {
        if (!AppUtils.hasText(mSocket)) {
            connectSocket();
        }
        return mSocket;
    }

}
