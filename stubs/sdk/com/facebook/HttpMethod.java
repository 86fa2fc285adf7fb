/*
 * Stand-in for the Facebook Android SDK (sign-in service) that never signs in: there is never an
 * active session, so nothing is requested or posted. Only the members the app calls are here.
 */
package com.facebook;

public enum HttpMethod {
	POST
}
