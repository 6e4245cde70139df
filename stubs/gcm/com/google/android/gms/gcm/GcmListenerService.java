// Stand-in for Google Play services' com.google.android.gms.gcm.GcmListenerService
// (play-services-gcm), which no registry serves here. Only the members the app uses.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Receives the downstream messages that GoogleCloudMessaging hands on as
 * "com.google.android.c2dm.intent.RECEIVE" service intents, and passes each one to
 * {@link #onMessageReceived(String, Bundle)}.
 */
public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when a message is received.
     *
     * @param from the sender of the message
     * @param data the message's data as key/value pairs
     */
    public void onMessageReceived(String from, Bundle data) {
    }
}
