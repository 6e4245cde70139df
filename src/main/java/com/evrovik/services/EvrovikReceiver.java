package com.evrovik.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Starts GCM registration when the app's own broadcast action arrives and Play services are
 * available.
 */
public class EvrovikReceiver extends BroadcastReceiver {

    /**
     * Check the device to make sure it has the Google Play Services APK.
     * Returns false if it is not available.
     */
    private boolean checkPlayServices(Context context) {
        // Any result other than SUCCESS, including states Play services could recover from, counts
        // as unavailable.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivered intent must carry an action; a null action throws here.
        if (intent.getAction().equals("com.evrovik.Evrovik.android.action.broadcast")) {
            /**
             * Check the device to make sure it has the Google Play Services APK.
             * If it does, the registration intent service is called.
             */
            if (checkPlayServices(context)) {
                // Start IntentService to register this application with GCM.
                Intent registrationservice = new Intent(context, RegistrationIntentService.class);
                context.startService(registrationservice);
            }
        }else if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")
                || intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")){
            context.startService(new Intent(context, MainService.class));
        }
    }
}
