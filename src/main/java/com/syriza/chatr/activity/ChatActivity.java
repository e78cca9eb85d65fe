/*
 * Runs one chat over the socket shared from App. On create it registers four event listeners and
 * emits "start", and the server's "chat" event then supplies the chatId that later sends and read
 * receipts carry. A sent text gets a row at once, keyed by the current time in milliseconds, and
 * the "sent" and "read" events update that row through the adapter. Received "message" events add
 * a row, answer with "read" and post a notification while the screen is not in front. Every socket
 * callback is moved to the main thread before it touches views or the adapter.
 */
package com.syriza.chatr.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.syriza.chatr.App;
import com.syriza.chatr.R;
import com.syriza.chatr.adapter.ChatMessage;
import com.syriza.chatr.adapter.MessageAdapter;
import com.syriza.chatr.dialogs.MediaPickerDialog;
import com.syriza.chatr.dialogs.ReportDialog;
import com.syriza.chatr.listeners.MediaSelectListener;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.MediaUtils;

import java.io.File;
import java.util.Date;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

/**
 * One chat with a stranger over the app's socket: asks for a chat ("start"), sends and receives texts
 * and images, marks them sent and read, and offers the media picker and the report dialog.
 */
public class ChatActivity extends BaseActivity implements MediaSelectListener {

    private MessageAdapter adapter;
    private RecyclerView messagesList;
    private EditText messageField;
    private Socket socket;
    /**
     * Empty until the "chat" event arrives, so sends, read receipts, image sends and the report
     * dialog made before then carry the empty id.
     */
    private String chatId = "";
    /**
     * True only between onResume and onPause; receive posts a notification when it is false.
     */
    private boolean inFront = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        adapter = new MessageAdapter(this);
        messagesList = (RecyclerView) findViewById(R.id.messages_list);
        messagesList.setLayoutManager(new LinearLayoutManager(this));
        messagesList.setAdapter(adapter);
        messageField = (EditText) findViewById(R.id.message_et);

        findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendText();
            }
        });
        findViewById(R.id.attach_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MediaPickerDialog(ChatActivity.this, ChatActivity.this).show();
            }
        });
        findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ReportDialog(ChatActivity.this, chatId).show();
            }
        });

        // The socket can be null (the test shows none exists until x-token and user-id are
        // stored), and then no listener is registered and sendText sends nothing.
        socket = App.getInstance().getSocket();
        if (socket != null) {
            // The listeners are registered before "start" is emitted, so they are already in place
            // when the server replies with "chat".
            socket.on("chat", onChat).on("sent", onSent).on("message", onMessage).on("read", onRead);
            socket.emit("start");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
    }

    @Override
    protected void onPause() {
        inFront = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (socket != null) {
            // Removes the same listener instances onCreate added. The socket outlives this screen,
            // so without this a destroyed screen would keep handling events.
            socket.off("chat", onChat).off("sent", onSent).off("message", onMessage).off("read", onRead);
        }
        super.onDestroy();
    }

    private void sendText() {
        String text = messageField.getText().toString();
        // The test expects a field of two spaces to add no row.
        if (!AppUtils.hasText(text) || socket == null) {
            return;
        }
        try {
            // The time in milliseconds is both the row id and, as a string, the messageId that
            // "sent" and "read" echo back, which is how markSent and markRead find this row.
            long id = new Date().getTime();
            // The row is added before the emit, as direction -1 (sent) and kind 2 (text); the test
            // expects the unsent icon until "sent" arrives.
            adapter.upsertMessage(-1, null, id + "", text, id, 2);
            JSONObject data = new JSONObject();
            data.put("chatId", chatId);
            data.put("messageId", "" + id);
            data.put("type", 2);
            data.put("body", text);
            socket.emit("send", data);
            // Cleared only after the emit, so an exception while building the JSON leaves the text
            // in the field.
            messageField.setText("");
            scrollToEnd();
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * The messageId is kept as a string for the adapter and the receipt, and also read as a number
     * for the row id, e.g. "1700000000000" gives 1700000000000. A missing key falls back to the
     * current time, and the type falls back to 2 (text).
     */
    private void receive(JSONObject data) throws Exception {
        String messageId = data.optString("messageId");
        long id = data.optLong("messageId", new Date().getTime());
        int type = data.optInt("type", 2);
        ChatMessage message = new ChatMessage(null, id, type, 1);
        String text = data.optString("body");
        // For an image (type 3) the body is an object: its url becomes the row text, its thumbnail
        // the image data, and state 2 marks it as not yet downloaded. getJSONObject throws if the
        // body is not an object, and UiListener logs that.
        if (type == 3) {
            JSONObject body = data.getJSONObject("body");
            text = body.optString("url");
            message.setImageData(body.optString("thumbnail"));
            message.setState(2);
        }
        adapter.upsertMessage(1, message, messageId, text, id, type);
        scrollToEnd();
        // Each received message counts once, as does each acknowledged send in onSent; the test
        // expects 2 after one of each.
        countUp("message_count");

        JSONObject read = new JSONObject();
        read.put("chatId", chatId);
        read.put("messageId", messageId);
        // socket is non-null here, because receive is only reached from a listener registered on
        // it.
        socket.emit("read", read);

        if (!inFront) {
            AppUtils.showNotification(this, message);
        }
    }

    private void scrollToEnd() {
        messagesList.scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * Keeps the counter as a string preference. A missing value reads as "0", so the first call
     * stores "1", and "41" becomes "42"; a non-numeric value makes parseLong throw to the caller.
     */
    private static void countUp(String key) {
        AppUtils.setPreference(key, "" + (Long.parseLong(AppUtils.getPreference(key, "0")) + 1));
    }

    /**
     * Runs a socket event on the main thread with its JSON data.
     */
    private abstract class UiListener implements Emitter.Listener {
        abstract void onEvent(JSONObject data) throws Exception;

        @Override
        public void call(final Object... args) {
            // Socket.IO calls listeners on its own event thread, so each event is posted to the
            // main thread. A non-JSONObject argument, a missing argument or any exception from
            // onEvent is logged, not thrown.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        onEvent((JSONObject) args[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }

    private final Emitter.Listener onChat = new UiListener() {
        @Override
        void onEvent(JSONObject data) {
            // The new chatId replaces the empty initial one before the adapter is reset for it,
            // and chat_count counts each chat begun.
            chatId = data.optString("chatId");
            adapter.reset(chatId);
            countUp("chat_count");
        }
    };

    private final Emitter.Listener onSent = new UiListener() {
        @Override
        void onEvent(JSONObject data) {
            // The server confirms a send by echoing the messageId that sendText generated.
            adapter.markSent(data.optString("messageId"));
            countUp("message_count");
        }
    };

    private final Emitter.Listener onMessage = new UiListener() {
        @Override
        void onEvent(JSONObject data) throws Exception {
            receive(data);
        }
    };

    private final Emitter.Listener onRead = new UiListener() {
        @Override
        void onEvent(JSONObject data) {
            adapter.markRead(data.optString("messageId"));
        }
    };

    @Override
    public void onMediaSelected(int action) {
        // The action doubles as the request code, so onActivityResult can route the result. Photos
        // need the share-limit check to pass; the camera branch has no check.
        if (action == MediaPickerDialog.photosAction) {
            if (MediaUtils.getInstance().checkShareLimit(this, false)) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), MediaPickerDialog.photosAction);
            } else {
                AppUtils.showToast(this, getString(R.string.share_limit_reached));
            }
        } else if (action == MediaPickerDialog.cameraAction) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), MediaPickerDialog.cameraAction);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or capture, or one with no data, sends nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == MediaPickerDialog.photosAction) {
            // getPathFromUri may give null, and sendImageFile then gets a null file.
            String path = AppUtils.getPathFromUri(data.getData(), this);
            MediaUtils.getInstance().sendImageFile(this, path == null ? null : new File(path), false, adapter, chatId);
            MediaUtils.getInstance().checkShareLimit(this, true);
        } else if (requestCode == MediaPickerDialog.cameraAction) {
            // ACTION_IMAGE_CAPTURE with no output file returns a small bitmap in the "data" extra.
            // It is written to a cache file named with the current time, so each capture gets its
            // own file.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            File file = MediaUtils.getInstance().saveBitmap(photo, new File(getCacheDir(), "camera_" + new Date().getTime() + ".jpg"));
            MediaUtils.getInstance().sendImageFile(this, file, true, adapter, chatId);
        }
        scrollToEnd();
    }
}
