package mobi.zalravo.android.services;

import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

/**
 * Posts to the signed-in Facebook user's wall.
 */
public class FBPost {

	/*
	 * True when a Facebook session is open and holds publish_actions
	 */
	public boolean canPost() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened() && session.getPermissions().contains("publish_actions");
	}

	/*
	 * Post the message, with the company icon when iconFileName is not null. Does nothing when
	 * canPost() is false.
	 */
	public void postOnWall(String message, String iconFileName) {
		if (!canPost()) {
			Log.i("FBPost", "postOnWall - no open session with publish_actions");
			return;
		}
		Bundle params = new Bundle();
		params.putString("message", message);
		if (iconFileName != null)
			params.putString("picture", "https://media.example/avatars/" + iconFileName);
		new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST).executeAsync();
	}
}
