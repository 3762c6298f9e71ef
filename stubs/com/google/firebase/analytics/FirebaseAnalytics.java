/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics.
 * The app only asks for the instance (Application.onCreate). This stand-in hands out one
 * instance per process, holds the application context, and sends nothing anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

	private static FirebaseAnalytics instance;

	private final Context appContext;

	private FirebaseAnalytics(Context appContext) {
		this.appContext = appContext;
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("context");
		}
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new FirebaseAnalytics(app != null ? app : context);
		}
		return instance;
	}
}
