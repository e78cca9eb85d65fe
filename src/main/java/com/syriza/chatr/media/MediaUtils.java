/*
 * Singleton helper that prepares chat images and converts between image forms. An outgoing image
 * goes through sendImageFile: the source is copied into app-private storage, shrunk in place by
 * resizeImage when it is over the size threshold, added to the MessageAdapter as a message whose
 * text is the local path behind a **FILE_PATH** marker, and handed to NetworkClient.uploadImage.
 * resendFileMessage strips that marker to upload the same copy again. The other methods convert
 * between bitmaps, drawables and Base64 strings, delete files in the background, and enforce a
 * daily share counter kept as JSON in preferences.
 */
package com.syriza.chatr.media;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import com.syriza.chatr.R;
import com.syriza.chatr.adapter.ChatMessage;
import com.syriza.chatr.adapter.MessageAdapter;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;


import org.json.JSONObject;

public class MediaUtils {

    private static MediaUtils instance = null;

    /**
     * Used in two ways: as the target side length in pixels in resizeImage, and by sendImageFile
     * as a size threshold in kilobytes that decides whether to resize at all.
     */
    private int maxImageSize = 256;

    public int getMaxImageSize() {
        return maxImageSize;
    }


    /**
     * Writes the bitmap as a quality-100 JPEG to imagePath, replacing any existing file, and
     * returns that file, or null when writing fails. The finally block closes the stream even on
     * failure; closing a FileOutputStream a second time after success has no effect.
     */
    public File saveBitmap(Bitmap finalBitmap, File imagePath) {

        FileOutputStream out = null;

        File file = null;

        try {
            if (imagePath.exists()) {
                // The old file is deleted first; the FileOutputStream below then creates a new one
                // at the same path.
                String path = imagePath.getAbsolutePath();
                imagePath.delete();
                file = new File(path);
            } else {
                file = imagePath;
            }

            out = new FileOutputStream(file);

            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();


        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    /**
     * Decodes the image downsampled by a power of two so its sides stay near size pixels, using
     * maxImageSize when size is 0 or negative. With savetoFile the source is overwritten by the
     * smaller JPEG. With returnBase64 that bitmap comes back as JPEG Base64. The result is null
     * when Base64 is not requested or when anything fails, and failures are logged.
     */
    public String resizeImage(File imagePath, boolean savetoFile, boolean returnBase64, int size) {
        Bitmap bitmap;
        String base64 = null;

        try {
            int targetSize = maxImageSize;
            if (size > 0) {
                targetSize = size;
            }

            // Read and resize input bitmap
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions into o without allocating pixels. The
            // stream is then reopened for the real decode because the first one has been consumed.
            o.inJustDecodeBounds = true;
            InputStream in = new FileInputStream(imagePath);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Halves while both halved sides stay at or above targetSize. Example: 2000x1500 with
            // targetSize 256 gives scale 4 and about 500x375, since a further halving would give 250.
            while (true) {
                // An image below twice the target on either side keeps scale 1 and is decoded at
                // full size. Example: 300x300 with target 256 gives 150 < 256, so the loop stops
                // at once.
                if (width_tmp / 2 < targetSize || height_tmp / 2 < targetSize) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // inSampleSize keeps every scale-th pixel in each direction, so memory falls by scale
            // squared. Scale 4 gives a sixteenth.
            o2.inSampleSize = scale;
            in = new FileInputStream(imagePath);
            bitmap = BitmapFactory.decodeStream(in, null, o2);
            in.close();

            if (savetoFile) {
                getInstance().saveBitmap(bitmap, imagePath);
            }

            if (returnBase64) {
                base64 = bitmapToBase64(bitmap, Bitmap.CompressFormat.JPEG, 100);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return base64;
    }


    public static MediaUtils getInstance() {
        if (!AppUtils.hasText(instance)) {
            instance = new MediaUtils();
        }
        return instance;
    }

    /**
     * Copies in 1 KB chunks, creating dst or overwriting it. Both streams are closed in finally,
     * the input first.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. Errors reach the caller, which
            // then neither deletes the original nor uploads the copy.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Deletes the file at the given path, or the files inside it if it is a directory, in the background
     */
    public void deleteFiles(final String path) {
        try {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        File dir = new File(path);
                        if (dir.isDirectory()) {
                            // Only the direct children are deleted, and the directory itself
                            // stays. A subdirectory that still holds files is kept, because
                            // File.delete fails on a non-empty directory.
                            String[] children = dir.list();
                            for (int i = 0; i < children.length; i++) {
                                new File(dir, children[i]).delete();
                            }
                        } else if (dir.isFile()) {
                            dir.delete();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Error e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * If media is missing or does not exist, only the file-not-available toast is shown. Otherwise
     * the current time in milliseconds names the copy and is passed to upsertMessage both as a
     * string and as a number. The copy is made before the optional delete, so removing the source
     * does not affect the file that gets uploaded.
     */
    public void sendImageFile(Activity activity, File media, boolean delete, MessageAdapter adapter, String group_id) {
        try {
            if (AppUtils.hasText(media) && media.exists()) {

                long id = new Date().getTime();

                //Create file
                File imageFile = new File(activity.getFilesDir(), "image_to_upload_" + id + ".jpg");
                //Copy content
                MediaUtils.getInstance().copyFile(media, imageFile);

                //If image is large resize
                if(imageFile.exists() && imageFile.length()/1024 > MediaUtils.getInstance().getMaxImageSize()) {
                    MediaUtils.getInstance().resizeImage(imageFile, true, false, 0);
                }

                //delete old file
                if (delete) {
                    media.delete();
                }

                // The marker in front of the local path is what resendFileMessage strips to find
                // this copy again. If the adapter returns no message, nothing is uploaded.
                ChatMessage message = adapter.upsertMessage(-1, null, id + "", "**FILE_PATH**" + imageFile.getPath(), id, 3);

                if(AppUtils.hasText(message)) {
                    NetworkClient.uploadImage(imageFile, group_id, message, adapter);
                }
            } else {
                AppUtils.showToast(activity, activity.getString(R.string.file_not_available));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Retries a message built by sendImageFile. It removes the marker from the text to get the
     * local copy and uploads that file again under the same message, or shows the toast when the
     * file is gone.
     */
    public void resendFileMessage(ChatMessage message, Activity activity, MessageAdapter adapter, String group_id) {
        try {
            if (AppUtils.hasText(message) && AppUtils.hasText(message.getText())) {
                File f = new File(message.getText().replace("**FILE_PATH**", ""));
                if (AppUtils.hasText(f) && f.exists()) {
                    NetworkClient.uploadImage(f, group_id, message, adapter);
                } else
                    AppUtils.showToast(activity, activity.getString(R.string.file_not_available));
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * On failure this returns an empty string, not null; base64ToBitmap below returns null on
     * failure instead.
     */
    public String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        try {
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            bitmap.compress(compressFormat, quality, byteArrayOS);
            return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return "";
    }

    public Bitmap base64ToBitmap(String base64) {
        try {
            // Malformed Base64 throws IllegalArgumentException and data that is not an image
            // decodes to null; both cases end in a null result.
            byte[] b = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    public void showBase64Image(ImageView imageView, String base64) {
        try {
            if (AppUtils.hasText(imageView)) {
                // Cleared first, so the view never keeps an earlier image when the new string is
                // empty or cannot be decoded.
                imageView.setImageBitmap(null);

                if (AppUtils.hasText(base64)) {

                    Bitmap orig = base64ToBitmap(base64);

                    if (AppUtils.hasText(orig))
                        imageView.setImageBitmap(orig);
                }
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Daily share quota stored as JSON with lastTime in milliseconds and count. With increment
     * false the call only checks; with increment true it also records one share. Example with the
     * default limit 100: a count of 99 returns true and stores 100, and the next call finds 100 <
     * 100 false and returns false until 24 hours after lastTime. A limit or stored JSON that
     * cannot be parsed also returns false.
     */
    public boolean checkShareLimit(Context context, boolean increment) {
        boolean limitNotReached = true;
        try {
            int limit = Integer.parseInt(AppUtils.getPreference("gallery_share_limit", "100"));
            JSONObject json;
            String pref = AppUtils.getPreference("gallery_share_count", "");
            if (AppUtils.hasText(pref)) {
                json = new JSONObject(pref);
            } else {
                json = new JSONObject();
            }

            // A missing lastTime reads as 0, so the first call always lands in an expired window.
            // A check-only call there returns true without saving anything; only an incrementing
            // call restarts the window at the current time with count 0.
            if (json.optLong("lastTime", 0) + (24 * 60 * 60 * 1000) < new Date().getTime()) {
                //Start a new period if 24 hours elapsed
                if(!increment) {
                    return limitNotReached;
                }else{
                    json.put("lastTime", new Date().getTime());
                    json.put("count", 0);
                }
            }

            if (json.optInt("count", 0) < limit) {

                if(!increment) {
                    //limit not reached
                    return limitNotReached;
                }else{
                    int count = json.optInt("count", 0);
                    count += 1;
                    json.put("count", count);
                    AppUtils.setPreference("gallery_share_count", json.toString());
                    return limitNotReached;
                }
            }

            AppUtils.setPreference("gallery_share_count", json.toString());

        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        } catch (Error e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        // Reached when the limit is hit, or on an error.
        return false;
    }


    /**
     * Works only for a BitmapDrawable; any other drawable fails the cast and yields null. PNG
     * keeps transparency, unlike the JPEG used for photos above.
     */
    public String drawableToBase64(Drawable drawable){
        try{
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOS);
            return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            Crashlytics.logException(e);
        } catch (Error e) {
            Crashlytics.logException(e);
        }

        return null;
    }


}
