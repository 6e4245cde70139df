// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult
// (play-services-basement), which no registry serves here. Only the member the app uses.
package com.google.android.gms.common;

public class ConnectionResult {

    /** The connection was successful. */
    public static final int SUCCESS = 0;
}
