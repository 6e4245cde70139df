// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging
// (play-services-gcm), which no registry serves here. Only the members the app uses.
// It talks over HTTP to the stand-in GCM server at ServerURL.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

/**
 * GCM client: upstream messages and registration. Both calls block on the calling thread.
 */
public class GoogleCloudMessaging {

    /** Address of the stand-in GCM server; the start and the tests point it at the server. */
    public static String ServerURL = "http://127.0.0.1:8080/gcm/";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * Sends an upstream message. The downstream messages the server answers with are delivered
     * to the app's GcmListenerService as "com.google.android.c2dm.intent.RECEIVE" intents.
     */
    public void send(String to, String msgId, Bundle data) throws IOException {
        JSONObject reply;
        try {
            JSONObject body = new JSONObject();
            body.put("to", to);
            body.put("message_id", msgId);
            body.put("package", context.getPackageName());
            JSONObject values = new JSONObject();
            if (data != null) {
                for (String key : data.keySet()) {
                    Object value = data.get(key);
                    values.put(key, value == null ? JSONObject.NULL : String.valueOf(value));
                }
            }
            body.put("data", values);
            reply = post("send", body);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        JSONArray messages = reply.optJSONArray("messages");
        if (messages == null) {
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            if (message == null) {
                continue;
            }
            Intent intent = new Intent(ACTION_RECEIVE);
            intent.setPackage(context.getPackageName());
            intent.putExtra("from", message.optString("from", null));
            JSONObject messageData = message.optJSONObject("data");
            if (messageData != null) {
                Iterator<String> keys = messageData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    intent.putExtra(key, messageData.optString(key));
                }
            }
            context.startService(intent);
        }
    }

    /**
     * Registers the app with the first sender id and returns the registration token.
     */
    public String register(String... senderIds) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("sender", senderIds[0]);
            body.put("package", context.getPackageName());
            return post("register", body).getString("token");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(ServerURL + path).openConnection();
        try {
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("GCM server answered HTTP " + code);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
