// Stand-in for Google Play services' ConnectionResult, a service of the device that can't be had
// here: only the member the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
