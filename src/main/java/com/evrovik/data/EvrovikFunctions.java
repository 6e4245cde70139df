package com.evrovik.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by several screens.
 */
public class EvrovikFunctions {
    private static final String TAG = "EvrovikFunctions";

    /** The src attribute of an img tag, quoted with ' or ", and an absolute http(s) address. */
    private static final Pattern IMG_SRC = Pattern.compile(
            "(<img\\b[^>]*?\\bsrc\\s*=\\s*)(['\"])(https?://[^'\"]+)\\2",
            Pattern.CASE_INSENSITIVE);

    private EvrovikFunctions() {
    }

    /**
     * Downloads every image the question texts reference into the app's "imageDir" and points the
     * img tags at the local copies, so that a cached test also shows its figures offline. The
     * object is changed in place and returned; its shape ("1".."n", each with q_type, text and
     * marks) stays the same. An image that can't be fetched keeps its web address, so the test
     * still starts. Runs on a worker thread.
     */
    public static JSONObject DownloadImages(JSONObject questions, Context context) {
        if (questions == null) {
            return null;
        }
        File directory = new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
        // One fetch per address, however many texts use it.
        Map<String, String> localSrc = new HashMap<>();
        Iterator<String> qkeys = questions.keys();
        while (qkeys.hasNext()) {
            JSONObject question = questions.optJSONObject(qkeys.next());
            if (question == null) {
                continue;
            }
            JSONObject text = question.optJSONObject("text");
            if (text == null) {
                continue;
            }
            Iterator<String> tkeys = text.keys();
            while (tkeys.hasNext()) {
                String tkey = tkeys.next();
                Object value = text.opt(tkey);
                if (!(value instanceof String)) {
                    continue;
                }
                String html = (String) value;
                Matcher m = IMG_SRC.matcher(html);
                StringBuffer sb = new StringBuffer();
                boolean changed = false;
                while (m.find()) {
                    String url = m.group(3);
                    if (!localSrc.containsKey(url)) {
                        localSrc.put(url, saveImage(url.replace("&amp;", "&"), directory));
                    }
                    String local = localSrc.get(url);
                    if (local != null) {
                        m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + local + m.group(2)));
                        changed = true;
                    } else {
                        m.appendReplacement(sb, Matcher.quoteReplacement(m.group(0)));
                    }
                }
                if (changed) {
                    m.appendTail(sb);
                    try {
                        text.put(tkey, sb.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return questions;
    }

    /**
     * Saves the image at url into directory (kept from an earlier download if already there) and
     * returns its file: address, or null if it could not be fetched.
     */
    private static String saveImage(String url, File directory) {
        String name = url.substring(url.indexOf("//") + 2).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(directory, name);
        if (file.exists() && file.length() > 0) {
            return Uri.fromFile(file).toString();
        }
        try {
            // The bytes are stored as sent, so PNG transparency and GIFs survive.
            OutputStream os = new FileOutputStream(file);
            boolean saved;
            try {
                saved = download(url, os);
            } finally {
                os.close();
            }
            if (saved) {
                return Uri.fromFile(file).toString();
            }
        } catch (Exception e) {
            // Any failure only leaves this image online; the test still starts.
            Log.d(TAG, "Image not saved: " + url, e);
        }
        file.delete();
        return null;
    }

    /** Copies the body of url's reply into out; false when the reply is not 200 OK. */
    private static boolean download(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream is = connection.getInputStream();
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                is.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Moves the question page along with a horizontal drag. position 0 is at rest; a positive
     * value moves it to the left (towards the next question), 1 is fully off to the left and -1
     * fully off to the right. The page fades and shrinks a little as it leaves; 0 restores it.
     */
    public static void transformPage(View page, float position) {
        float distance = Math.min(Math.abs(position), 1f);
        page.setTranslationX(-position * page.getWidth());
        page.setAlpha(1f - distance);
        float scale = 1f - 0.25f * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
    }

    /**
     * Marks the stored notification notificationId as seen, so it is listed under "Previously
     * Read" from now on, and queues its id in the read list that EvrovikIntentService sends until
     * the server confirms it. Runs on a worker thread; context may already be gone.
     */
    public static void changeVisibility(Context context, String notificationId, boolean parent) {
        if (context == null || notificationId == null) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String user_id = prefs.getString("user_id", "");
        SharedPreferences.Editor editor = prefs.edit();
        try {
            JSONArray notifications = new JSONArray(prefs.getString(user_id + "_Notifications_" + parent, "[]"));
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject notification = notifications.optJSONObject(i);
                if (notification != null && notificationId.equals(notification.optString("notificationid", null))) {
                    notification.put("isSeen", true);
                }
            }
            editor.putString(user_id + "_Notifications_" + parent, notifications.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (!notificationId.equals("0")) {
            JSONArray readIds;
            try {
                readIds = new JSONArray(prefs.getString(user_id + "_ReadNotification_" + parent, "[]"));
            } catch (JSONException e) {
                readIds = new JSONArray();
            }
            boolean present = false;
            for (int i = 0; i < readIds.length(); i++) {
                if (notificationId.equals(readIds.optString(i))) {
                    present = true;
                }
            }
            if (!present) {
                readIds.put(notificationId);
                editor.putString(user_id + "_ReadNotification_" + parent, readIds.toString());
            }
        }
        editor.apply();
    }

    /**
     * The largest power of two by which the image in options (outWidth/outHeight, read with
     * inJustDecodeBounds) can be scaled down while both sides stay at least reqWidth x reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Decodes the image file at path, scaled down for reqWidth x reqHeight. null when path is
     * null, the file is missing or it is not an image.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Downloads the image at url and decodes it scaled down for reqWidth x reqHeight. null on any
     * failure. Must run off the main thread.
     */
    public static Bitmap decodeSampledBitmapFromURL(String url, int reqWidth, int reqHeight) {
        if (url == null) {
            return null;
        }
        try {
            // Read once into memory, since decoding takes two passes over the bytes.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (!download(url, bytes)) {
                return null;
            }
            byte[] data = bytes.toByteArray();
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Log.d(TAG, "Image not loaded: " + url, e);
            return null;
        }
    }

    /**
     * Starts intent from fragment, so that the result comes back to that fragment's
     * onActivityResult with requestCode. options (scene transition) may be null.
     */
    public static void startActivityForResult(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        fragment.startActivityForResult(intent, requestCode, options);
    }
}
