package com.syriza.chatr.adapter;

/**
 * One row of the chat. Direction: -1 sent, 1 received, 0 centered. Kind: 2 text, 3 image, 4 content ad,
 * 5 info, 6 app install ad. State: -1 unsent, 1 sent, 2 read (received images: 2 not downloaded,
 * 5 downloading, 4 downloaded), 3 upload pending. For an image the text is its url, or its local path
 * after "**FILE_PATH**"; imageData is its Base64 thumbnail, then the loaded image.
 */
public class ChatMessage {

    private String text;
    private long id;
    private int kind;
    private int direction;
    private int state;
    private String caption;
    private String imageData;

    public ChatMessage(String text, long id, int kind, int direction) {
        this.text = text;
        this.id = id;
        this.kind = kind;
        this.direction = direction;
    }

    public ChatMessage(String text, long id, int kind) {
        this(text, id, kind, 0);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCaption() {
        return caption;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }
}
