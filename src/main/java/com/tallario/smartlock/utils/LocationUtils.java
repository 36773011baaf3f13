/*
 * Keeps a cached device location, filled first from the last known fix and then from live updates.
 * The constructor prefers the network provider over GPS when both are enabled. If fine or coarse
 * location permission is held, it seeds the cache and registers locationListener for updates every
 * 1000 ms or 1 m. getLocation returns the cache and falls back to a scan of all enabled providers
 * when nothing has arrived. Updates continue until removeLocationUpdatesListener unregisters the
 * listener.
 */
package com.tallario.smartlock.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.tallario.smartlock.App;

import java.util.List;

public class LocationUtils {
    /**
     * Stays null when no provider or permission was available and no update has arrived.
     */
    private Location location;
    private LocationManager locationManager;
    private String locationProvider;

    /**
     * Only onLocationChanged acts, replacing the cache with each new fix, and the provider status
     * callbacks are ignored.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    public LocationUtils() {
        initLocation();
    }

    /**
     * Returns early, with no listener registered, when the location service, a suitable provider
     * or both location permissions are missing.
     */
    private void initLocation() {
        locationManager = (LocationManager) App.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        //获取所有可用的位置提供器
        List<String> providers = locationManager.getProviders(true);
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是网络
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Location location = locationManager.getLastKnownLocation(locationProvider);
        if (location != null) {
            setLocation(location);
        }
        //注册监听程序
        locationManager.requestLocationUpdates(locationProvider, 1000, 1, locationListener);
    }

    private void setLocation(Location location) {
        this.location = location;
    }

    /**
     * When nothing is cached, scans the providers once through the static method and caches the
     * result, which may still be null.
     */
    public Location getLocation() {
        if (location == null)
            location = getLocation(App.getInstance());
        return location;
    }

    /**
     * Does nothing when neither location permission is held on API 23 or later, or when
     * initLocation found no location service.
     */
    public void removeLocationUpdatesListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Among the last known fixes of all enabled providers, returns the one with the smallest
     * accuracy radius. For example, fixes of 30 m and 8 m give the 8 m one. Returns null when no
     * provider has a fix.
     */
    public static Location getLocation(Context context) {
        //我们需要通过Application的context参数初始化我们的LocationMgr
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        //获取所有可用的位置提供器
        List<String> providers = locationManager.getProviders(true);
        Location location = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (location == null || l.getAccuracy() < location.getAccuracy()) {
                //找到精确到最高的位置
                location = l;
            }
        }
        return location;
    }


}
