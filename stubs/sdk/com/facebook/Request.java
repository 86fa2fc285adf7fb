/*
 * Stand-in for the Facebook Android SDK (sign-in service) that never signs in: there is never an
 * active session, so nothing is requested or posted. Only the members the app calls are here.
 */
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Session session;
	private String graphPath;
	private Bundle parameters;
	private HttpMethod httpMethod;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
	}

	/**
	 * Without a signed-in user there is no profile: the callback is not called.
	 */
	public static void executeMeRequestAsync(Session session, GraphUserCallback callback) {
	}

	/**
	 * Without a signed-in user nothing is sent.
	 */
	public void executeAsync() {
	}
}
