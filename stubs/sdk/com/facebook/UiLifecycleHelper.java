/*
 * Stand-in for the Facebook Android SDK (sign-in service) that never signs in: there is never an
 * active session, so nothing is requested or posted. Only the members the app calls are here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Keeps the activity's status callback; as no session ever opens or changes, the lifecycle calls
 * do nothing and the callback is never called.
 */
public class UiLifecycleHelper {

	private Activity activity;
	private Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
