package com.evrovik.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evrovik.Evrovik.R;

import java.io.IOException;
import java.util.UUID;

/**
 * An {@link IntentService} started by {@link EvrovikReceiver} that obtains this device's GCM
 * registration token, stores it as "gcmID" and registers it with the server upstream over GCM.
 * The server confirms with a downstream Login_Action, on which EvrovikGCMListenerService sets
 * "sentTokenToServer".
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            String gcmID = gcm.register(getString(R.string.gcm_defaultSenderId));
            Log.i(TAG, "GCM Registration Token: " + gcmID);
            sharedPreferences.edit().putString("gcmID", gcmID).apply();

            Bundle data = new Bundle();
            data.putString("gcmID", gcmID);
            data.putString("action", "registration");
            data.putString("token", sharedPreferences.getString("token", ""));
            if (sharedPreferences.getBoolean("parent", false))
                data.putString("isParent", "true");
            else
                data.putString("isParent", "false");
            String id = UUID.randomUUID().toString();
            gcm.send(getString(R.string.gcm_defaultSenderId) + "@gcm.googleapis.com", id, data);
        } catch (IOException e) {
            // "sentTokenToServer" stays false, so the next load of the main screen tries again.
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }
}
