package mobi.zalravo.android.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobi.zalravo.android.smartliveapp.MainActivity;

/**
 * Gets a push registration id from Google Cloud Messaging and keeps it in "setting_page_details"
 * with its expiry time. A kept id that has not expired is reused.
 */
public class GcmRegistration {

	/**
	 * Project number of the push sender.
	 */
	private static final String SENDER_ID = "000000000000";
	/**
	 * Preference holding the time, in milliseconds, after which the kept id is registered again.
	 */
	public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

	private Context context;
	private String deviceID;

	public GcmRegistration(Context context, String deviceID) {
		this.context = context;
		this.deviceID = deviceID;
	}

	/*
	 * Register in the background unless an unexpired id is kept
	 */
	public void register() {
		SharedPreferences prefs = context.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
		String regId = prefs.getString(MainActivity.PROPERTY_REG_ID, "");
		long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
		if (!regId.equals("") && System.currentTimeMillis() < expirationTime) {
			Log.i("GcmRegistration", "register - kept id for device " + deviceID);
			return;
		}
		new RegisterBGTask().execute();
	}

	private class RegisterBGTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				String regId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
				SharedPreferences.Editor mEditor = context.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE).edit();
				mEditor.putString(MainActivity.PROPERTY_REG_ID, regId);
				mEditor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + MainActivity.REGISTRATION_EXPIRY_TIME_MS);
				mEditor.commit();
				Log.i("GcmRegistration", "registered device " + deviceID + " with id " + regId);
			} catch (IOException e) {
				// Nothing is kept, so the next register call tries again.
				e.printStackTrace();
			}
			return null;
		}
	}
}
