package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (no registry serves Play services here):
 * only the constant the app reads.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;
}
