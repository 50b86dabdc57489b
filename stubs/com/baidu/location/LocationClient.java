package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client (the real one is a native location engine). Once started, it
 * hands each fix of Android's LocationManager (the network provider, and GPS when the option opens it) to
 * the registered listeners on the main thread. Without the location permission it delivers nothing.
 */
public class LocationClient {

    private final LocationManager mLocationManager;
    private final List<BDLocationListener> mListeners = new ArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private final LocationListener mFixListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (BDLocationListener listener : new ArrayList<>(mListeners)) {
                listener.onReceiveLocation(new BDLocation(location));
            }
        }
    };

    public LocationClient(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void unregisterLocationListener(BDLocationListener listener) {
        mListeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    /**
     * Starts (or, when started, updates) the location requests with the current option.
     */
    public void start() {
        try {
            List<String> providers = mLocationManager.getAllProviders();
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (providers.contains(provider) && (mOption.openGps || !LocationManager.GPS_PROVIDER.equals(provider))) {
                    // A span of 0 gives continuous fixes here, while the Baidu client locates only
                    // once when the span is under 1000 ms.
                    mLocationManager.requestLocationUpdates(provider, mOption.scanSpan, 0, mFixListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            // no location permission: no fixes
        }
    }

    /**
     * Ends the location requests that start made.
     */
    public void stop() {
        mLocationManager.removeUpdates(mFixListener);
    }
}
