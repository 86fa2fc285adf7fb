/*
 * Runs a settings screen that loads the user's stored name, email, phone, language and directory
 * from a private preferences file and lets the user edit them, with language and directory chosen
 * on child screens. On Done, a device with no stored id is registered by a sign-up GET request,
 * which then chains a multipart POST of the details; a device that already has an id goes straight
 * to the POST. When the POST finishes, the details are saved and the screen either reloads company
 * data from the server, if the region or a DEMO name changed, or reopens the screen named by the
 * lastActivity extra. A Facebook session helper tracks login state and fills an empty name field
 * from the Graph user. Widgets and settings live in shared fields that init fills and that the
 * result handlers and background tasks overwrite, so init must run before any click or task.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import mobi.zalravo.android.services.GcmRegistration;
import mobi.zalravo.android.services.WebService;
import mobi.zalravo.android.utils.Utility;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends Activity {

	private EditText edName, edEmail, edPhone;

	private EditText language_tv, directory_tv;
	private ProgressDialog pDialog;
	/**
	 * languageCode holds a code such as "iw", "fr" or "en"; fbid and hwID come from preferences
	 * and are only sent to the server.
	 */
	private String languageCode, lastActivity, fbid, hwID;
	/**
	 * deviceID keeps the string "false" until a sign-up returns an id; current_dir_region is the
	 * region stored when the screen opened, which goFinish compares with the region stored later.
	 */
	private String userName, userEmail, userCell, userDirectory, userLoginStatus,
			deviceID, signUPURL, errorMsg, current_dir_region;
	static final int PICK_LANGUAGE = 1, PICK_DIRECTORY = 2;
	private UiLifecycleHelper uiHelper;
	/**
	 * Localized directory and language names from resources; the mappings below match them by
	 * exact string equality. dirName holds the two-letter region code that goDone derives.
	 */
	private String france, southAfrica, israel, us, dirName;
	private String hebrow, english, franch;

	/**
	 * Runs from the Graph request callback and fills the name only when the field is empty, so a
	 * stored or typed name is kept.
	 */
	public void fetchDataFromFB(GraphUser user) {
		if (edName.getText().toString().equals("")) {
			edName.setText(user.getName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_xml);

		// The helper must exist before any lifecycle method forwards to it, so it is built first.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String editableField = null;
		if (extras != null) {
			lastActivity = extras.getString("lastActivity");
			editableField = extras.getString("editableField");

		}

		// init assigns edEmail and edPhone, so it must run before the hint changes below. Any
		// editableField other than "email" or "phone" changes nothing.
		init();
		if (editableField != null) {
			if (editableField.equals("email")) {
				edEmail.setHintTextColor(Color.RED);
				edEmail.setHint(getResources()
						.getString(R.string.empty_userEmail));
			} else if (editableField.equals("phone")) {
				edPhone.setHintTextColor(Color.RED);
				edPhone.setHint(getResources().getString(R.string.empty_userPhone));
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// For scenarios where the main activity is launched and user
		// session is not null, the session state change notification
		// may not be triggered. Trigger it if it's open/closed.
		Session session = Session.getActiveSession();

		if (session != null
				&& (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}

		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	/**
	 * Once the session is open, this asks for publish_actions if it is missing; the Graph user is
	 * fetched only when the session already holds that permission.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);

			// session state now open, try parsing the fb user entity
			if (state.isOpened()) {

				if (!session.getPermissions().contains("publish_actions")) {
					// Permission not granted, request it
					Log.i("callback", "req new per");
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
							SettingActivity.this, "publish_actions"));
				} else {
					Request.executeMeRequestAsync(session,
							new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user,
										Response response) {
									// If the response is successful
									if (user != null) {
										fetchDataFromFB(user);
									}
								}
							});
				}

			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// For both pickers the field is reset even on cancel, so it shows the previous value
		// again. The intent data is read only on RESULT_OK, because a cancelled result can carry
		// no data.
		switch (requestCode) {
		case PICK_LANGUAGE:// case of return from pickLng screen
			if (resultCode == Activity.RESULT_OK) {
				languageCode = data.getStringExtra("select_Language");
				Log.i("SettingActivity", "change lng to " + languageCode);
			}
			language_tv.setText(codeToLanguage(languageCode));
			break;
		case PICK_DIRECTORY:// case of return from pickDir screen
			if (resultCode == Activity.RESULT_OK) {
				userDirectory = data.getStringExtra("select_Directory");
				Log.i("SettingActivity", "change dir to " + userDirectory);
			}
			directory_tv.setText(userDirectory);
			break;
		default:
			// Results for any other request code, such as the Facebook login, reach super and the
			// helper only on RESULT_OK.
			if (resultCode == Activity.RESULT_OK) {// case return from login
													// screen
				super.onActivityResult(requestCode, resultCode, data);
				uiHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * current_dir_region is captured before anything can save a new region. The names must be
	 * loaded before setDataInWidgets, which uses israel as the default directory.
	 */
	public void init() {

		current_dir_region = getCurrentRegion();

		// init directory names
		france = getResources().getString(R.string.dir_france);
		southAfrica = getResources().getString(R.string.dir_south_africa);
		israel = getResources().getString(R.string.dir_israel);
		us = getResources().getString(R.string.dir_us);

		// init languages names
		hebrow = getResources().getString(R.string.lang_hebrow);
		english = getResources().getString(R.string.lang_english);
		franch = getResources().getString(R.string.lang_franch);

		edName = (EditText) findViewById(R.id.ed_text_name);
		edEmail = (EditText) findViewById(R.id.ed_text_email);
		edPhone = (EditText) findViewById(R.id.ed_text_telephone);

		// Each text field switches to editable, with a matching input type, when clicked.
		edName.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edName.setEnabled(true);
				edName.setInputType(InputType.TYPE_CLASS_TEXT);
				edName.setFocusable(true);
			}
		});

		edEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edEmail.setEnabled(true);
				edEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				edEmail.setFocusable(true);
			}
		});
		edPhone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				edPhone.setEnabled(true);
				edPhone.setInputType(InputType.TYPE_CLASS_PHONE);
				edPhone.setFocusable(true);
			}
		});
		language_tv = (EditText) findViewById(R.id.ed_text_language);
		directory_tv = (EditText) findViewById(R.id.ed_text_directory);
		language_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickLanguage(v);
			}
		});

		directory_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pickDirectory(v);
			}
		});

		// refreshDirectoryTV checks the userDirectory value that setDataInWidgets just loaded, so
		// the order matters.
		setDataInWidgets();
		refreshDirectoryTV();

	}

	/**
	 * Defaults when a key is missing: empty strings for the text fields, "en" for the language,
	 * the Israel name for the directory, and "false" for the device id, which means not yet
	 * registered.
	 */
	public void setDataInWidgets() {

		SharedPreferences settingSharedPref = getSharedPreferences(
				"setting_page_details", Context.MODE_PRIVATE);
		userName = settingSharedPref.getString("name", "");
		userEmail = settingSharedPref.getString("email", "");
		userCell = settingSharedPref.getString("cellNo", "");
		languageCode = settingSharedPref.getString("selectLanguage", "en");
		userDirectory = settingSharedPref.getString("selectDirectory", israel);
		deviceID = settingSharedPref.getString("device", "false");
		fbid = settingSharedPref.getString("fbid", "");
		hwID = settingSharedPref.getString("hw", "");
		edName.setText(userName);
		edEmail.setText(userEmail);
		edPhone.setText(userCell);
		language_tv.setText(codeToLanguage(languageCode));
		directory_tv.setText(userDirectory);
	}

	// falls back to the saved region when the stored directory is not a known one
	private void refreshDirectoryTV() {
		// Example: a stored directory "X" that matches none of the four names, with a saved region
		// of "FR", becomes the France name. With no saved region (""), it becomes the Israel name.
		if (!(userDirectory.equals(france) || userDirectory.equals(southAfrica)
				|| userDirectory.equals(israel) || userDirectory.equals(us))) {
			userDirectory = regionToName(current_dir_region);
			directory_tv.setText(userDirectory);
		}
	}

	/**
	 * Any region other than FR, ZA or US, including "", maps to the Israel name.
	 */
	private String regionToName(String region) {
		String ans;
		if (region.equals("FR")) {
			ans = france;
		} else if (region.equals("ZA")) {
			ans = southAfrica;
		} else if (region.equals("US")) {
			ans = us;
		} else {
			ans = israel;			
		}

		return ans;
	}

	/**
	 * Inverse of regionToName, with any unknown name mapping to "IL"; for example,
	 * regionToName("IL") gives israel and nameToRegion(israel) gives "IL" again.
	 */
	private String nameToRegion(String name) {
		String ans;
		if (name.equals(france)) {
			ans = "FR";
		} else if (name.equals(southAfrica)) {
			ans = "ZA";
		} else if (name.equals(us)) {
			ans = "US";
		} else {
			ans = "IL";
		}
		return ans;
	}

	/**
	 * Any code other than "iw" or "fr" gives the English name. code must not be null, because
	 * equals is called on it.
	 */
	private String codeToLanguage(String code) {
		String ans;
		if (code.equals("iw"))
			ans = hebrow;
		else if (code.equals("fr"))
			ans = franch;
		else if (code.equals("en"))
			ans = english;
		else
			ans = english;

		return ans;
	}

	public void pickLanguage(View view) { // for languageList, when select from
											// DirecoryList move back to
											// SettingActivity (didn't enter to
											// Directory Activity)
		Intent i = new Intent(this, LanguageListActivity.class);

		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// when return to setting
													// screen, delete stack of
													// activities
		this.startActivityForResult(i, PICK_LANGUAGE);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	public void pickDirectory(View view) { // for direcoryList, when select
											// from DirecoryList move back to
											// SettingActivity (didn't enter to
											// Directory Activity)
		Intent i = new Intent(this, SettingsDirectoryListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivityForResult(i, PICK_DIRECTORY);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	/**
	 * An empty name only turns the hint red and stops. Otherwise, the language and region are
	 * saved at once, before any request, and goFinish later compares that saved region with
	 * current_dir_region to decide whether to reload.
	 */
	public void goDone(View v) {
		String name = edName.getText().toString();
		if (name.isEmpty()) {
			edName.setHintTextColor(Color.RED);
			edName.setHint(getResources().getString(R.string.empty_userName));
		} else {
			edName.setHint("");
			setLocale(languageCode);
			// Example: a southAfrica directory name gives "ZA", which is stored under "region" and
			// later sent as the "directory" part.
			dirName = nameToRegion(userDirectory);
			saveDirectoryRegion(dirName);
			
			// An id other than "false" means the device is already registered, so only the details
			// are updated. When offline with no id, nothing is sent and the screen stays open.
			if (!deviceID.equals("false")) {
				new UpdateSettingBGTask().execute();// update data
			} else if (Utility.isOnline(getApplicationContext())) {
				// RegisterBGTask reads signUPURL, so the URL must be built before the task starts. A
				// wrong email leaves no URL, and the toast already told the user.
				signUPURL = null;
				getSignUpUrl();
				if (signUPURL != null)
					new RegisterBGTask().execute(); // first registration
			}

			LoginButton loginButton = (LoginButton) findViewById(R.id.fb_login);

			// Any exception here is only printed, so the rest of Done still completes.
			try {
				loginButton.setPublishPermissions("publish_stream");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void getSignUpUrl() {
		// The typed values are sent, each encoded for the query. userName keeps the stored name,
		// which goFinish compares with the typed one.
		String name = Uri.encode(edName.getText().toString());
		String email = edEmail.getText().toString();
		String cell = Uri.encode(edPhone.getText().toString());
		// if user didn't enter email send default email which contains ???
		if (!(email.equalsIgnoreCase(""))) {
			if (email.matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)+")) {
				signUPURL = "https://device.appservice.example/webservices/2/signup.do?platform=android&version=1.1&lang=en&hw="
						+ hwID
						+ "&name="
						+ name
						+ "&telephone=" + cell + "&email=" + Uri.encode(email);

				// Any URL containing a word character passes this check, so a space left in the
				// URL, which only hwID could hold, is encoded as %20.
				if (signUPURL.matches(".*\\w.*")) {
					signUPURL = signUPURL.replace(" ", "%20");
				}
			} else {
				showToast(getResources().getString(R.string.wrong_mail));
			}
		} else {
			// An empty email sends ??? as both telephone and email, whatever phone was typed.
			signUPURL = "https://device.appservice.example/webservices/2/signup.do?platform=android&version=1.1&lang=en&hw="
					+ hwID + "&name=" + name + "&telephone=???&email=???";
			if (signUPURL.matches(".*\\w.*")) {
				signUPURL = signUPURL.replace(" ", "%20");
			}
		}
	}

	/**
	 * Saves the typed text as shown, without encoding, along with the status and device id from
	 * the last task. commit writes synchronously, so the values are stored before goFinish goes
	 * on.
	 */
	public void createSharedPrefs() {

		Log.i("setting - myPrefs", "userLoginStatus = " + userLoginStatus
				+ " deviceID " + deviceID);

		SharedPreferences settingSharedPref = getSharedPreferences(
				"setting_page_details", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settingSharedPref.edit();

		mEditor.putString("success", userLoginStatus);
		mEditor.putString("device", deviceID);
		mEditor.putString("name", edName.getText().toString());
		mEditor.putString("email", edEmail.getText().toString());
		mEditor.putString("cellNo", edPhone.getText().toString());
		mEditor.putString("selectDirectory", userDirectory);
		mEditor.putString("selectLanguage", languageCode);

		mEditor.commit();
	}

	/**
	 * Stores the language under the same key that setDataInWidgets reads.
	 */
	public void saveSettingLanguage(String lng) {
		SharedPreferences settingSharedPref = getSharedPreferences(
				"setting_page_details", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settingSharedPref.edit();
		mEditor.putString("selectLanguage", lng);
		mEditor.commit();

	}

	/**
	 * Saves the code, then applies it as the default locale and as the application resources'
	 * configuration. The configuration is new, so only its locale is set.
	 */
	public void setLocale(String lng) {
		saveSettingLanguage(lng);
		Locale myLocale = new Locale(lng);
		Locale.setDefault(myLocale);
		Configuration config = new Configuration();
		config.locale = myLocale;
		getApplicationContext().getResources().updateConfiguration(config, null);

	}

	/**
	 * The region is kept in a separate "directory_url" file that getCurrentRegion reads; an empty
	 * string comes back when none was saved.
	 */
	public void saveDirectoryRegion(String region) {
		SharedPreferences sf = getSharedPreferences("directory_url", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = sf.edit();
		mEditor.putString("region", region);
		mEditor.commit();
	}

	public String getCurrentRegion() {
		SharedPreferences sf = getSharedPreferences("directory_url", Context.MODE_PRIVATE);
		return sf.getString("region", "");
	}

	/**
	 * A reload happens when the typed name differs from the stored one and either starts with
	 * DEMO, for example "DEMO1" to "Dan", or when the saved region differs from the one read at
	 * startup. Each path saves the preferences first, and a reload ends in navigateToLastActivity
	 * through wsObserver.
	 */
	public void goFinish() {

		String name = edName.getText().toString();
		if (!name.equals(userName)
				&& (name.startsWith("DEMO") || userName.startsWith("DEMO"))) {
			createSharedPrefs();
			loadCompanysFromServer();
		} else {
			createSharedPrefs();
			if (!current_dir_region.equals(getCurrentRegion())) {
				Log.i("SettingActivity", "goFinish - loadCompanysFromServer");
				loadCompanysFromServer();
			} else {
				navigateToLastActivity();
			}
		}

	}

	/**
	 * Every caller runs after loadTask has created the dialog, either through a task's
	 * onPreExecute or through loadCompanysFromServer. Each lastActivity value reopens its screen
	 * with CLEAR_TOP; an unknown value opens DirectoryActivity, and null only finishes.
	 */
	public void navigateToLastActivity() {

		pDialog.dismiss();
		finish();
		if (lastActivity == null) {
			finish();
		} else {
			Intent nextScreen;
			if (lastActivity.equals("directory")) {
				nextScreen = new Intent(this, DirectoryActivity.class);
			} else if (lastActivity.equals("fastSearch")) {
				nextScreen = new Intent(this, FastSearchActivity.class);
			} else if (lastActivity.equals("favorites")) {
				nextScreen = new Intent(this, FavouriteListActivity.class);
			} else if (lastActivity.equals("conversation")) {
				nextScreen = new Intent(this, ConversationActivity.class);
			} else {
				Log.e("SettingActivity",
						"goFinish - not recognize the dir to return, going to mainActivity");
				nextScreen = new Intent(this, DirectoryActivity.class);
			}
			nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(nextScreen);
		}

	}

	/**
	 * The observer is added before the request starts, so its completion notice reaches
	 * wsObserver.
	 */
	public void loadCompanysFromServer() {
		
		loadTask();
		WebService ws = new WebService();
		ws.addObserver(wsObserver);
		ws.getCompanysFromServerAndUpdateDB(getApplicationContext(), this);
	}

	/**
	 * A dialog that is already showing is kept. When UpdateSettingBGTask's dialog is still up and
	 * goFinish starts a reload, the user sees one dialog, which navigateToLastActivity closes.
	 */
	public void loadTask() {
		if (pDialog == null || !pDialog.isShowing()) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getResources().getString(R.string.Wait));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);

			pDialog.show();
		}
	}

	/**
	 * Sends signUPURL as a GET and stores the JSON "success" and "device" strings in the shared
	 * fields. On success, it registers for GCM with the new id and chains UpdateSettingBGTask.
	 */
	public class RegisterBGTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			loadTask();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.i("RegisterBGTask", "start");

			try {

				// The registry maps http to port 80 and https to port 443, using the default SSL
				// socket factory.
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
				// BasicResponseHandler returns the body as a string. A failure is printed and
				// leaves userLoginStatus and deviceID as they were.
				String data = client.execute(get, responseHandler);
				JSONObject parentObject = new JSONObject(data);

				userLoginStatus = parentObject.getString("success");
				deviceID = parentObject.getString("device");

			} catch (IOException e) {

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

			// If the request failed, userLoginStatus can still be null here.
			if (userLoginStatus == null)
				Log.e("onPostExecute", "userLoginStatus is null");
			else if (userLoginStatus.equals("true") && !deviceID.equals("")) {
				Log.i("setting - RegisterBGTask - onPostExecute",
						"userLoginStatus = true && deviceToken = " + deviceID);
				GcmRegistration gcmReg = new GcmRegistration(
						getApplicationContext(), deviceID);
				gcmReg.register();

				// The chained task's loadTask finds the dialog still showing, so the dialog stays
				// open through the update.
				new UpdateSettingBGTask().execute();

			}
			// A failed registration closes the wait dialog and leaves the screen for another try.
			if (!"true".equals(userLoginStatus) || deviceID.equals(""))
				pDialog.dismiss();
			super.onPostExecute(result);
		}

	}

	/**
	 * Posts the typed details as a multipart form. dirName, set in goDone before any task starts,
	 * fills the "directory" part.
	 */
	public class UpdateSettingBGTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			loadTask();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			Log.i("UpdateSettingBGTask", "start");
			try {
				// UTF-8:
				Charset chars = Charset.forName("UTF-8");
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
				HttpPost post = new HttpPost(
						"https://device.appservice.example/webservices/2/updateDetails.do");
				// add post parameters
				MultipartEntity reqEntity = new MultipartEntity();
				// The charset defines how strings will be encoded to bytes on
				// the StringBody and how their bytes should
				// be interpreted on the server:
				reqEntity.addPart("device",
						new StringBody(deviceID, chars));
				reqEntity.addPart("name", new StringBody(edName.getText()
						.toString(), chars));
				reqEntity.addPart("telephone",
						new StringBody(edPhone.getText().toString(), chars));
				reqEntity.addPart("email", new StringBody(edEmail.getText()
						.toString(), chars));
				reqEntity.addPart("platform", new StringBody("android", chars));
				reqEntity.addPart("version", new StringBody("1.1", chars));
				// Each part is encoded in UTF-8 through chars.
				reqEntity.addPart("lang", new StringBody(languageCode, chars));
				reqEntity.addPart("directory", new StringBody(dirName,
						chars));
				reqEntity.addPart("hw", new StringBody(hwID, chars));
				reqEntity.addPart("fbid", new StringBody(fbid, chars));

				post.setEntity(reqEntity);

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String data = client.execute(post, responseHandler);
				JSONObject parentObject = new JSONObject(data);

				userLoginStatus = parentObject.getString("success");
				Log.i("setting - doInBackground", "userLoginStatus = "
						+ userLoginStatus);

				// "error" is read only when the status is not "true", and it is used only for
				// logging.
				if (!userLoginStatus.equals("true")) {
					errorMsg = parentObject.getString("error");
				}

			} catch (IOException e) {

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

			// Whether the update succeeds or fails, goFinish still runs, so the typed values are
			// saved locally either way.
			if ("true".equals(userLoginStatus) && !deviceID.equals("")) {
				Log.i("setting - UpdateSettingBGTask - onPostExecute",
						"userLoginStatus = true && deviceToken = " + deviceID);
				saveDirectoryRegion(dirName);
			} else {
				Log.e("settingActivity - UpdateSettingBGTask", String.valueOf(errorMsg));
			}
			super.onPostExecute(result);
			goFinish();
		}

	}

	public void showToast(String str) {
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only logs the open or closed state; both the callback and onResume route here.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		Log.i("onSessionStateChange", "start");
		// if the session state is open:
		if (state.isOpened()) {

			Log.i("onSessionStateChange", "Logged in...");
		} else if (state.isClosed()) {
			Log.i("onSessionStateChange", "Logged out...");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Each notification from the web service leads to navigateToLastActivity, which closes the
	 * dialog and leaves the screen.
	 */
	private Observer wsObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			Log.i("SettingActivity", "wsObserver - update");
			navigateToLastActivity();
		}

	};
}
