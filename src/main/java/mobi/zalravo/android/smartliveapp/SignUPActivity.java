/*
 * Collects a name, email and phone, builds a sign-up URL from them plus the stored "hw" value, and
 * sends it as a GET from a background task while a progress dialog blocks the screen. goSignUp
 * checks the name and calls getSignUpUrl, which leaves signUPURL null for a malformed email. Only
 * a non-null URL starts RegisterBGTask. The task fills userLoginStatus and deviceID from the JSON
 * reply. onPostExecute then saves them with the typed fields, registers for GCM and finishes with
 * RESULT_OK. A Facebook UiLifecycleHelper is wired into onCreate and onActivityResult; its status
 * callback only logs open and closed states.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import java.io.IOException;

import mobi.zalravo.android.services.GcmRegistration;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers the device before a first message or an invite. On success the device id is stored in
 * "setting_page_details" and returned to the caller as the "deviceToken" extra.
 */
public class SignUPActivity extends Activity {

	private EditText edName, edEmail, edPhone;
	private ProgressDialog pDialog;
	private UiLifecycleHelper uiHelper;
	/**
	 * These fields are shared between the UI thread and RegisterBGTask. signUPURL is set before
	 * execute(). userLoginStatus and deviceID are written by doInBackground and read in
	 * onPostExecute, an order that AsyncTask keeps.
	 */
	private String userName, userEmail, userCell, hwID, signUPURL, userLoginStatus, deviceID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sign_up);

		// The callback field is already set here, since field initializers run during
		// construction, before onCreate. The helper also needs onActivityResult forwarded to it,
		// as done below.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		edName = (EditText) findViewById(R.id.ed_text_name);
		edEmail = (EditText) findViewById(R.id.ed_text_email);
		edPhone = (EditText) findViewById(R.id.ed_text_telephone);
		// Read once per screen; with no stored value the URL carries an empty hw parameter.
		hwID = getSharedPreferences("setting_page_details", Context.MODE_PRIVATE).getString("hw", "");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results come back here only from the Facebook login button.
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		Log.i("onSessionStateChange", "start");
		if (state.isOpened()) {
			Log.i("onSessionStateChange", "Logged in...");
		} else if (state.isClosed()) {
			Log.i("onSessionStateChange", "Logged out...");
		}
	}

	public void goSignUp(View v) {
		userName = edName.getText().toString();
		userEmail = edEmail.getText().toString();
		userCell = edPhone.getText().toString();
		// Only the name is required; a name made only of spaces is not empty and passes.
		if (userName.isEmpty()) {
			edName.setHintTextColor(Color.RED);
			edName.setHint(getResources().getString(R.string.empty_userName));
		} else {
			edName.setHint("");
			// Cleared first so a URL left from an earlier tap is not sent after the email has
			// become invalid.
			signUPURL = null;
			getSignUpUrl();
			// A wrong email leaves no URL, and the toast already told the user.
			if (signUPURL != null) {
				new RegisterBGTask().execute();
			}
		}
	}

	/**
	 * Builds the signup.do URL as Settings does: a given email must match the pattern, and
	 * without an email placeholders are sent for telephone and email.
	 */
	public void getSignUpUrl() {
		if (!(userEmail.equalsIgnoreCase(""))) {
			if (userEmail.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
				signUPURL = "https://device.appservice.example/webservices/2/signup.do?platform=android&version=1.1&lang=en&hw="
						+ hwID
						+ "&name="
						+ Uri.encode(userName)
						+ "&telephone=" + Uri.encode(userCell) + "&email=" + Uri.encode(userEmail);

				// The fixed prefix always holds word characters, so the replace always runs; it
				// only changes spaces that Uri.encode did not touch, such as any in hwID.
				if (signUPURL.matches(".*\\w.*")) {
					signUPURL = signUPURL.replace(" ", "%20");
				}
			} else {
				showToast(getResources().getString(R.string.wrong_mail));
			}
		} else {
			// With no email, the typed phone number is dropped too, and both fields are sent as
			// placeholders.
			signUPURL = "https://device.appservice.example/webservices/2/signup.do?platform=android&version=1.1&lang=en&hw="
					+ hwID + "&name=" + Uri.encode(userName) + "&telephone=???&email=???";
			if (signUPURL.matches(".*\\w.*")) {
				signUPURL = signUPURL.replace(" ", "%20");
			}
		}
	}

	/**
	 * Called only after a successful reply. commit() writes synchronously, so the values are
	 * stored before the screen returns its result.
	 */
	public void createSharedPrefs() {
		SharedPreferences settingSharedPref = getSharedPreferences(
				"setting_page_details", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settingSharedPref.edit();
		mEditor.putString("success", userLoginStatus);
		mEditor.putString("device", deviceID);
		mEditor.putString("name", userName);
		mEditor.putString("email", userEmail);
		mEditor.putString("cellNo", userCell);
		mEditor.commit();
	}

	public void showToast(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}

	public void loadTask() {
		// Not cancelable, so the user cannot leave the dialog while the request runs;
		// onPostExecute dismisses it.
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.Wait));
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.show();
	}

	/**
	 * Sends the sign-up GET request and reads the returned success flag and device id.
	 */
	public class RegisterBGTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			loadTask();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8); // utf-8

				SchemeRegistry registry = new SchemeRegistry();
				registry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				registry.register(new Scheme("https", sf, 443));

				ClientConnectionManager ccm = new ThreadSafeClientConnManager(
						params, registry);

				HttpClient client = new DefaultHttpClient(ccm, params);
				HttpGet get = new HttpGet(signUPURL);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler throws for a status of 300 or more; that exception is an
				// IOException and lands in the first catch.
				String data = client.execute(get, responseHandler);
				JSONObject parentObject = new JSONObject(data);

				// getString throws when a key is missing. If only "device" is missing,
				// userLoginStatus is already set but deviceID keeps its old value.
				userLoginStatus = parentObject.getString("success");
				deviceID = parentObject.getString("device");

			} catch (IOException e) {
				// Failures are only printed. The fields keep whatever they held, null on a first
				// attempt, which onPostExecute treats as failure.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			pDialog.dismiss();
			// Null means the request or the JSON parsing failed; the user stays on this screen.
			if ("true".equals(userLoginStatus) && deviceID != null && !deviceID.equals("")) {
				Log.i("SignUPActivity - RegisterBGTask - onPostExecute",
						"userLoginStatus = true && deviceToken = " + deviceID);
				createSharedPrefs();
				// GCM registration runs after the preferences are saved, with the new device id.
				new GcmRegistration(getApplicationContext(), deviceID).register();
				Intent returnIntent = new Intent();
				// The caller reads the new id from the deviceToken extra.
				returnIntent.putExtra("deviceToken", deviceID);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			} else {
				Log.e("SignUPActivity - RegisterBGTask", "sign up failed, userLoginStatus = " + userLoginStatus);
			}
			super.onPostExecute(result);
		}

	}
}
