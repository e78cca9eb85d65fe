/*
 * Base class for the app's Robolectric tests. Before each test it gets the backend, and after each
 * test it disconnects the app's socket and any partner socket. Helpers sign users in through the
 * HTTP login call and store the app user's id and token as preferences. They also open a second
 * socket.io client whose chat, sent, message and read events fill one queue per event, which
 * partnerGets drains. startChat chains these steps, and waitFor holds each step until its result
 * shows, alternately advancing the main looper and sleeping.
 */
package com.syriza.chatr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.syriza.chatr.media.AppConfig;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.NetworkClient;

import com.syriza.chatr.activity.ChatActivity;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import backend.Backend;
import io.socket.client.IO;
import io.socket.client.Socket;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs each test against the backend stand-in (stubs/backend), started once for the run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {

    protected Backend backend;
    protected Socket partner;
    protected String[] partnerUser;
    /**
     * Maps an event name to the queue of that event's payloads. partner() fills it and partnerGets
     * drains it, and the queues are LinkedBlockingQueues, which are thread-safe.
     */
    private final Map<String, BlockingQueue<JSONObject>> partnerGot = new ConcurrentHashMap<>();
    protected ActivityController<ChatActivity> chat;
    /**
     * Set only by startChat. partnerSends puts it in every message, so startChat must run first.
     */
    protected String chatId;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start();
    }

    @After
    public void closeSockets() {
        // Runs even after a failed test, so no socket stays connected into the next test.
        App.getInstance().disconnectSocket();
        // partner is null when the test never called partner().
        if (partner != null) {
            partner.disconnect();
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so one that already holds returns after only
        // the final idle.
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Each round advances the main looper by 50 ms of clock time, running tasks posted to
            // it, then sleeps 20 ms of real time so other threads can deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Runs tasks posted by whatever made the condition true before the caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Signs a new user in at the backend: {user-id, x-token}. */
    public static String[] newUser() throws Exception {
        // Posts an empty JSON object to the login call. The answer's user-id and x-token become
        // the returned pair.
        Request request = new Request.Builder().url(AppConfig.serverUrl + "login")
                .post(RequestBody.create(MediaType.parse("application/json"), "{}")).build();
        try (Response response = NetworkClient.getClient().newCall(request).execute()) {
            JSONObject user = new JSONObject(response.body().string());
            return new String[]{user.getString("user-id"), user.getString("x-token")};
        }
    }

    /** Signs the app in as a new user. */
    public static String[] signInApp() throws Exception {
        String[] user = newUser();
        AppUtils.setPreference("user-id", user[0]);
        AppUtils.setPreference("x-token", user[1]);
        return user;
    }

    /** A second chat client, signed in as a new user, disconnected after the test. */
    protected Socket partner() throws Exception {
        // Also kept in partnerUser, so tests can refer to the partner's id.
        String[] user = partnerUser = newUser();
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection instead of one shared with the app's
        // socket for the same URL.
        options.forceNew = true;
        options.transports = new String[]{"websocket"};
        // The backend reads user-id from this query to tell the two users apart, and it pairs only
        // clients of different users.
        options.query = "device=Test&x-token=" + user[1] + "&user-id=" + user[0];
        partner = IO.socket(AppConfig.chatUrl, options);
        for (String event : new String[]{"chat", "sent", "message", "read"}) {
            // Each queue is registered before connect, so no early event is lost. A second call to
            // partner() replaces the queues.
            BlockingQueue<JSONObject> queue = new LinkedBlockingQueue<>();
            partnerGot.put(event, queue);
            partner.on(event, args -> queue.add((JSONObject) args[0]));
        }
        partner.connect();
        return partner;
    }

    /** The next data of that event that the partner got. */
    protected JSONObject partnerGets(String event) throws Exception {
        // Null if partner() has not run, and then waitFor fails with a NullPointerException.
        BlockingQueue<JSONObject> queue = partnerGot.get(event);
        waitFor("the partner's " + event, () -> !queue.isEmpty());
        // waitFor has seen the queue non-empty, so poll gives the oldest payload, not null.
        return queue.poll();
    }

    protected void partnerSends(String messageId, int type, Object body) throws Exception {
        partner.emit("send", new JSONObject().put("chatId", chatId).put("messageId", messageId)
                .put("type", type).put("body", body));
    }

    /** The app, signed in, on the chat screen, in a chat with the partner. */
    protected ChatActivity startChat() throws Exception {
        signInApp();
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // The backend pairs this start with the client that was waiting, and both get a chat event
        // carrying the same chatId.
        partner().emit("start");
        chatId = partnerGets("chat").getString("chatId");
        // Waits until the app's chat_count preference reads "1", one chat recorded.
        waitFor("the app's chat", () -> "1".equals(AppUtils.getPreference("chat_count", "")));
        return chat.get();
    }

    /** Waits for the activity that the given one starts, and starts it. */
    @SuppressWarnings("unchecked")
    public static Activity follow(final Activity from) throws Exception {
        // A one-element array, so the lambda can hand out the intent it found.
        final Intent[] next = new Intent[1];
        waitFor("the next screen after " + from.getClass().getSimpleName(),
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        // setup takes the new activity through create, start and resume, as for the chat screen.
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }
}
