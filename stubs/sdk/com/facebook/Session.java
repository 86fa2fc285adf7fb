/*
 * Stand-in for the Facebook Android SDK (sign-in service) that never signs in: there is never an
 * active session, so nothing is requested or posted. Only the members the app calls are here.
 */
package com.facebook;

import android.app.Activity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private Activity activity;
		private List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
			this.permissions = Arrays.asList(permissions);
		}
	}

	private Session() {
	}

	/**
	 * Never signed in: there is no active session.
	 */
	public static Session getActiveSession() {
		return null;
	}

	public SessionState getState() {
		return SessionState.CLOSED;
	}

	public boolean isOpened() {
		return getState().isOpened();
	}

	public boolean isClosed() {
		return getState().isClosed();
	}

	public List<String> getPermissions() {
		return Collections.emptyList();
	}

	/**
	 * Grants nothing.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
	}
}
