/*
 * Stand-in for the Facebook Android SDK (sign-in service) that never signs in: there is never an
 * active session, so nothing is requested or posted. Only the members the app calls are here.
 */
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A plain button in place of the Facebook login button; pressing it signs nobody in.
 */
public class LoginButton extends Button {

	private List<String> publishPermissions = Collections.emptyList();

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPublishPermissions(String... permissions) {
		publishPermissions = Arrays.asList(permissions);
	}
}
