/*
 * Answers, through Utils.context and the system connectivity and location services, whether a
 * network is connected, which type the active network is, and whether a location provider is
 * enabled.
 */
package com.valravio.library.util;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	private static NetworkInfo getActiveNetworkInfo() {
		ConnectivityManager manager = (ConnectivityManager) Utils.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		// No active network and an active network that is not connected both give false.
		return info != null && info.isConnected();
	}

	/**
	 * One of the ConnectivityManager.TYPE_* values, or -1 without an active network.
	 */
	public static int getActiveNetworkType() {
		NetworkInfo info = getActiveNetworkInfo();
		return info == null ? -1 : info.getType();
	}

	/**
	 * True when the GPS or the network location provider is enabled.
	 */
	public static boolean isLocationEnabled() {
		LocationManager manager = (LocationManager) Utils.context.getSystemService(Context.LOCATION_SERVICE);
		return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	/**
	 * Returns exactly what isLocationEnabled returns, so it reports an enabled provider, not
	 * merely an installed one.
	 */
	public static boolean hasLocationProvider() {
		return isLocationEnabled();
	}
}
