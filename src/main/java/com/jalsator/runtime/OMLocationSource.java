/*
 * Wraps the Android LocationManager for native code. It picks the best cached fix across enabled
 * providers, starts and stops live updates on the main thread, and forwards each fix to native
 * code through the pointer set by setNativePtr. startUpdating reports a cached fix at once, or an
 * unavailability error, so native code gets an answer before any live update arrives. stopUpdating
 * removes this listener from the manager.
 */
package com.jalsator.runtime;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class OMLocationSource implements LocationListener {
    static final boolean DEBUG = false;
    static final String TAG = "jalsator";

    /**
     * Freshness window in milliseconds: 1000 * 60 * 2 = 120000.
     */
    private static final long TWO_MINUTES = 1000 * 60 * 2;

    private LocationManager mLocationManager;
    private long mNativePtr = 0;

    OMLocationSource() {
        mLocationManager = (LocationManager)OMApplication.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private void setNativePtr(long nativePtr) {
        mNativePtr = nativePtr;
    }

    /**
     * Gathers the last known fix from each provider and skips providers that have none. When both
     * the candidate and the current best are under two minutes old, the smaller accuracy value
     * wins; otherwise the newer time wins. Example: fixes 30 s and 60 s old with accuracies 50 and
     * 10 pick the 60 s one, but if one fix is 5 minutes old the newer fix wins whatever its
     * accuracy. Returns null for an empty list or when no provider has a fix.
     */
    private Location getBestLastKnownLocation(List<String> providers) {
        if (providers.size() == 0) {
            return null;
        }

        ArrayList<Location> locations = new ArrayList<Location>();
        long now = System.currentTimeMillis();
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null) {
                locations.add(location);
            }
        }

        Location bestLocation = null;
        for (Location location : locations) {
            if (bestLocation == null) {
                bestLocation = location;
                continue;
            }

            boolean bothLocationsAreLessThanTwoMinutesOld =
                    now - location.getTime() < TWO_MINUTES
                    && now - bestLocation.getTime() < TWO_MINUTES;
            if (bothLocationsAreLessThanTwoMinutesOld) {
                if (bestLocation.getAccuracy() > location.getAccuracy()) {
                    bestLocation = location;
                }
            } else {
                if (location.getTime() > bestLocation.getTime()) {
                    bestLocation = location;
                }
            }
        }
        return bestLocation;
    }

    Location getLastKnownLocation() {
        List<String> providers = mLocationManager.getProviders(true);
        return getBestLastKnownLocation(providers);
    }

    void startUpdating(
        final Criteria criteria,
        final long minTimeMs,
        final float minDistance)
    {
        // Live updates are requested only when criteria are given; the cached-fix report below
        // runs either way.
        if (criteria != null) {
            OMApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the main thread; an IllegalArgumentException from the request is
                        // logged, and the cached-fix report still happens.
                        mLocationManager.requestLocationUpdates(minTimeMs, minDistance, criteria, OMLocationSource.this, null);
                    } catch (java.lang.IllegalArgumentException ex) {
                        Log.w(TAG, "Starting Location Updates failed : " + ex);
                    }
                }
            });
        }
        List<String> providers = mLocationManager.getProviders(true);
        // With no enabled providers, native code receives neither a fix nor the unavailability
        // error.
        if (providers.size() != 0) {
            Location location = getBestLastKnownLocation(providers);
            if (location != null) {
                onLocationChanged(location);
            } else {
                nativeOnImmediateLocationUnavailableError(mNativePtr);
            }
        }
    }

    void stopUpdating() {
        OMApplication.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                mLocationManager.removeUpdates(OMLocationSource.this);
            }
        });
    }

    @Override public void onLocationChanged(final Location location) {
        // Fixes that arrive before setNativePtr has stored a non-zero pointer are dropped.
        if (mNativePtr != 0) {
            nativeOnLocationChanged(mNativePtr, location);
        }
    }

    @Override public void onProviderDisabled(String provider) {
    }

    @Override public void onProviderEnabled(String provider) {
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private native void nativeOnLocationChanged(long nativePtr, Location location);
    private native void nativeOnImmediateLocationUnavailableError(long nativePtr);
}
