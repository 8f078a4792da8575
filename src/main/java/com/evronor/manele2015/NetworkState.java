package com.evronor.manele2015;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * The device's network state, read from the ConnectivityManager of the context AudioCacheService
 * hands in when it is created; every network test is false before that. isStorageReady tells
 * whether the external storage that holds the cached files is mounted.
 */
public class NetworkState {

	private static Context context;

	static void setContext(Context context) {
		NetworkState.context = context.getApplicationContext();
	}

	private static ConnectivityManager getConnectivityManager() {
		if (context == null) {
			return null;
		}
		return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static NetworkInfo getActiveNetwork() {
		ConnectivityManager connectivityManager = getConnectivityManager();
		return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
	}

	/**
	 * A network is connected.
	 */
	public static boolean isConnected() {
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected();
	}

	/**
	 * The connected network is Wi-Fi.
	 */
	public static boolean isWifiAvailable() {
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected()
				&& network.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * A network is connected and it is not metered, so downloads cost the user nothing.
	 */
	public static boolean isDownloadAllowed() {
		return isConnected()
				&& !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
	}

	/**
	 * A network is connected and it is metered (the opposite of isDownloadAllowed's second test).
	 */
	public static boolean isMetered() {
		return isConnected()
				&& ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
	}

	/**
	 * The connected network is mobile data.
	 */
	public static boolean isMobileConnected() {
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected()
				&& network.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * The external storage, where the cached files are, is mounted.
	 */
	public static boolean isStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
