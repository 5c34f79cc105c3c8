/*
 * Stand-in for the analytics SDK's EasyTracker, which no package registry here serves. It sends
 * nothing: each hit is only written to the log.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance;

	/**
	 * The context is ignored here, whereas the SDK reads its settings through it.
	 */
	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void send(Map<String, String> params) {
		Log.d("EasyTracker", "hit not sent (stand-in): " + params);
	}
}
