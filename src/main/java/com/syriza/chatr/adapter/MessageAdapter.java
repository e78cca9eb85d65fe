/*
 * Feeds a RecyclerView chat screen from a list of ChatMessage rows. It picks one of seven row
 * layouts from each message's direction and kind, and binds text, images, delivery-status icons or
 * native ads into them. New messages arrive through upsertMessage, which may first append an ad
 * row; outgoing ones are recorded in a key-to-position map so markRead, markSent and markPending
 * can later change their state and redraw only that row. Incoming images move between
 * not-downloaded, downloading and downloaded states as the user taps, and Glide callbacks write
 * the results back into the same list. Most methods catch exceptions and log them to Crashlytics
 * instead of throwing.
 */
package com.syriza.chatr.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syriza.chatr.App;
import com.syriza.chatr.R;
import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.dialogs.ImageDialog;
import com.syriza.chatr.media.AppUtils;
import com.syriza.chatr.media.MediaUtils;
import com.syriza.chatr.media.NetworkClient;
import com.syriza.chatr.viewholder.AppInstallAdViewHolder;
import com.syriza.chatr.viewholder.CenterViewHolder;
import com.syriza.chatr.viewholder.FallbackViewHolder;
import com.syriza.chatr.viewholder.LeftImageViewHolder;
import com.syriza.chatr.viewholder.LeftMessageViewHolder;
import com.syriza.chatr.viewholder.NativeAdViewHolder;
import com.syriza.chatr.viewholder.RightImageViewHolder;
import com.syriza.chatr.viewholder.RightMessageViewHolder;
import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<ChatMessage> messages;
    /**
     * Maps a key to the list position of an outgoing message: upsertMessage stores the caller's
     * request id, and setMessages stores each message id as text. Entries hold positions, not
     * messages, so they stay valid only while rows are appended at the end, as upsertMessage and
     * insertNativeAd do.
     */
    private HashMap<String, Integer> messageIndex;
    private LayoutInflater inflater;

    private ChatActivity activity;
    private String chatId;
    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; the two must
     * stay in step, since any code onCreateViewHolder does not handle, such as typeDefault, gets
     * an empty fallback row.
     */
    private final int typeRightMessage = 100;
    private final int typeRightImage = 101;
    private final int typeLeftMessage = 200;
    private final int typeLeftImage = 201;
    private final int typeCenter = 300;
    private final int typeDefault = 500;

    private final int typeContentAd = 600;
    private final int typeAppInstallAd = 700;

    /**
     * Number of rows between ad insertions: -1 means not yet read from preferences, -100 makes
     * insertNativeAd skip ads, and other values shrink toward the lower limit after each ad.
     */
    private int nativeAdInterval = -1;

    /**
     * Ends with an empty chat id and a list holding only the welcome row, so the list and the
     * index are not null once construction finishes.
     */
    public MessageAdapter(ChatActivity activity) {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        reset("");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each branch inflates the layout for a code from getItemViewType; inflation or holder
        // errors are logged and fall through to the fallback below.
        try {
            if (viewType == this.typeRightMessage) {
                return new RightMessageViewHolder(activity, this.inflater.inflate(R.layout.row_message_right, parent, false));
            } else if (viewType == this.typeRightImage) {
                return new RightImageViewHolder(activity, this.inflater.inflate(R.layout.row_image_right, parent, false));
            } else if (viewType == this.typeLeftMessage) {
                return new LeftMessageViewHolder(activity, this.inflater.inflate(R.layout.row_message_left, parent, false));
            } else if (viewType == this.typeLeftImage) {
                return new LeftImageViewHolder(activity, this.inflater.inflate(R.layout.row_image_left, parent, false));
            } else if (viewType == this.typeCenter) {
                return new CenterViewHolder(this.inflater.inflate(R.layout.row_message_center, parent, false));
            } else if (viewType == this.typeContentAd) {
                return new NativeAdViewHolder(this.inflater.inflate(R.layout.row_message_content_ad, parent, false));
            } else if (viewType == this.typeAppInstallAd) {
                return new AppInstallAdViewHolder(this.inflater.inflate(R.layout.row_message_app_install_ad, parent, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Unknown codes, including typeDefault, and failures get a bare empty View, so the
        // RecyclerView always receives a holder.
        return new FallbackViewHolder(new View(activity));
    }

    // Direction: -1 sent, 1 received, other values are centered rows.
    // Kind: 2 text, 3 image, 4 content ad, 5 info, 6 app install ad.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            // The casts below rely on getItemViewType having chosen the matching holder for this
            // same message; a mismatch throws ClassCastException, which the outer catch logs,
            // leaving the row unbound.
            final ChatMessage message = messages.get(position);
            if (message.getDirection() == -1) {
                if (message.getKind() == 2) {
                    final RightMessageViewHolder rightMessageHolder = (RightMessageViewHolder) holder;
                    rightMessageHolder.messageText.setText(message.getText());
                    // The time label is formatted from the message id itself.
                    rightMessageHolder.timeText.setText(AppUtils.formatTime(message.getId()));
                    setStatusIcon(rightMessageHolder.statusIcon, message.getState(), message.getKind());
                } else {

                    // Every outgoing kind other than 2 uses the image layout, but only kind 3
                    // loads a picture below; the time, progress, retry and status handling applies
                    // to all of them.
                    final RightImageViewHolder rightImageHolder = (RightImageViewHolder) holder;

                    // The text holds either a local path prefixed with the **FILE_PATH** marker or
                    // a remote URL; removing the marker gives the file for the local case.
                    final File imagePath = new File(message.getText().replace("**FILE_PATH**", ""));


                    if (message.getKind() == 3) {
                        if (message.getText().startsWith("**FILE_PATH**")) {
                            // Locally picked images load straight from disk, and the error
                            // drawable is shown if the file can't be loaded.
                            Glide.with(activity).load(imagePath).error(android.R.drawable.stat_notify_error).into(rightImageHolder.image);
                        } else {
                            // Remote images are requested with the x-token and user-id headers
                            // from preferences, the same ones bindImage sends for incoming images.
                            Glide.with(activity).load(new GlideUrl(message.getText(),
                                    new LazyHeaders.Builder().addHeader("x-token", AppUtils.getPreference("x-token", "")).addHeader("user-id", AppUtils.getPreference("user-id", "")).build())).error(android.R.drawable.stat_notify_error).into(rightImageHolder.image);
                        }
                        // A tap opens the drawable currently shown in a dialog; nothing happens
                        // until Glide has placed one.
                        rightImageHolder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (rightImageHolder != null && rightImageHolder.image != null &&
                                        rightImageHolder.image.getDrawable() != null) {
                                    new ImageDialog(activity, rightImageHolder.image.getDrawable()).show();
                                }
                            }
                        });
                    }
                    rightImageHolder.timeText.setText(AppUtils.formatTime(message.getId()));
                    rightImageHolder.uploadIcon.setImageResource(R.drawable.upload_white_24dp);
                    applyProgressBackground(rightImageHolder.progressView);
                    applyProgressBackground(rightImageHolder.retryButton);
                    // Tapping the progress view cancels the network calls registered under this
                    // message id and swaps it for the retry button.
                    rightImageHolder.progressView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                NetworkClient.cancelCalls(Long.valueOf(message.getId()));
                                view.setVisibility(View.GONE);
                                rightImageHolder.retryButton.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    });
                    // Retry hands the message back to MediaUtils together with this adapter and
                    // the chat id, so the upload result can update this row; the progress view
                    // returns at once, without waiting for the resend.
                    rightImageHolder.retryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                MediaUtils.getInstance().resendFileMessage(message, activity, MessageAdapter.this, chatId);
                                rightImageHolder.progressView.setVisibility(View.VISIBLE);
                                view.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(e);
                            }
                        }
                    });
                    // State -1, set by upsertMessage, shows progress; state 3, set by markPending,
                    // shows the retry button.
                    if (message.getState() == -1) {
                        rightImageHolder.progressView.setVisibility(View.VISIBLE);
                        rightImageHolder.retryButton.setVisibility(View.GONE);
                    } else if (message.getState() == 3) {
                        rightImageHolder.progressView.setVisibility(View.GONE);
                        rightImageHolder.retryButton.setVisibility(View.VISIBLE);
                    } else {
                        // Any other state, such as 1 or 2 from markSent or markRead, hides both
                        // controls and removes the click listeners attached above, so a finished
                        // row can no longer cancel or resend.
                        rightImageHolder.progressView.setVisibility(View.GONE);
                        rightImageHolder.retryButton.setVisibility(View.GONE);
                        rightImageHolder.progressView.setOnClickListener(null);
                        rightImageHolder.retryButton.setOnClickListener(null);
                    }
                    // Runs after the visibility branches, so image rows show the same tick as text
                    // rows for a given state.
                    setStatusIcon(rightImageHolder.statusIcon, message.getState(), message.getKind());
                }
            } else if (message.getDirection() == 1) {
                if (message.getKind() == 2) {
                    final LeftMessageViewHolder leftMessageHolder = (LeftMessageViewHolder) holder;
                    leftMessageHolder.messageText.setText(message.getText());
                    leftMessageHolder.timeText.setText(AppUtils.formatTime(message.getId()));
                } else {
                    // Incoming non-text kinds all use the left image layout and bindImage; the
                    // caption is cleared when empty because the holder may be recycled from a row
                    // that had one.
                    final LeftImageViewHolder leftImageHolder = (LeftImageViewHolder) holder;
                    leftImageHolder.timeText.setText(AppUtils.formatTime(message.getId()));
                    leftImageHolder.downloadIcon.setImageResource(R.drawable.download);
                    if (AppUtils.hasText(message.getCaption())) {
                        leftImageHolder.captionText.setText(message.getCaption());
                    } else {
                        leftImageHolder.captionText.setText("");
                    }
                    applyProgressBackground(leftImageHolder.progressView);
                    applyProgressBackground(leftImageHolder.retryButton);
                    bindImage(message, leftImageHolder, position);

                    // The button cycles the download state: 2 becomes 5 and bindImage shows
                    // progress, 5 goes back to 2, and 4 opens the loaded image. Position and
                    // message are captured when the row is bound.
                    leftImageHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            switch (message.getState()) {
                                case 2:
                                    messages.get(position).setState(5);
                                    bindImage(message, leftImageHolder, position);
                                    break;
                                case 4:
                                    new ImageDialog(activity, leftImageHolder.image.getDrawable()).show();
                                    break;
                                case 5:
                                    messages.get(position).setState(2);
                                    bindImage(message, leftImageHolder, position);
                                    break;
                            }
                        }
                    });

                }
            } else {
                // A kind outside 4, 5 and 6 binds nothing here, which matches the typeDefault row
                // that getItemViewType returns for it.
                if (message.getKind() == 5) {
                    final CenterViewHolder centerHolder = (CenterViewHolder) holder;
                    centerHolder.messageText.setText(message.getText());
                } else if (message.getKind() == 4) {
                    bindContentAd(((NativeAdViewHolder) holder).contentAdView);
                } else if (message.getKind() == 6) {
                    bindAppInstallAd(((AppInstallAdViewHolder) holder).appInstallAdView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Mirrors onBindViewHolder: for directions -1 and 1 only kind 2 is text and every other
        // kind is an image, while other directions need kind 5, 4 or 6. Example: direction 0 with
        // kind 3 returns typeDefault and gets the empty fallback view.
        try {
            ChatMessage message = messages.get(position);
            if (message.getDirection() == -1) {
                return message.getKind() == 2 ? typeRightMessage : typeRightImage;
            } else if (message.getDirection() == 1) {
                return message.getKind() == 2 ? typeLeftMessage : typeLeftImage;
            } else if (message.getKind() == 5) {
                return typeCenter;
            } else if (message.getKind() == 4) {
                return typeContentAd;
            } else if (message.getKind() == 6) {
                return typeAppInstallAd;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return typeDefault;
    }

    @Override
    public int getItemCount() {
        return messages == null ? 0 : messages.size();
    }

    /**
     * Appends one message after insertNativeAd has had the chance to append an ad, so any ad lands
     * before the new message. A null responseMessage creates a new ChatMessage; otherwise the
     * given object is overwritten and reused. If a step fails, the return value is whatever msg
     * held at that point, and the row may not have been added.
     */
    public ChatMessage upsertMessage(int direction, final ChatMessage responseMessage, String requestMessageId, final String message, final long id, final int kind) {
        ChatMessage msg = responseMessage;
        try {
            insertNativeAd();
            if (responseMessage == null) {
                msg = new ChatMessage(message, id, kind, direction);
            } else {
                msg.setText(message);
                msg.setId(id);
                msg.setDirection(direction);
                msg.setKind(kind);
            }
            if (direction == -1) {
                // The position is taken before add, so it equals the new row's index, and after
                // insertNativeAd, so an ad just appended is counted. Example: with 48 rows an ad
                // goes to position 48 and the message is indexed at 49.
                messageIndex.put(requestMessageId, messages.size());
                // Outgoing messages start in state -1, which the image row shows as progress and
                // setStatusIcon shows as unsent.
                msg.setState(-1);
            }
            messages.add(msg);
            notifyItemInserted(messages.size() - 1);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return msg;
    }

    /**
     * Looks the key up in messageIndex, sets that row to state 2 and redraws only that row; empty
     * or unknown keys change nothing. markSent and markPending repeat the same lookup with states
     * 1 and 3.
     */
    public void markRead(String key) {
        try {
            if (messageIndex == null) {
                messageIndex = new HashMap<>();
            }
            if (AppUtils.hasText(key)) {
                if (messageIndex.containsKey(key)) {
                    if (AppUtils.hasText(messages.get(messageIndex.get(key)))) {
                        int position = messageIndex.get(key);
                        messages.get(position).setState(2);

                        notifyItemChanged(position);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void markSent(String key) {
        try {
            // Unlike markRead, an empty key returns here before the index map is created.
            if (AppUtils.hasText(key)) {
                if (messageIndex == null) {
                    messageIndex = new HashMap<>();
                }
                if (AppUtils.hasText(key)) {
                    if (messageIndex.containsKey(key)) {
                        if (AppUtils.hasText(messages.get(messageIndex.get(key)))) {
                            int position = messageIndex.get(key);
                            messages.get(position).setState(1);

                            notifyItemChanged(position);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * State 3 makes an outgoing image row show its retry button the next time it is bound.
     */
    public void markPending(String key) {
        try {
            if (AppUtils.hasText(key)) {
                if (messageIndex == null) {
                    messageIndex = new HashMap<>();
                }
                if (AppUtils.hasText(key)) {
                    if (messageIndex.containsKey(key)) {
                        if (AppUtils.hasText(messages.get(messageIndex.get(key)))) {
                            int position = messageIndex.get(key);
                            messages.get(position).setState(3);

                            notifyItemChanged(position);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Picks the tick drawable by delivery state, using the on-media variants for kind 3 so they
     * sit over a picture. States other than -1, 1 and 2 leave whatever icon the holder already
     * had.
     */
    private void setStatusIcon(ImageView statusIcon, int state, int kind) {
        try {
            switch (state) {
                case -1:
                    switch (kind) {
                        case 3:
                            statusIcon.setImageResource(R.drawable.message_unsent_onmedia);
                            break;
                        default:
                            statusIcon.setImageResource(R.drawable.message_unsent);
                    }
                    break;
                case 1:
                    switch (kind) {
                        case 3:
                            statusIcon.setImageResource(R.drawable.message_got_receipt_from_server_onmedia);
                            break;
                        default:
                            statusIcon.setImageResource(R.drawable.message_sent);
                    }
                    break;
                case 2:
                    switch (kind) {
                        case 3:
                            statusIcon.setImageResource(R.drawable.message_got_read_receipt_from_target_onmedia);
                            break;
                        default:
                            statusIcon.setImageResource(R.drawable.message_received);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Starts a new chat. The chat id is kept for resends, and the list restarts with one welcome
     * row of kind 5 and id 0, taking its text from the welcome_message preference or the bundled
     * string. nativeAdInterval is not reset here, so ad spacing carries over between chats.
     */
    public void reset(String chatId) {
        this.chatId = chatId;
        messageIndex = new HashMap<>();
        messages = new ArrayList<>();
        messages.add(0, new ChatMessage(
                AppUtils.getPreference("welcome_message", this.activity.getString(R.string.welcome_message)),
                0L, 5));
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's list object itself, so the caller's later changes show up here, and
     * rebuilds the index from scratch, keyed by each outgoing message's id as text. Unlike reset,
     * this adds no welcome row.
     */
    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
        messageIndex = new HashMap<>();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getDirection() == -1) {
                messageIndex.put(messages.get(i).getId() + "", i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; changing it without a notify call leaves the RecyclerView
     * showing stale rows.
     */
    public ArrayList<ChatMessage> getMessages() {
        return this.messages;
    }

    /**
     * Appends one ad row when all of these hold: the native ad preference is "true" (its default),
     * the ad unit string is not empty, App holds a loaded content or app install ad, and the
     * current row count is a multiple of nativeAdInterval.
     */
    private void insertNativeAd() {
        try {
            if ("true".equals(AppUtils.getPreference("ads_chat_activity_native_advanced", "true")) && AppUtils.hasText(App.getInstance().getString(R.string.ads_native_express_chat_message_id))) {
                if (App.getInstance().getContentAd() != null || App.getInstance().getAppInstallAd() != null) {
                    // The limits are stored as strings; a non-numeric value throws
                    // NumberFormatException, which is logged, and no ad is added.
                    int upper = Integer.parseInt(AppUtils.getPreference("nativeAdsUpperLimit", "48"));
                    int lower = Integer.parseInt(AppUtils.getPreference("nativeAdsLowerLimit", "20"));

                    if (nativeAdInterval == -1) {
                        nativeAdInterval = upper;
                    }
                    // Example with the defaults 48 and 20: the first ad comes at 48 rows, and the
                    // interval then goes to 36, then 27, then 20, where it stays. An upper limit
                    // of 0 makes the modulo throw ArithmeticException, which the catch logs.
                    if (nativeAdInterval != -100 && messages.size() % nativeAdInterval == 0) {
                        // Shrink the interval by a quarter until it reaches the lower limit
                        if (nativeAdInterval > lower) {
                            nativeAdInterval = ((nativeAdInterval * 3) >> 2);
                        } else {
                            nativeAdInterval = lower;
                        }
                        // Content ads take priority. The row only marks the ad kind (4 or 6) with
                        // empty text and id 0; the binders read the ad itself from App, not from
                        // the row.
                        if (App.getInstance().getContentAd() != null) {
                            messages.add(new ChatMessage("", 0L, 4));
                        } else {
                            messages.add(new ChatMessage("", 0L, 6));
                        }
                        notifyItemInserted(messages.size() - 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Gives the upload and download controls a backdrop in the black_40_percent color. The corner
     * radius is half the loader height, which rounds a rectangle's ends into a pill.
     */
    private void applyProgressBackground(View view) {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(this.activity.getResources().getColor(R.color.black_40_percent));
        if (view.getId() == R.id.progress_cancel_lay) {
            //Used for the upload/download view
            gradient.setShape(GradientDrawable.OVAL);
        } else {
            gradient.setShape(GradientDrawable.RECTANGLE);
        }
        gradient.setCornerRadius(this.activity.getResources().getDimensionPixelSize(R.dimen.progress_media_loader_height) / 2);
        AppUtils.setBackground(view, gradient);
    }

    // Image state: 2 not downloaded, 5 downloading, 4 downloaded.
    private void bindImage(final ChatMessage message, final LeftImageViewHolder leftImageHolder, final int position) {
        // One request is built for each bind, always from the remote URL in the message text plus
        // the auth headers. The state switch only sets visibility, the base64 preview and cropping
        // before the load starts.
        DrawableRequestBuilder<GlideUrl> request = Glide.with(this.activity).load(new GlideUrl(message.getText(), new LazyHeaders.Builder().addHeader("x-token", AppUtils.getPreference("x-token", "")).addHeader("user-id", AppUtils.getPreference("user-id", "")).build()));

        switch (message.getState()) {
            case 2:
                leftImageHolder.progressView.setVisibility(View.GONE);
                leftImageHolder.retryButton.setVisibility(View.VISIBLE);
                // A base64 preview cached by an earlier load is shown at once, so the row is not
                // blank while Glide works.
                if (AppUtils.hasText(message.getImageData())) {
                    MediaUtils.getInstance().showBase64Image(leftImageHolder.image, message.getImageData());
                }
                if ("true".equals(AppUtils.getPreference("image_centered", "true"))) {
                    // centerCrop applies only in state 2, and only when the image_centered
                    // preference is "true", which is its default.
                    request.centerCrop();
                }
                break;
            case 5:
                leftImageHolder.progressView.setVisibility(View.VISIBLE);
                leftImageHolder.retryButton.setVisibility(View.GONE);
                if (AppUtils.hasText(message.getImageData())) {
                    MediaUtils.getInstance().showBase64Image(leftImageHolder.image, message.getImageData());
                }
                break;
            case 4:
                leftImageHolder.progressView.setVisibility(View.GONE);
                leftImageHolder.retryButton.setVisibility(View.GONE);
                break;
        }

        // The drawable already in the view becomes both placeholder and error image, so a reload
        // or a failure keeps the current picture instead of flashing empty.
        if (AppUtils.hasText(leftImageHolder.image.getDrawable())) {
            request.error(leftImageHolder.image.getDrawable());
            request.placeholder(leftImageHolder.image.getDrawable());
        }

        // Both callbacks return true, which tells Glide the listener has handled the result, so
        // Glide sets nothing into the ImageView; each branch sets the drawable and state itself.
        request.listener(new RequestListener<GlideUrl, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, GlideUrl model, Target<GlideDrawable> target, boolean isFirstResource) {
                try {
                    // A failure in state 5 or 4 falls back to state 2 with the retry button shown;
                    // a failure in state 2 changes nothing.
                    if (message.getState() != 2) {
                        leftImageHolder.progressView.setVisibility(View.GONE);
                        leftImageHolder.retryButton.setVisibility(View.VISIBLE);
                        messages.get(position).setState(2);
                    }

                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
                return true;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, GlideUrl model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                try {
                    // In state 2 the image is shown and also stored in the message as PNG base64,
                    // which later binds display first. The GlideBitmapDrawable cast throws for
                    // other drawable types, and the outer catch logs it; Errors raised while
                    // encoding are only printed.
                    if (message.getState() == 2) {
                        try {
                            leftImageHolder.image.setImageDrawable(resource);
                            String encodedData = MediaUtils.getInstance().bitmapToBase64(((GlideBitmapDrawable) resource).getBitmap(), Bitmap.CompressFormat.PNG, 100);

                            if (AppUtils.hasText(encodedData)) {
                                messages.get(position).setImageData(encodedData);
                            }
                        } catch (Error error) {
                            error.printStackTrace();
                        }
                    } else {
                        // In state 5 or 4 a successful load finishes the download: progress and
                        // retry are hidden and the row moves to state 4, so the next tap opens the
                        // dialog.
                        leftImageHolder.image.setImageDrawable(resource);
                        leftImageHolder.progressView.setVisibility(View.GONE);
                        leftImageHolder.retryButton.setVisibility(View.GONE);

                        messages.get(position).setState(4);
                    }

                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                return true;
            }
        });
        // The request targets the holder's ImageView, so when the holder is recycled Glide drops
        // the earlier load on that view.
        request.into(leftImageHolder.image);
    }

    /**
     * Fills the app install ad row from the ad cached in App, then clears that cache and asks App
     * to load a fresh ad, so each cached ad fills one bind.
     */
    private void bindAppInstallAd(NativeAppInstallAdView adView) {

        NativeAppInstallAd appInstallAd = App.getInstance().getAppInstallAd();

        VideoController videoController = appInstallAd.getVideoController();

        // The video end callback only defers to the default behavior.
        videoController.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        // Asset views are registered with the ad view before they are filled, and setNativeAd
        // comes last, so every asset view is known when the ad is attached.
        adView.setHeadlineView(adView.findViewById(R.id.appinstall_headline));
        adView.setBodyView(adView.findViewById(R.id.appinstall_body));
        adView.setCallToActionView(adView.findViewById(R.id.appinstall_call_to_action));
        adView.setIconView(adView.findViewById(R.id.appinstall_app_icon));
        adView.setPriceView(adView.findViewById(R.id.appinstall_price));
        adView.setStarRatingView(adView.findViewById(R.id.appinstall_stars));
        adView.setStoreView(adView.findViewById(R.id.appinstall_store));

        ((TextView) adView.getHeadlineView()).setText(appInstallAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(appInstallAd.getBody());
        ((Button) adView.getCallToActionView()).setText(appInstallAd.getCallToAction());
        ((ImageView) adView.getIconView()).setImageDrawable(
                appInstallAd.getIcon().getDrawable());

        MediaView mediaView = (MediaView) adView.findViewById(R.id.appinstall_media);
        ImageView mainImageView = (ImageView) adView.findViewById(R.id.appinstall_image);

        // The VideoController's hasVideoContent tells whether the
        // NativeAppInstallAd has a video asset.

        if (videoController.hasVideoContent()) {

            // With video, the MediaView shows it and the still image is hidden; otherwise the ad's
            // first image fills the ImageView and the MediaView is hidden.
            adView.setMediaView(mediaView);
            mainImageView.setVisibility(View.GONE);

        } else {

            adView.setImageView(mainImageView);
            mediaView.setVisibility(View.GONE);

            mainImageView.setImageDrawable(appInstallAd.getImages().get(0).getDrawable());
        }

        // Optional assets are checked before they are displayed.

        if (appInstallAd.getPrice() == null) {
            // INVISIBLE rather than GONE keeps the ad row the same size whether or not price,
            // store or rating are present.
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(appInstallAd.getPrice());
        }

        if (appInstallAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(appInstallAd.getStore());
        }

        if (appInstallAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(appInstallAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(appInstallAd);
        // Clearing the cache also makes insertNativeAd add no ad rows until App again holds an ad.
        App.getInstance().setAppInstallAd(null);
        App.getInstance().loadAds();

    }

    /**
     * Same flow as bindAppInstallAd, for a content ad: register the asset views, fill them, attach
     * the ad, then clear App's cached content ad and request another.
     */
    private void bindContentAd(NativeContentAdView adView) {

        NativeContentAd contentAd = App.getInstance().getContentAd();

        adView.setHeadlineView(adView.findViewById(R.id.contentad_headline));
        adView.setImageView(adView.findViewById(R.id.contentad_image));
        adView.setBodyView(adView.findViewById(R.id.contentad_body));
        adView.setCallToActionView(adView.findViewById(R.id.contentad_call_to_action));
        adView.setLogoView(adView.findViewById(R.id.contentad_logo));
        adView.setAdvertiserView(adView.findViewById(R.id.contentad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(contentAd.getBody());
        ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
        ((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());

        List<NativeAd.Image> images = contentAd.getImages();

        // The main image is set only when the ad has one; otherwise the view keeps whatever it
        // showed before.
        if (images.size() > 0) {
            ((ImageView) adView.getImageView()).setImageDrawable(images.get(0).getDrawable());
        }

        // The logo is optional and is checked before display.
        NativeAd.Image logoImage = contentAd.getLogo();

        if (logoImage == null) {
            adView.getLogoView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getLogoView()).setImageDrawable(logoImage.getDrawable());
            adView.getLogoView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(contentAd);
        App.getInstance().setContentAd(null);
        App.getInstance().loadAds();
    }
}
