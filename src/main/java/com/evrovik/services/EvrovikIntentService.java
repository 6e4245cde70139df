/*
 * Sends "markRead" upstream messages over GCM on the IntentService worker thread, which handles
 * queued requests one at a time. startActionSendMarkNotification queues an intent carrying an id.
 * The handler adds that id to the user's pending-read list in memory and sends one message for
 * every id in the list. Ids left from earlier calls are sent again each time. The list is not
 * written back here; the listener service removes an id when a "Notification_Read" push for it
 * arrives.
 */
package com.evrovik.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evrovik.Evrovik.R;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * An {@link IntentService} subclass that sends read-notification marks
 * upstream over GCM on a separate handler thread.
 */
public class EvrovikIntentService extends IntentService {

    private static final String TAG = "EvrovikIntentService";

    private static final String ACTION_SEND_READ_NOTIFICATIONS = "com.evrovik.services.action.send_read_notifications";
    /**
     * The extra key under which the id travels from the static starter to onHandleIntent.
     */
    private static final String EXTRA_NOTIFICATION_ID = "com.evrovik.services.extra.PARAM1";

    /**
     * Starts this service to perform action sendReadNotification with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionSendMarkNotification(Context context, String notificationId) {
        // Explicit intent to this service; calls made while a request is running wait in the
        // IntentService queue.
        Intent intent = new Intent(context, EvrovikIntentService.class);
        intent.setAction(ACTION_SEND_READ_NOTIFICATIONS);
        intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
        context.startService(intent);
    }

    public EvrovikIntentService() {
        // Names the worker thread that runs onHandleIntent.
        super("MyIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service, and intents with other
        // actions are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SEND_READ_NOTIFICATIONS.equals(action)) {
                final String notificationId = intent.getStringExtra(EXTRA_NOTIFICATION_ID);
                handleActionSendReadNotification(notificationId);
            }
        }
    }

    /**
     * Handle action sendReadNotification in the provided background thread with the provided
     * notificationId.
     */
    private void handleActionSendReadNotification(String notificationId) {

        Bundle data;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String user_id = sharedPreferences.getString("user_id", "");
        boolean isparent = sharedPreferences.getBoolean("parent", false);
        String token = sharedPreferences.getString("token", "");
        // Uses the same per-user key format as the listener service, so both read and shrink one
        // list.
        String allReadNotification = sharedPreferences.getString(user_id + "_ReadNotification_" + isparent, "[]");
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        JSONArray allRead;
        try {
            // Malformed stored JSON is treated as an empty list, so at least the new id is still
            // sent.
            allRead = new JSONArray(allReadNotification);
        } catch (JSONException e) {
            allRead = new JSONArray();
        }
        // notificationId must be non-null.
        if (!notificationId.equals("0")) {
            allRead.put(notificationId);
        }
        for (int i = 0; i < allRead.length(); i++) {

            try {
                String notificationid = allRead.getString(i);
                // Each id gets its own bundle. The random UUID is the message id that GCM requires
                // to be unique per upstream message, and the destination is the sender id at
                // gcm.googleapis.com.
                data = new Bundle();
                data.putString("gcmID", sharedPreferences.getString("gcmID", ""));
                data.putString("notificationid", notificationid);
                data.putString("action", "markRead");
                data.putString("token", token);
                data.putString("parent", Boolean.toString(isparent));
                String id = UUID.randomUUID().toString();
                gcm.send(getString(R.string.gcm_defaultSenderId) + "@gcm.googleapis.com", id, data);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }

    }

}
