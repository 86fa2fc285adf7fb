/*
 * Drives the Settings screen through its Done action against Backend. Each test covers part of it:
 * the checks on name and email, a first sign-up against an update for a device already registered,
 * server refusals, and picking a region or language in a list screen whose result is fed back.
 * Settings keeps its values in the setting_page_details preferences, where a "device" entry marks
 * a registered device, and the region code in directory_url. done presses Done, asserts Settings
 * finishes and returns the screen it started. The lastActivity extra decides that screen.
 */
package mobi.zalravo.android.smartliveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.services.GcmRegistration;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.stub.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 19 (settings), 20 (language), 21 (region), 26 (push registration kept) and their rules. */
public class SettingsTest extends AppTest {

	private SharedPreferences prefs() {
		// Holds the device id, the success flag, the user's name, the chosen language and the
		// region name shown in Settings.
		return app.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
	}

	private SettingActivity settings(String lastActivity) {
		// lastActivity picks the screen Done returns to: in these tests fastSearch gives
		// FastSearchActivity, directory gives DirectoryActivity, conversation gives
		// ConversationActivity and favorites gives FavouriteListActivity.
		return open(SettingActivity.class, new Intent(app, SettingActivity.class).putExtra("lastActivity", lastActivity));
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/** Done, then the screen Settings returns to. */
	private static Intent done(SettingActivity settings) throws Exception {
		// Called directly with a null view, as a click handler would be.
		settings.goDone(null);
		Intent next = nextStarted(settings);
		assertTrue(settings.isFinishing());
		return next;
	}

	private static void assertScreen(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	/**
	 * Sorted, so checks on the loaded directory don't depend on insert order.
	 */
	private List<String> companyCodes() {
		DataManipulator dm = new DataManipulator(app);
		List<String> codes = new ArrayList<String>();
		for (ServerCompany c : dm.selectAllFromCompaniesTable())
			codes.add(c.getId());
		dm.close();
		Collections.sort(codes);
		return codes;
	}

	@Test
	public void firstTimeSettingsRegistersTheDeviceAndReturns() throws Exception {
		// a push id kept from before and not expired is reused
		prefs().edit().putString(MainActivity.PROPERTY_REG_ID, "kept-id")
				.putLong(GcmRegistration.PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + 60000).commit();
		// With the expiry a minute ahead, the kept push id counts as still valid when Settings
		// registers.
		SettingActivity settings = settings("fastSearch");
		// Done with an empty name must turn the name hint into empty_userName in red, store no
		// device and keep Settings open.
		settings.goDone(null);
		EditText name = field(settings, R.id.ed_text_name);
		assertEquals(app.getString(R.string.empty_userName), name.getHint().toString());
		assertEquals(Color.RED, name.getCurrentHintTextColor());
		// Runs pending main-thread work, so a registration sent anyway would show up in the checks
		// below.
		idle();
		assertFalse(prefs().contains("device"));
		assertFalse(settings.isFinishing());

		// the typed email is checked: a wrong one sends nothing and shows no wait dialog
		name.setText("Noa");
		field(settings, R.id.ed_text_email).setText("noa@mail");
		settings.goDone(null);
		idle();
		// No dialog at all shows the email is rejected before any request starts.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(prefs().contains("device"));

		field(settings, R.id.ed_text_email).setText("noa@mail.com");
		assertScreen(FastSearchActivity.class, done(settings));
		String device = prefs().getString("device", null);
		assertEquals("true", prefs().getString("success", null));
		assertEquals("Noa", Backend.device(device).get("name"));
		assertEquals("noa@mail.com", Backend.device(device).get("email"));
		idle();
		// After registering, the kept push id is still the stored one.
		assertEquals("kept-id", prefs().getString(MainActivity.PROPERTY_REG_ID, null));
	}

	@Test
	public void signUpSendsTheTypedDetailsAndAFailureFreesTheScreen() throws Exception {
		SettingActivity settings = settings("fastSearch");
		// An accented name with an ampersand and a phone with a space, so the checks below show
		// they reach the server unchanged.
		field(settings, R.id.ed_text_name).setText("Zoé & Dan");
		field(settings, R.id.ed_text_email).setText("zoe@mail.com");
		field(settings, R.id.ed_text_telephone).setText("050 1234567");
		// Makes Backend refuse signup.do, so the first Done fails.
		Backend.refuse("signup.do", true);
		settings.goDone(null);
		// After the failure the wait dialog closes, no device is stored and Settings stays open
		// for another try.
		waitFor("the wait dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(prefs().contains("device"));
		assertFalse(settings.isFinishing());

		Backend.refuse("signup.do", false);
		// updateDetails.do is refused too, yet Done succeeds, so a first sign-up calls only
		// signup.do.
		Backend.refuse("updateDetails.do", true); // only the sign-up reaches the server
		assertScreen(FastSearchActivity.class, done(settings));
		Map<String, String> sent = Backend.device(prefs().getString("device", null));
		assertEquals("Zoé & Dan", sent.get("name"));
		assertEquals("zoe@mail.com", sent.get("email"));
		assertEquals("050 1234567", sent.get("telephone"));
	}

	@Test
	public void registeredSettingsUpdatesAndTheServerRefusalStillReturns() throws Exception {
		String device = registerDevice("Ari", "ari@mail.com", "0521111111");
		SettingActivity settings = settings("directory");
		// Opening Settings for a registered device fills the fields from the stored details.
		assertEquals("ari@mail.com", field(settings, R.id.ed_text_email).getText().toString());
		field(settings, R.id.ed_text_name).setText("Ari Cohen");
		field(settings, R.id.ed_text_telephone).setText("0529999999");
		assertScreen(DirectoryActivity.class, done(settings));
		assertEquals("Ari Cohen", Backend.device(device).get("name"));
		assertEquals("0529999999", Backend.device(device).get("telephone"));
		// The new name is also saved locally, not only sent.
		assertEquals("Ari Cohen", prefs().getString("name", null));

		// updateDetails.do for a device the server does not know answers success false: Settings still returns
		prefs().edit().putString("device", "dev-unknown").commit();
		assertScreen(ConversationActivity.class, done(settings("conversation")));
		// The refused update must not create that device in Backend.
		assertNull(Backend.device("dev-unknown"));
	}

	@Test
	public void pickedRegionIsSavedAndItsDirectoryLoaded() throws Exception {
		registerDevice("Ari", "ari@mail.com", "0521111111");
		SettingActivity settings = settings("favorites");
		// The click starts the region list for a result; Robolectric records it both ways, so the
		// plain started queue is drained as well.
		field(settings, R.id.ed_text_directory).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
		shadowOf(settings).getNextStartedActivity(); // recorded as started too
		SettingsDirectoryListActivity list = follow(pick.intent);
		int[] names = {R.id.lang1, R.id.lang2, R.id.lang3, R.id.lang4};
		String[] expected = {"France", "South Africa", "Israel", "US"};
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], ((TextView) list.findViewById(names[i])).getText().toString());
		// nothing stored yet: Israel is marked
		assertEquals(View.VISIBLE, list.findViewById(R.id.dir_check_btn3).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.dir_check_btn2).getVisibility());
		// Tapping the second row picks South Africa, and Done returns its display name.
		tap(list.findViewById(R.id.row2));
		list.goFinish(null);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("South Africa", shadowOf(list).getResultIntent().getStringExtra("select_Directory"));

		// Feeding the list's result back to Settings puts the picked name in the field.
		shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals("South Africa", field(settings, R.id.ed_text_directory).getText().toString());
		assertScreen(FavouriteListActivity.class, done(settings));
		// The name is saved as the region code ZA, and that region's directory (3001 to 3003)
		// fills the companies table.
		assertEquals("ZA", app.getSharedPreferences("directory_url", 0).getString("region", null));
		assertEquals(Arrays.asList("3001", "3002", "3003"), companyCodes());

		// the list marks the stored region; a name the app no longer shows (picked in French) maps back from the region
		assertEquals(View.VISIBLE, follow(new Intent(app, SettingsDirectoryListActivity.class)).findViewById(R.id.dir_check_btn2).getVisibility());
		app.getSharedPreferences("directory_url", 0).edit().putString("region", "US").commit();
		// A stored name in another language, with region US: Settings then shows US, taken from
		// the region code.
		prefs().edit().putString("selectDirectory", "États-Unis").commit();
		assertEquals("US", field(settings("favorites"), R.id.ed_text_directory).getText().toString());
		list = follow(new Intent(app, SettingsDirectoryListActivity.class));
		assertEquals(View.VISIBLE, list.findViewById(R.id.dir_check_btn4).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.dir_check_btn3).getVisibility());
		list.goFinish(null); // Done without a new pick keeps US
		assertEquals("US", shadowOf(list).getResultIntent().getStringExtra("select_Directory"));
	}

	@Test
	public void demoNameLoadsTheDemoDirectory() throws Exception {
		registerDevice("Ari", "ari@mail.com", "0521111111");
		SettingActivity settings = settings("fastSearch");
		// A name starting with DEMO loads the demo directory (9001 to 9003) instead of the
		// region's.
		field(settings, R.id.ed_text_name).setText("DEMO Ari");
		assertScreen(FastSearchActivity.class, done(settings));
		assertEquals(Arrays.asList("9001", "9002", "9003"), companyCodes());
	}

	@Test
	public void pickedLanguageSwitchesTheAppTexts() throws Exception {
		// The default locale and resource configuration are restored in finally, so French texts
		// don't carry into later tests.
		Locale before = Locale.getDefault();
		try {
			registerDevice("Ari", "ari@mail.com", "0521111111");
			// Stored code iw must show as Hebrew in the language field.
			prefs().edit().putString("selectLanguage", "iw").commit();
			SettingActivity settings = settings("fastSearch");
			EditText language = field(settings, R.id.ed_text_language);
			assertEquals("Hebrew", language.getText().toString());
			language.performClick();
			ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
			shadowOf(settings).getNextStartedActivity(); // recorded as started too
			LanguageListActivity list = follow(pick.intent);
			assertEquals(View.VISIBLE, list.findViewById(R.id.check_btn).getVisibility());
			// The third entry returns the code fr, shown in Settings as French.
			list.goLanguageThree(null);
			list.goFinish(null);
			assertEquals("fr", shadowOf(list).getResultIntent().getStringExtra("select_Language"));

			shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
			assertEquals("French", language.getText().toString());
			done(settings);
			assertEquals("fr", prefs().getString("selectLanguage", null));
			// After Done, app strings resolve in French.
			assertEquals("Recherche rapide", app.getString(R.string.fastSearch_text));
		} finally {
			Locale.setDefault(before);
			Configuration config = new Configuration();
			config.locale = before;
			app.getResources().updateConfiguration(config, null);
		}
	}
}
