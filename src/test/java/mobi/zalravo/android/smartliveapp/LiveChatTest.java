/*
 * Robolectric tests of the live chat screen. Before each test a device is signed up and a live
 * company written to the companies table. A first message is then sent to get a conversation on
 * Backend, and LiveChatWithCompany is built from the intent it starts. Text, call-back requests,
 * locations and pictures are each checked three ways: what Backend received, the rows in the chats
 * table and what the list adapter draws. Sends that finish later are awaited through waitForRow on
 * the chats table count, or through tasksAnswered when nothing new should be stored.
 */
package mobi.zalravo.android.smartliveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import mobi.zalravo.android.model.ChatInfo;
import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class LiveChatTest extends AppTest {

	/**
	 * Every player shadow created during the test, filled by the create listener so played() can
	 * tell whether the bubble sound started.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private ActivityController<LiveChatWithCompany> controller;
	private LiveChatWithCompany chat;
	/**
	 * Id of the conversation the first message created, read from Backend once setup is done.
	 */
	private String conv;

	@Before
	public void openChat() throws Exception {
		// The listener is set before the chat is built, so no player created during setup is
		// missed.
		listenForSound(app, players);
		signUp(this, "0501234567");
		company(app, "1001", "Aviv Telecom", "avivtel");
		Intent intent = startConversation(app, "1001", "My line is down");
		// setup() takes the activity through create, start and resume; the controller is kept so a
		// test can pause and resume it.
		controller = Robolectric.buildActivity(LiveChatWithCompany.class, intent).setup();
		chat = controller.get();
		conv = Backend.lastConversation("1001");
	}

	/** Gives the bubble sound media info and collects every player made. */
	static void listenForSound(Context app, final List<ShadowMediaPlayer> players) {
		// The shadow player needs media info for the raw resource's URI before it can play; here
		// it has a 200 ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.new_bubble),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
	}

	/** A sound was started (it may have completed and been released since). */
	static boolean played(List<ShadowMediaPlayer> players) {
		for (ShadowMediaPlayer p : players)
			if (p.getState().compareTo(ShadowMediaPlayer.State.STARTED) >= 0)
				return true;
		return false;
	}

	/** Registers the device; PollingManager keeps an earlier test's device id in a static: read it again. */
	static void signUp(AppTest test, String phone) throws Exception {
		test.registerDevice("Tom", "tom@example.com", phone);
		// setAccessible is needed because the field is not public, and set(null, null) works
		// because the field is static.
		Field id = PollingManager.class.getDeclaredField("deviceID");
		id.setAccessible(true);
		id.set(null, null);
	}

	/** Puts a live company in the companies table, as the directory load does. */
	static void company(Context app, String code, String name, String host) {
		DataManipulator dm = new DataManipulator(app);
		dm.insertToCompaniesTable(code, name, "", "avatar-blue.png", host, "true");
		dm.close();
	}

	/** Sends the first message on the first-message screen; returns the chat it starts. */
	static Intent startConversation(Context app, String code, String first) throws Exception {
		// Opens the first-message screen with the extras a row tap passes; sendMSG goes straight
		// to the chat only because signUp ran first.
		BeginningConversationViewFliperActivity begin = open(BeginningConversationViewFliperActivity.class,
				new Intent(app, BeginningConversationViewFliperActivity.class).putExtra("company", code).putExtra("lastActivity", "fastSearch"));
		((EditText) begin.findViewById(R.id.text_view)).setText(first);
		begin.sendMSG(null);
		return nextStarted(begin);
	}

	static List<ChatInfo> rows(Context app, String code) {
		DataManipulator dm = new DataManipulator(app);
		List<ChatInfo> rows = dm.selectCompanyRowsFromChatsTable(code);
		dm.close();
		return rows;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> sent(String conv) {
		return (List<Map<String, Object>>) Backend.conversation(conv).get("messages");
	}

	private ChatInfo waitForRow(final int count) throws Exception {
		// Polls until the chats table holds exactly count rows, then returns the newest at index
		// count - 1; waitForRow(2) gives the first row after the opening message.
		waitFor(count + " chat rows", () -> rows(app, "1001").size() == count);
		return rows(app, "1001").get(count - 1);
	}

	/** The app's tasks run one after another: a marker queued behind them tells when they all answered. */
	private static void tasksAnswered() throws Exception {
		// A one-element array lets the lambda set a flag that the enclosing method reads.
		final boolean[] answered = {false};
		// SERIAL_EXECUTOR runs tasks in submission order, so the marker runs after every task
		// queued before it; idle() then lets their results reach the screen.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> answered[0] = true);
		waitFor("the answers", () -> answered[0]);
		idle();
	}

	/** A list row as the screen's adapter draws it. */
	static View row(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// getView is called with no recycled view, so the row is built even when the ListView has
		// not laid it out.
		return list.getAdapter().getView(position, null, list);
	}

	private void pref(String key, String value) {
		// commit() writes synchronously, so the chat sees the new value when it next reads it.
		app.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private Object lastSent(String key) {
		List<Map<String, Object>> all = sent(conv);
		// The last message Backend holds for this conversation.
		return all.get(all.size() - 1).get(key);
	}

	@Test
	public void sendsTypedTextAndIgnoresBlankInput() throws Exception {
		EditText input = (EditText) chat.findViewById(R.id.chat_edText);
		// Text made only of spaces and a newline is not sent: Backend still holds only the first
		// message.
		input.setText("  \n ");
		chat.goSend(null);
		idle();
		assertEquals(1, sent(conv).size());

		input.setText("Is it fixed yet?");
		chat.goSend(null);
		// The new row must match Backend and the adapter row at position 1; sending also clears
		// the input and plays the bubble sound.
		ChatInfo row = waitForRow(2);
		assertEquals("Is it fixed yet?", lastSent("text"));
		assertEquals("Is it fixed yet?", row.getChatMsg());
		assertEquals("user", row.getSenderType());
		assertEquals("Is it fixed yet?", ((TextView) row(chat, R.id.list_msg, 1).findViewById(R.id.chat_text)).getText().toString());
		assertEquals("", input.getText().toString());
		assertTrue(played(players));

		// a second send before the first answers keeps both texts
		input.setText("one");
		// Backend's index 2 is "one", since index 0 is the opening message, and the chat row at
		// index 2 must carry that message's server id.
		chat.goSend(null);
		input.setText("two");
		chat.goSend(null);
		assertEquals("two", waitForRow(4).getChatMsg());
		assertEquals("one", rows(app, "1001").get(2).getChatMsg());
		assertEquals(sent(conv).get(2).get("id"), rows(app, "1001").get(2).getMsgId());
	}

	@Test
	public void callBackSendsTheStoredNumberOrAsksForOne() throws Exception {
		// The call-back dialog names the stored phone number; sending it posts the number inside a
		// TEL marker to Backend and to the chat row.
		chat.goCall(null);
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) popup.findViewById(R.id.call_backReq_plz)).getText().toString().endsWith("0501234567"));
		popup.findViewById(R.id.send_btn).performClick();
		assertEquals("<[TEL:0501234567]>", waitForRow(2).getChatMsg());
		assertEquals("<[TEL:0501234567]>", lastSent("text"));

		// a send that fails after one that worked stores and shows nothing
		Backend.refuse("sendMessage.do", true);
		// Backend now refuses sendMessage.do; tasksAnswered waits until the refused request has
		// come back before counting.
		chat.goCall(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.send_btn).performClick();
		tasksAnswered();
		// Still two rows and two list entries: the refused send adds nothing.
		assertEquals(2, rows(app, "1001").size());
		assertEquals(2, ((ListView) chat.findViewById(R.id.list_msg)).getAdapter().getCount());

		// With no stored phone, the dialog's edit button opens settings on the phone field
		// instead.
		pref("cellNo", "");
		chat.goCall(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_phone).performClick();
		Intent settings = shadowOf(chat).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("phone", settings.getStringExtra("editableField"));
	}

	@Test
	public void locationIsSentWithAFixElseSettingsAreOffered() throws Exception {
		ShadowLocationManager location = shadowOf((LocationManager) chat.getSystemService(Context.LOCATION_SERVICE));
		// With GPS off, the location choice (button3) opens the alert titled with the GPS message
		// and sends nothing.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		chat.dialogUP(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
		assertEquals(chat.getString(R.string.gps_loc), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, sent(conv).size());

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on and a last known fix, Backend gets a GPS marker holding 32.08 and 34.78,
		// while the chat row shows "(Map)".
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(32.08);
		fix.setLongitude(34.78);
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		chat.dialogUP(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button3).performClick();
		assertEquals("(Map)", waitForRow(2).getChatMsg());
		assertEquals("<[GPS:32.08/34.78]>", lastSent("text"));
	}

	/** The gallery's content provider: a picked image's row names its file in the DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Path returned by every query; tests set it before each pick, and null gives a row with
		 * no path.
		 */
		static String file;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// One row that fills only the first column, so this works only when the caller asks
			// for a single column.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {file});
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return "image/png"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a file path that is missing gives no picture
	public void galleryPictureIsUploadedAndStored() throws Exception {
		// A real 8x8 PNG is written to the cache so the picked path decodes under native graphics.
		Gallery.file = new File(app.getCacheDir(), "pick.png").getPath();
		FileOutputStream out = new FileOutputStream(Gallery.file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ShadowContentResolver.registerProviderInternal("media", new Gallery());

		chat.dialogUP(null);
		// button2 picks from the gallery; the pick's result is fed back with a media-store image
		// URI.
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		ChatInfo row = waitForRow(2);
		assertEquals("(Image)", row.getChatMsg());
		assertEquals("picture", lastSent("type"));
		assertEquals(View.VISIBLE, row(chat, R.id.list_msg, 1).findViewById(R.id.img_send).getVisibility());
		// The row's image is drawn visible, and its stored bytes equal the picture bytes Backend
		// received.
		assertTrue(Arrays.equals(row.getSendingImg(), (byte[]) lastSent("pic")));

		// a picked document with no file path is read through its provider
		Gallery.file = null;
		// With a null path the image must be read through the input stream registered for this
		// document URI.
		Uri document = Uri.parse("content://media/document/image%3A8");
		shadowOf(app.getContentResolver()).registerInputStream(document, new FileInputStream(new File(app.getCacheDir(), "pick.png")));
		chat.dialogUP(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
		assertEquals("(Image)", waitForRow(3).getChatMsg());
	}

	@Test
	public void cancellingTheCropAppChoiceDeletesThePhoto() throws Exception {
		// Two crop apps are registered for the crop action, so after the photo returns the app
		// offers a choice in an alert dialog.
		Intent crop = new Intent("com.android.camera.action.CROP").setType("image/*");
		for (String name : new String[] {"crop.one", "crop.two"}) {
			ResolveInfo cropApp = new ResolveInfo();
			cropApp.activityInfo = new ActivityInfo();
			cropApp.activityInfo.packageName = name;
			cropApp.activityInfo.name = name + ".Crop";
			cropApp.activityInfo.applicationInfo = new ApplicationInfo();
			cropApp.activityInfo.applicationInfo.packageName = name;
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(crop, cropApp);
		}
		chat.dialogUP(null);
		// button1 takes a photo; the file is created by hand at the path the chat reads.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		File photo = new File(Environment.getExternalStorageDirectory(), "zalraVo.jpg");
		photo.getParentFile().mkdirs();
		new FileOutputStream(photo).close(); // the camera wrote it
		// The camera result carries no data; cancelling the crop choice must delete the photo
		// file.
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertFalse(photo.exists());
	}

	@Test
	public void endingNeedsARatingThenClosesAndAsksForTheTranscript() throws Exception {
		// The cross opens the rating dialog; ending with no rating animates the first image and
		// keeps the dialog showing.
		chat.findViewById(R.id.cross_btn).performClick();
		Dialog rating = ShadowDialog.getLatestDialog();
		rating.findViewById(R.id.terminate_btn).performClick();
		assertNotNull(rating.findViewById(R.id.image1).getAnimation());
		assertTrue(rating.isShowing());

		// Each rating image is tapped in turn and must report tag "1" afterwards.
		for (int image : new int[] {R.id.image1, R.id.image2, R.id.image4, R.id.image3}) { // each takes a touch
			tap(rating.findViewById(image));
			assertEquals("1", rating.findViewById(image).getTag());
		}
		// Facebook share: the sign-in stand-in is never signed in, so the chat asks to log in
		rating.findViewById(R.id.chkbx2).performClick();
		// Ending with the share box checked opens a login dialog instead of ending the
		// conversation.
		rating.findViewById(R.id.terminate_btn).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		assertNotNull(login.findViewById(R.id.approve_FB));
		login.findViewById(R.id.cancel_FB).performClick();

		// back on the chat nothing opens again until the cross; a transcript needs an email
		pref("email", "");
		controller.pause().resume();
		chat.findViewById(R.id.cross_btn).performClick();
		rating = ShadowDialog.getLatestDialog();
		// chkbx1 asks for the transcript; with no stored email, ending opens settings on the email
		// field and Backend keeps the conversation open.
		rating.findViewById(R.id.chkbx1).performClick();
		rating.findViewById(R.id.terminate_btn).performClick();
		Intent settings = shadowOf(chat).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals("email", settings.getStringExtra("editableField"));
		assertFalse((Boolean) Backend.conversation(conv).get("closed"));

		pref("email", "tom@example.com");
		controller.pause().resume();
		PollingManager.getInstance(app).stopAll(); // the screen went off: the timer stops all polling
		// With an email stored, ending from the dialog still on screen requests the transcript and
		// stores rating "3". It deletes the chat rows and the conversation row and finishes the
		// screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.terminate_btn).performClick();
		waitFor("transcript", () -> Backend.transcripts().contains(conv));
		assertEquals("3", Backend.conversation(conv).get("rating"));
		assertTrue(rows(app, "1001").isEmpty());
		DataManipulator dm = new DataManipulator(app);
		assertNull(dm.selectSingleRowFromConversationsTable("1001"));
		dm.close();
		assertTrue(chat.isFinishing());
	}

	@Test
	public void infoSideOpensTheCompanyWebsite() throws Exception {
		// The info button flips the view animator to child 1; the website click is retried until
		// it starts an ACTION_VIEW intent.
		tap(chat.findViewById(R.id.i_btn));
		assertEquals(1, ((ViewAnimator) chat.findViewById(R.id.viewFlipper)).getDisplayedChild());
		Intent web = waitFor("the website", () -> {
			chat.findViewById(R.id.ref_btn).performClick();
			return shadowOf(chat).getNextStartedActivity();
		});
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.avivtel.example/", web.getDataString());
	}

	@Test
	public void serverRefusalAfterTheAgentEndedStoresNothing() throws Exception {
		// The conversation is ended on Backend first, so both the text and the call-back below are
		// refused.
		Backend.endConversation(conv);
		((EditText) chat.findViewById(R.id.chat_edText)).setText("Still there?");
		chat.goSend(null);
		chat.goCall(null);
		ShadowDialog.getLatestDialog().findViewById(R.id.send_btn).performClick();
		tasksAnswered();
		// Backend keeps only the first message, and the screen shows one row and plays no bubble
		// sound.
		assertEquals(1, sent(conv).size());
		assertEquals(1, rows(app, "1001").size());
		assertEquals(1, ((ListView) chat.findViewById(R.id.list_msg)).getAdapter().getCount());
		assertFalse(played(players));
	}
}
