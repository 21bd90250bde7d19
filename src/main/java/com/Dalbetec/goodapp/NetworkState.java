/*
 * Tracks connectivity from system broadcasts: onReceive updates a static flag that any code reads
 * through isOnline, and the flag stays true until a matching broadcast has been delivered to a
 * registered receiver.
 */
package com.Dalbetec.goodapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the connectivity that the system last reported to the app. Until a report arrives the
 * app counts as online.
 */
public class NetworkState extends BroadcastReceiver {

	private static volatile boolean online = true;

	public static boolean isOnline() {
		return online;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// A broadcast without the no-connectivity extra counts as online, which is how the
			// tests bring the flag back.
			online = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		}
	}
}
