package com.alvivo.android.fifcoclub.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

/**
 * The device's position through LocationManager: the newest last known fix, or else the next fix
 * of the GPS (or network) provider, or null when none arrives in time.
 */
public class MyLocation {

	private static final int PERMISSION_REQUEST = 300;
	private static final long TIMEOUT = 20 * 1000;

	private final LocationManager manager;

	public MyLocation(Activity activity) {
		manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Returns false, and asks for the permission if it is missing, when the position can't be had:
	 * no location permission or no location provider on. Otherwise result.gotLocation is called
	 * later on the main thread, with the position or with null.
	 */
	public boolean getLocation(Activity activity, final LocationResult result) {
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST);
			return false;
		}
		String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
				: manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
		if (provider == null) {
			return false;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		final Location last = newest(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER),
				manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
		if (last != null) {
			main.post(new Runnable() {
				@Override
				public void run() {
					result.gotLocation(last);
				}
			});
			return true;
		}
		final LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				main.removeCallbacksAndMessages(null);
				manager.removeUpdates(this);
				result.gotLocation(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};
		manager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
		main.postDelayed(new Runnable() {
			@Override
			public void run() {
				manager.removeUpdates(listener);
				result.gotLocation(null);
			}
		}, TIMEOUT);
		return true;
	}

	private static Location newest(Location a, Location b) {
		if (a == null) return b;
		if (b == null) return a;
		return a.getTime() >= b.getTime() ? a : b;
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
