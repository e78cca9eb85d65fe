/*
 * Drives ChatActivity under Robolectric with a chat partner on the socket, and checks status
 * icons, read receipts, counters, notifications, ad rows and socket creation. Rows are read in two
 * ways. row waits until the list has laid out the holder at a position. bound builds and binds a
 * fresh holder through the adapter, so a row's current state can be checked without a new layout.
 */
package com.syriza.chatr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.adapter.MessageAdapter;
import com.syriza.chatr.media.AppConfig;
import com.syriza.chatr.media.AppUtils;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatTest extends TestSupport {

    static RecyclerView list(ChatActivity chat) {
        return (RecyclerView) chat.findViewById(R.id.messages_list);
    }

    /** The row at position, scrolled into view. */
    static View row(ChatActivity chat, int position) throws Exception {
        list(chat).scrollToPosition(position);
        // The list makes holders only for laid-out, visible rows, so the test scrolls first and
        // then polls until the holder exists.
        waitFor("row " + position, () -> list(chat).findViewHolderForAdapterPosition(position) != null);
        return list(chat).findViewHolderForAdapterPosition(position).itemView;
    }

    /** A new row for position, bound now by the list's adapter. */
    @SuppressWarnings("unchecked")
    static View bound(ChatActivity chat, int position) {
        RecyclerView.Adapter adapter = list(chat).getAdapter();
        // A detached holder of the row's view type, bound directly, shows what the adapter would
        // bind now even before the list lays out again.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(chat), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static int statusIcon(ChatActivity chat, int position) {
        // Robolectric's shadow records which drawable resource the icon was made from, for
        // comparison with R.drawable ids.
        return shadowOf(((ImageView) bound(chat, position).findViewById(R.id.status_iv)).getDrawable()).getCreatedFromResId();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void twoUsersExchangeTextsAndTheStatusIconGoesUnsentSentRead() throws Exception {
        ChatActivity chat = startChat();
        EditText field = (EditText) chat.findViewById(R.id.message_et);
        field.setText("  ");
        chat.findViewById(R.id.send_btn).performClick();
        // One row exists before any send, so the count must stay at 1 and the first text lands at
        // position 1.
        assertEquals("an empty field sends nothing", 1, list(chat).getAdapter().getItemCount());

        field.setText("Hello");
        chat.findViewById(R.id.send_btn).performClick();
        assertEquals(R.drawable.message_unsent, statusIcon(chat, 1));
        // The partner gets the text as a "message" with type 2, and its messageId is the one
        // "read" must name.
        JSONObject got = partnerGets("message");
        assertEquals("Hello", got.getString("body"));
        assertEquals(2, got.getInt("type"));
        // The sent icon appears only after the server's "sent" echo, so the test polls for it.
        waitFor("sent mark", () -> statusIcon(chat, 1) == R.drawable.message_sent);
        partner.emit("read", new JSONObject().put("chatId", chatId).put("messageId", got.getString("messageId")));
        waitFor("read mark", () -> statusIcon(chat, 1) == R.drawable.message_received);

        partnerSends("1700000000000", 2, "Hi there");
        // Each received message is answered with a read receipt that carries the same messageId
        // string.
        assertEquals("1700000000000", partnerGets("read").getString("messageId"));
        assertEquals("Hi there", text(bound(chat, 2), R.id.message_tv));
        // message_count is 2, one for the acknowledged send and one for the received text;
        // chat_count is 1, from the single "chat" event.
        assertEquals("2", AppUtils.getPreference("message_count", ""));
        assertEquals("1", AppUtils.getPreference("chat_count", ""));
    }

    @Test
    public void aMessageThatArrivesOutOfSightPostsANotificationUnlessTurnedOff() throws Exception {
        startChat();
        NotificationManager notifications = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        partnerSends("1", 2, "in sight");
        // Waiting for the read receipt makes sure the message was handled before notifications are
        // counted.
        partnerGets("read");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        // Pausing clears the screen's in-front flag, so the next message posts a notification.
        chat.pause();
        partnerSends("2", 2, "Are you there?");
        partnerGets("read");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Are you there?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notifications.cancelAll();
        // With the notification preference set to "false", the test expects no notification even
        // while paused.
        AppUtils.setPreference("notification", "false");
        partnerSends("3", 2, "Hello?");
        partnerGets("read");
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void adRowsOfEachKindBindTheirHeadlineBetweenMessages() throws Exception {
        AppUtils.setPreference("nativeAdsUpperLimit", "3");
        AppUtils.setPreference("nativeAdsLowerLimit", "2");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        MessageAdapter adapter = (MessageAdapter) list(chat).getAdapter();
        int[] notified = {adapter.getItemCount()};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notified[0] += itemCount;
            }
        });
        String contentHeadline = App.getInstance().getContentAd().getHeadline().toString();
        for (int i = 1; i <= 3; i++) {
            adapter.upsertMessage(-1, null, "" + i, "message " + i, i, 2);
        }
        // The initial row sits at 0 and messages 1 and 2 at 1 and 2, so the content ad (kind 4)
        // lands at 3 and message 3 moves to 4.
        assertEquals(4, adapter.getMessages().get(3).getKind());
        // notified starts at the initial count and adds each inserted range, so it matches only if
        // every added row, ads included, was reported as an insert.
        assertEquals("every added row is reported to the list", adapter.getItemCount(), notified[0]);
        assertEquals(contentHeadline, text(row(chat, 3), R.id.contentad_headline));
        assertEquals("message 3", text(row(chat, 4), R.id.message_tv));

        // With no content ad left, the next ad row must be the app-install kind (6).
        App.getInstance().setContentAd(null);
        String appInstallHeadline = App.getInstance().getAppInstallAd().getHeadline().toString();
        for (int i = 4; i <= 5; i++) {
            adapter.upsertMessage(-1, null, "" + i, "message " + i, i, 2);
        }
        // Messages 4 and 5 take positions 5 and 7, with the app-install ad at 6 between them.
        assertEquals(6, adapter.getMessages().get(6).getKind());
        assertEquals(appInstallHeadline, text(row(chat, 6), R.id.appinstall_headline));
        assertEquals("message 5", text(row(chat, 7), R.id.message_tv));
        // Both ad slots are expected to be filled again after their ads were used.
        waitFor("a new ad of each kind", () -> App.getInstance().getContentAd() != null && App.getInstance().getAppInstallAd() != null);
    }

    @Test
    public void socketNeedsTokenAndUserIdAndAChangedChatUrlResetsIt() {
        App app = App.getInstance();
        // No socket exists until both x-token and user-id are stored, and later calls return the
        // same instance.
        assertNull(app.getSocket());
        AppUtils.setPreference("x-token", "token");
        assertNull(app.getSocket());
        AppUtils.setPreference("user-id", "user");
        Socket socket = app.getSocket();
        assertNotNull(socket);
        assertSame(socket, app.getSocket());

        String chatUrl = AppConfig.chatUrl;
        // A changed chat_url, once updateUrls applies it, must update AppConfig.chatUrl and make
        // getSocket build a new socket.
        AppUtils.setPreference("chat_url", chatUrl + "/");
        try {
            AppUtils.updateUrls();
            assertEquals(chatUrl + "/", AppConfig.chatUrl);
            assertNotSame(socket, app.getSocket());
        } finally {
            // The static chatUrl is restored so that later tests see the original address.
            AppConfig.chatUrl = chatUrl;
        }
    }
}
