/*
 * Entry screen of the app. It records the device's ANDROID_ID in the shared "setting_page_details"
 * preferences, starts the notification observers and polling, and then routes onward. With launch
 * extras, the "goto" value sends the user to live chat for the given company or to conversations.
 * With no extras, it shows a progress dialog, fetches companies from the server into the database,
 * and waits for the WebService observer, which opens the favourites list if any favourites are
 * stored and fast search otherwise. onResume reloads the favourite IDs and applies the saved or
 * detected language.
 */
package mobi.zalravo.android.smartliveapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.zalravo.android.model.Company;
import mobi.zalravo.android.services.NotificationCenter;
import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.services.WebService;
import mobi.zalravo.android.sql.DataManipulator;

/**
 * Main activity of the application 
 * fetches companies from server
 * go to all activities in the application 
 */
public class MainActivity extends Activity {

	SharedPreferences prefs;

	private ProgressDialog pDialog;
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * 1000 * 3600 * 24 * 7 = 604,800,000 ms, seven days. The product stays below the int limit of
	 * about 2.147 billion, so the int multiplication does not overflow before widening to long.
	 */
	public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 3600 * 24 * 7;
	AtomicInteger msgId = new AtomicInteger();
	private PollingManager pollingManager;
	private WebService ws;
	private NotificationCenter NC;
	private String hwID;
	private String lng_locale;
	private String udid;
	private String hebrow;
	private String english;
	private String franch;
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Rebuilt from the database by updateFavoriteCompanysIDs; wsObserver reads it to choose the
	 * next screen.
	 */
	private ArrayList<String> favoriteCompaniesIDs = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		hwID = Settings.Secure.getString(
				getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// ANDROID_ID can come back null, and only a non-null value is stored under "hw".
		if (hwID != null) {
			addhwIDToSettingSharedPref();
		}
		NC = NotificationCenter.getInstance();
		NC.updateObservers(getApplicationContext());
		this.pollingManager = PollingManager
				.getInstance(getApplicationContext());
		// Polling is started on every onCreate, before any routing finishes this activity.
		pollingManager.startAll();
		ws = new WebService();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String companyID = bundle.getString("company");
			String nextActivity = bundle.getString("goto");
			// If extras exist but carry no "goto", neither a route nor a server load happens here.
			if (nextActivity != null) {
				if (nextActivity.equals("livechat") && companyID != null) {
					goLivechat(companyID);
				}
				else {
					goConversations();
				}
			}
		} else {
			// The observer is registered before the load begins, and loadTask creates pDialog
			// before the request, so update can always dismiss it.
			ws.addObserver(wsObserver);
			loadCompanysFromServer();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		updateFavoriteCompanysIDs();
		loadSettings();
		Log.i("main","onResume - end");
	}	
	private Observer wsObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			Log.i("MainActivity", "wsObserver - update");
			pDialog.dismiss();
			updateFavoriteCompanysIDs();
			// Any stored favourite sends the user to the favourites list; an empty list leads to
			// fast search.
			if (!favoriteCompaniesIDs.isEmpty()) {
				goFavourite(null);
			} else {
				goFastSerch(null);
			}
		}
	};

	/**
	 * load Companys From Server And Update Database
	 */
	public void loadCompanysFromServer() {
		loadTask();
		ws.getCompanysFromServerAndUpdateDB(getApplicationContext(), this);
	}
	/**
	 * load favorite Companies IDs From DB
	 */
	public void getFavoriteCompaniesIDs() {
		// Starts as an empty list, so if the database call throws, no IDs are added.
		List<Company> favorites = new ArrayList<Company>();
		try {
			DataManipulator dm = new DataManipulator(getApplicationContext());
			favorites = dm.selectAllFromFavouritesCompaniesTable();
			dm.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (Company company : favorites) {
			// Appends without clearing; updateFavoriteCompanysIDs clears first so that repeated
			// calls do not duplicate IDs.
			favoriteCompaniesIDs.add(company.getId());
		}
	}

	/**
	 * update List of favorite Companys IDs
	 */
	public void updateFavoriteCompanysIDs() {
		this.favoriteCompaniesIDs.clear();
		getFavoriteCompaniesIDs();
	}

	/**
	 * add hwID To SettingShared Pref
	 */
	public void addhwIDToSettingSharedPref() {
		SharedPreferences settingSharedPref = getSharedPreferences(
				"setting_page_details", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settingSharedPref.edit();
		mEditor.putString("hw", hwID);
		mEditor.commit();
	}

	/**
	 * load Settings
	 */
	public void loadSettings() {

		SharedPreferences settingSharedPref = getSharedPreferences(
				"setting_page_details", Context.MODE_PRIVATE);
		lng_locale = settingSharedPref.getString("selectLanguage", "");
		udid = settingSharedPref.getString("device", "");

		hebrow = getResources().getString(R.string.lang_hebrow);
		english = getResources().getString(R.string.lang_english);
		franch = getResources().getString(R.string.lang_franch);
		// An empty saved language means none was chosen yet, so the device language is mapped to a
		// supported code instead.
		if (lng_locale.isEmpty()) {
			String lngCode = Locale.getDefault().getLanguage();
			String availableCode = getAvailableCode(lngCode);
			setLocale(availableCode);
		} else
			setLocale(lng_locale);
	}

	private String getAvailableCode(String lngCode) {
		// Any code other than the three supported ones falls back to "en": for example, "de" gives
		// "en" and "fr" stays "fr".
		String availableCode = "en";
		if (lngCode.equals("iw"))
			availableCode = lngCode;
		else if (lngCode.equals("fr"))
			availableCode = lngCode;
		else if (lngCode.equals("en"))
			availableCode = lngCode;
		return availableCode;
	}

	/**
	 * set Locale of the application
	 * 
	 * @param lng
	 */
	public void setLocale(String lng) {
		// The code is saved before it is applied. On the first run with a French device, "fr" is
		// stored, and later resumes read it back instead of detecting again.
		saveSettingLanguage(lng);
		Locale locale = new Locale(lng);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// The new Configuration carries only the locale and is applied to the application
		// context's resources.
		getApplicationContext().getResources().updateConfiguration(config, null);
	}

	/**
	 * save Setting Language
	 * 
	 * @param lng
	 */
	public void saveSettingLanguage(String lng) {
		SharedPreferences settingSharedPref = getSharedPreferences(
				"setting_page_details", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = settingSharedPref.edit();
		mEditor.putString("selectLanguage", lng);
		mEditor.commit();
	}

	/**
	 * go to Directory of all companies
	 * 
	 * @param v
	 */
	public void goDirectory(View v) {
		// Each navigation finishes this activity before starting the next one with CLEAR_TOP, so
		// the main screen does not stay on the back stack.
		finish();
		Intent i = new Intent(MainActivity.this, DirectoryActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	/**
	 * go To Fast Search activity
	 * 
	 * @param v
	 */
	public void goFastSerch(View v) {
		finish();
		Intent i = new Intent(MainActivity.this, FastSearchActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	/**
	 * go To FAVOURITE LIST
	 * 
	 * @param v
	 */
	public void goFavourite(View v) {
		finish();
		Intent i = new Intent(MainActivity.this, FavouriteListActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void goLivechat(String company) {
		finish();
		Intent i = new Intent(this, LiveChatWithCompany.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("company",company);
        // Marks the live chat as opened from a notification, in place of one of the list screens.
        i.putExtra("lastActivity","notification");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
	}
	
	/**
	 * go To Conversations(LiveChat) activity
	 */
	public void goConversations() {
		finish();
		Intent i = new Intent(this, ConversationActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	/**
	 * load the ProgressDialog
	 */
	public void loadTask() {
		// Styled and placed at the bottom of the screen. It cannot be cancelled, so it stays until
		// wsObserver dismisses it.
		pDialog = new ProgressDialog(this, R.style.MyTheme);
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		pDialog.getWindow().setGravity(Gravity.BOTTOM);
		pDialog.show();
	}
}
