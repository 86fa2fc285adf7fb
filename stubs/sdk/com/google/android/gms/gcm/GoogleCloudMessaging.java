/*
 * Stand-in for Google Cloud Messaging (push service, play-services-gcm): register hands out a
 * fresh registration id; no push message is ever delivered. Only the members the app calls are
 * here.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null)
			instance = new GoogleCloudMessaging();
		return instance;
	}

	/**
	 * Returns a new registration id for the given sender ids.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IllegalArgumentException("No senderIds");
		return "stub-" + UUID.randomUUID().toString();
	}
}
