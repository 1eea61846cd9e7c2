/*
 * Logs each location update it receives and keeps nothing, so registering it adds only trace
 * output.
 */
package com.zenlabex.jp.sbrowser4android.receiver;

import android.location.Location;
import android.location.LocationListener;

import com.zenlabex.jp.sbrowser4android.common.SdeCmnLogTrace;

/**
 * Receives location updates while the top screen is shown.
 */
public class LocationReceiver implements LocationListener {
    private static final String TAG = "LocationReceiver";

    @Override
    public void onLocationChanged(Location location) {
        SdeCmnLogTrace.d(TAG, "onLocationChanged# " + location);
    }
}
