/*
 * Drives the chat screen's image features end to end against the test backend and a simulated
 * partner: gallery picks, camera photos, failed and cancelled uploads with retry, a partner's
 * incoming image, and the daily gallery share limit. pickImage writes a real PNG into the cache
 * dir and walks the attach dialog to the picker intent. It then answers that intent with a content
 * URI whose registered RoboCursor points at the file, so the activity resolves the path as it
 * would from the media store. Tests that stop the backend or remove preferences restore them
 * before tapping retry, so the resend runs against a working setup.
 */
package com.syriza.chatr;

import static com.syriza.chatr.ChatTest.bound;
import static com.syriza.chatr.ChatTest.statusIcon;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.adapter.MessageAdapter;
import com.syriza.chatr.dialogs.ImageDialog;
import com.syriza.chatr.media.AppConfig;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.MediaUtils;
import com.syriza.chatr.media.NetworkClient;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ImageTest extends TestSupport {

    /**
     * Encodes a width by height RGB image as PNG bytes; the tests use different sizes so a small
     * thumbnail can be told from a full image by its width.
     */
    private static byte[] png(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().setColor(Color.ORANGE);
        image.getGraphics().fillRect(0, 0, width / 2, height / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Picks a new image in the photos picker, as its user would. */
    private static void pickImage(ChatActivity chat) throws Exception {
        File file = new File(chat.getCacheDir(), "picked.png");
        java.nio.file.Files.write(file.toPath(), png(640, 480));
        chat.findViewById(R.id.attach_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.photos_relLay).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The URI is never opened; the shadow content resolver returns the cursor registered for
        // it, whose DATA column holds the path of the file written above.
        Uri uri = Uri.parse("content://com.example.gallery/images/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
        cursor.setResults(new Object[][]{{file.getPath()}});
        shadowOf(chat.getContentResolver()).setCursor(uri, cursor);
        // Delivering RESULT_OK with that URI as the data is what starts the activity's upload of
        // the picked file.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Reads the state field of the adapter's message at position straight from the model, without
     * binding a row.
     */
    private static int state(ChatActivity chat, int position) {
        return ((MessageAdapter) ChatTest.list(chat).getAdapter()).getMessages().get(position).getState();
    }

    @Test
    public void pickedImageReachesTheBackendAndThePartnerWithAThumbnailAndIsMarkedSent() throws Exception {
        ChatActivity chat = startChat();
        pickImage(chat);
        JSONObject got = partnerGets("message");
        assertEquals(3, got.getInt("type"));
        JSONObject body = got.getJSONObject("body");
        assertTrue(AppUtils.hasText(body.getString("thumbnail")));
        // Downloads the file from the URL the partner received, with the client's auth headers,
        // and checks that the byte count matches the size the message announced.
        Request download = new Request.Builder().url(body.getString("url")).headers(NetworkClient.authHeaders()).build();
        try (Response response = NetworkClient.getClient().newCall(download).execute()) {
            assertEquals(body.getLong("size"), response.body().bytes().length);
        }
        waitFor("sent mark", () -> statusIcon(chat, 1) == R.drawable.message_got_receipt_from_server_onmedia);
        // The gallery share counter is stored as JSON in a preference, and one successful pick
        // leaves its count at 1.
        assertEquals(1, new JSONObject(AppUtils.getPreference("gallery_share_count", "")).getInt("count"));
    }

    @Test
    public void cameraPhotoIsSavedSentAndItsFileDeleted() throws Exception {
        ChatActivity chat = startChat();
        chat.findViewById(R.id.attach_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_relLay).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // The camera result carries the photo as a 320 by 240 bitmap in the "data" extra rather
        // than as a file URI.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertEquals(3, partnerGets("message").getInt("type"));
        waitFor("sent mark", () -> state(chat, 1) == 1);
        // The activity saves the photo to a cache file whose name starts with camera_; the test
        // passes only once every such file is gone after the send.
        waitFor("the saved photo deleted", () -> chat.getCacheDir().list((dir, name) -> name.startsWith("camera_")).length == 0);
    }

    @Test
    public void failedOrCancelledUploadShowsRetryAndRetrySendsOnceTheBackendIsUp() throws Exception {
        ChatActivity chat = startChat();
        // With HTTP stopped, the first upload fails, and that failure must bring up the row's
        // retry layout.
        backend.stopHttp();
        try {
            pickImage(chat);
            waitFor("retry after the upload failed", () -> bound(chat, 1).findViewById(R.id.retry_lay).getVisibility() == View.VISIBLE);

            // A backend that takes the upload and never answers: cancel stops it at once.
            try (ServerSocket silent = new ServerSocket()) {
                silent.setReuseAddress(true);
                // Binds loopback on the upload URL's port, which is free while the backend's HTTP
                // listener is stopped; this socket accepts connections but never answers, so the
                // retried upload hangs until cancelled. setReuseAddress is set before bind so the
                // port can be taken while the closed listener's connections linger.
                silent.bind(new InetSocketAddress("127.0.0.1", URI.create(AppConfig.uploadUrl).getPort()));
                View row = bound(chat, 1);
                row.findViewById(R.id.retry_lay).performClick();
                assertEquals(View.VISIBLE, row.findViewById(R.id.progress_cancel_lay).getVisibility());
                // Of the client's calls only uploads carry a tag.
                Callable<Boolean> uploading = () -> NetworkClient.getClient().dispatcher().runningCalls().stream()
                        .anyMatch(call -> call.request().tag() != null);
                waitFor("the upload under way", uploading);
                row.findViewById(R.id.progress_cancel_lay).performClick();
                assertEquals(View.VISIBLE, row.findViewById(R.id.retry_lay).getVisibility());
                // Cancelling must remove the tagged call from the dispatcher within 5000 ms,
                // because the silent socket would otherwise keep it open.
                long cancelled = System.currentTimeMillis();
                waitFor("the upload stopped", () -> !uploading.call());
                assertTrue(System.currentTimeMillis() - cancelled < 5000);
            }
        } finally {
            // The restart sits in finally so a failed assertion above cannot leave the following
            // steps and tests without HTTP.
            backend.startHttp();
        }
        bound(chat, 1).findViewById(R.id.retry_lay).performClick();
        assertEquals(3, partnerGets("message").getInt("type"));
        waitFor("sent mark", () -> state(chat, 1) == 1);
        assertEquals(View.GONE, bound(chat, 1).findViewById(R.id.retry_lay).getVisibility());
    }

    @Test
    public void imageUploadedWhileTheSocketIsUnavailableWaitsForRetry() throws Exception {
        ChatActivity chat = startChat();
        String userId = AppUtils.getPreference("user-id", "");
        // With user-id removed and the socket disconnected, the picked image cannot be sent to the
        // partner, so the row waits for retry; restoring user-id before the retry tap is enough
        // for the partner to receive it.
        AppUtils.removePreference("user-id");
        App.getInstance().disconnectSocket();
        pickImage(chat);
        waitFor("retry after the upload could not be announced", () -> state(chat, 1) == 3);
        AppUtils.setPreference("user-id", userId);
        bound(chat, 1).findViewById(R.id.retry_lay).performClick();
        assertEquals(3, partnerGets("message").getInt("type"));
    }

    @Test
    public void partnerImageShowsItsThumbnailThenDownloadsWithTheAuthHeadersAndOpensTheViewer() throws Exception {
        ChatActivity chat = startChat();
        // Uploads an 800 by 600 PNG directly through the client to get a real url and size in the
        // upload response, which then becomes the body of the partner's message.
        RequestBody file = RequestBody.create(MediaType.parse("image/png"), png(800, 600));
        Request upload = new Request.Builder().url(AppConfig.uploadUrl).post(new MultipartBody.Builder()
                .setType(MultipartBody.FORM).addFormDataPart("file", "photo.png", file).build()).build();
        JSONObject body;
        try (Response response = NetworkClient.getClient().newCall(upload).execute()) {
            body = new JSONObject(response.body().string());
        }
        // Replaces the thumbnail with a 16 by 12 PNG in Base64, so a loaded width above 16 later
        // shows the row kept the full image rather than the thumbnail.
        body.put("thumbnail", android.util.Base64.encodeToString(png(16, 12), android.util.Base64.DEFAULT));
        partnerSends("1700000000001", 3, body);
        // Waiting for the read receipt ensures the activity has shown the partner's message before
        // its row is inspected.
        partnerGets("read");

        View row = ChatTest.row(chat, 1);
        ImageView image = (ImageView) row.findViewById(R.id.image_iv);
        assertNotNull("thumbnail", image.getDrawable());
        MessageAdapter adapter = (MessageAdapter) ChatTest.list(chat).getAdapter();
        waitFor("the loaded image kept for the row", () -> MediaUtils.getInstance()
                .base64ToBitmap(adapter.getMessages().get(1).getImageData()).getWidth() > 16);
        assertEquals(View.VISIBLE, row.findViewById(R.id.retry_lay).getVisibility());
        row.findViewById(R.id.download_btn).performClick();
        waitFor("the full image", () -> state(chat, 1) == 4);
        assertEquals(View.GONE, row.findViewById(R.id.progress_cancel_lay).getVisibility());

        // Once the image is downloaded, a second tap on the same button opens the ImageDialog
        // viewer instead of downloading again, and tapping the image closes it.
        row.findViewById(R.id.download_btn).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer instanceof ImageDialog && viewer.isShowing());
        viewer.findViewById(R.id.iv).performClick();
        assertFalse(viewer.isShowing());
    }

    @Test
    public void shareLimitBlocksAtTheLimitAndFreesTheNextDay() throws Exception {
        // With a limit of 2, a checkShareLimit call with false only checks, and two calls with
        // true use up the limit.
        AppUtils.setPreference("gallery_share_limit", "2");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        MediaUtils media = MediaUtils.getInstance();
        assertTrue(media.checkShareLimit(chat, false));
        media.checkShareLimit(chat, true);
        media.checkShareLimit(chat, true);
        assertFalse(media.checkShareLimit(chat, false));
        // At the limit, onMediaSelected starts no activity and shows the limit-reached toast
        // instead.
        chat.onMediaSelected(102);
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertEquals(chat.getString(R.string.share_limit_reached), ShadowToast.getTextOfLatestToast());

        JSONObject shares = new JSONObject(AppUtils.getPreference("gallery_share_count", ""));
        // Moving lastTime back 25 hours (90,000,000 ms) puts the recorded shares on an earlier
        // day, so the check passes again and one further share still leaves room under the limit
        // of 2.
        AppUtils.setPreference("gallery_share_count", shares.put("lastTime", shares.getLong("lastTime") - 25 * 60 * 60 * 1000).toString());
        assertTrue(media.checkShareLimit(chat, false));
        media.checkShareLimit(chat, true);
        assertTrue("a new day counts from zero", media.checkShareLimit(chat, false));
    }
}
