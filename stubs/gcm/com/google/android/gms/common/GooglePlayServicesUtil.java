// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil
// (play-services-basement), which no registry serves here. Only the member the app uses.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    /**
     * The stand-in GCM client (com.google.android.gms.gcm.GoogleCloudMessaging) is always
     * available, so this always answers SUCCESS.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
