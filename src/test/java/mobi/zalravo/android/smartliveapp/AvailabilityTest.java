/*
 * Robolectric tests of the company-availability flow against the Backend stub, which AppTest
 * resets before each test. start() launches MainActivity as the launcher would and waits for it to
 * start its next screen. tap() skips the list and runs CheckLiveNonLive on one stored company,
 * returning the intent of the screen that check starts. The tests cover live, offline and
 * invitable companies, the offline screen's texts, inviting with and without a registered device,
 * and suggesting a new company. Backend.suggestions() holds what the server received, and waitFor
 * polls it while background tasks finish.
 */
package mobi.zalravo.android.smartliveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.Map;
import java.util.concurrent.Callable;

import mobi.zalravo.android.dialog.InviteCompanyDialog;
import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.services.FBPost;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.stub.Backend;
import mobi.zalravo.android.utils.CheckLiveNonLive;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 (availability), 24 (offline screen), 23 (invite a company) and 22 (suggest a company). */
public class AvailabilityTest extends AppTest {

	/** Starts the app as the launcher does, so the region's companies are loaded; returns the host of the row taps. */
	private MainActivity start() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		// The intent itself is not used; popping it from the queue means later nextStarted calls
		// see only the screens the taps start.
		nextStarted(main);
		return main;
	}

	/** What a row tap does: the availability check for the company; returns the screen it opens. */
	private Intent tap(Activity host, String code) throws Exception {
		DataManipulator dm = new DataManipulator(app);
		// Reads the row that start() loaded into the local companies table.
		ServerCompany company = dm.selectSingleRowFromCompaniesTable(code);
		dm.close();
		new CheckLiveNonLive(host, "fastSearch", company);
		// nextStarted pops the intent from the host's started queue, so consecutive taps on the
		// same host each return their own screen.
		return nextStarted(host);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void assertScreen(Class<?> expected, Intent intent) {
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void tappingACompanyOpensTheScreenOfItsState() throws Exception {
		// Registered before the taps so the invite screen gets this device id.
		String device = registerDevice("Dana", "dana@mail.com", "0501234567");
		MainActivity main = start();

		// Per these assertions, the stub serves 1001 as live, 1002 as offline with hours and 1003
		// as a company to invite.
		Intent live = tap(main, "1001");
		assertScreen(BeginningConversationViewFliperActivity.class, live);
		assertEquals("1001", live.getStringExtra("company"));
		assertEquals("fastSearch", live.getStringExtra("lastActivity"));

		Intent offline = tap(main, "1002");
		assertScreen(OfflineCompany.class, offline);
		assertEquals("Sun-Thu 09:00-17:00", offline.getStringExtra("hours"));
		OfflineCompany screen = follow(offline);
		assertEquals("Avocado Insurance", text(screen, R.id.comapny_name_name));
		assertEquals("Sun-Thu 09:00-17:00", text(screen, R.id.comming_soon));

		Intent invite = tap(main, "1003");
		assertScreen(InviteNonLiveProvider.class, invite);
		assertEquals(device, invite.getStringExtra("deviceToken"));

		DataManipulator dm = new DataManipulator(app);
		// Once a conversation with 1001 is stored, the same check opens the chat screen instead of
		// the first-message one.
		dm.insertToConversationsTable(new ConversationCompany(dm.selectSingleRowFromCompaniesTable("1001"), 0, "hello"));
		dm.close();
		assertScreen(LiveChatWithCompany.class, tap(main, "1001"));
	}

	@Test
	public void offlineScreenSaysNoInformationWithoutHoursAndUnknownCompaniesAreOffline() throws Exception {
		MainActivity main = start();
		// Offline with no hours, so the offline screen shows "no information".
		Backend.setAvailable("1004", false, null);
		Intent offline = tap(main, "1004");
		assertScreen(OfflineCompany.class, offline);
		OfflineCompany screen = follow(offline);
		assertEquals("Dagan Bank", text(screen, R.id.comapny_name_text));
		assertEquals("no information", text(screen, R.id.comming_soon));

		// the server does not know the company (success false): the offline screen, without hours
		new CheckLiveNonLive(main, "directory", new ServerCompany("1099", "Gone Ltd", "", "avatar-red.png", "avivtel", true));
		// nextStarted has already popped the 1004 screen, so this is the intent from the 1099
		// check.
		Intent unknown = nextStarted(main);
		assertScreen(OfflineCompany.class, unknown);
		assertNull(unknown.getStringExtra("hours"));
	}

	@Test
	public void registeredUserInvitesACompanyAndIsThanked() throws Exception {
		String device = registerDevice("Dana", "dana@mail.com", "0501234567");
		final InviteNonLiveProvider invite = follow(tap(start(), "1003"));
		assertEquals("Carmel Electric", text(invite, R.id.comapny_name_text));
		((TextView) invite.findViewById(R.id.text_view_view)).setText("Please open a live chat");
		// sharing is ticked, but the Facebook stand-in is never signed in: nothing is posted, the invitation goes
		invite.findViewById(R.id.check_btn_non_live).performClick();
		assertFalse(new FBPost().canPost());
		// sendMSG is the send button's handler, called directly with no view.
		invite.sendMSG(null);

		// Polls until the stub has recorded a suggestion, then returns the first one.
		Map<String, String> sent = waitFor("the invitation", new Callable<Map<String, String>>() {
			public Map<String, String> call() {
				return Backend.suggestions().isEmpty() ? null : Backend.suggestions().get(0);
			}
		});
		assertEquals(device, sent.get("device"));
		assertEquals("1003", sent.get("company"));
		assertEquals("Please open a live chat", sent.get("experience"));
		// The latest dialog may be another kind while the request runs, so only an
		// InviteCompanyDialog ends the wait.
		Dialog thanks = waitFor("the thanks dialog", new Callable<Dialog>() {
			public Dialog call() {
				return ShadowDialog.getLatestDialog() instanceof InviteCompanyDialog ? ShadowDialog.getLatestDialog() : null;
			}
		});
		assertTrue(thanks.isShowing());
		thanks.findViewById(R.id.later_btn).performClick();
		// Closing the thanks dialog with "later" also finishes the invite screen.
		assertTrue(invite.isFinishing());
	}

	@Test
	public void unregisteredUserSignsUpBeforeInviting() throws Exception {
		// No device is registered in this test, so sending must go through sign-up first.
		InviteNonLiveProvider invite = follow(tap(start(), "1005"));
		((TextView) invite.findViewById(R.id.text_view_view)).setText("Join please");
		invite.sendMSG(null);
		ShadowActivity.IntentForResult signUp = shadowOf(invite).getNextStartedActivityForResult();
		// The for-result start also appears in the plain started list; popping it keeps that list
		// empty.
		shadowOf(invite).getNextStartedActivity(); // recorded as started too
		assertScreen(SignUPActivity.class, signUp.intent);
		idle();
		// The idle shows that no invitation leaves while sign-up is pending.
		assertTrue(Backend.suggestions().isEmpty());

		// sign-up answers with the new device; the next tap sends the invitation with it
		String device = registerDevice("Dana", "", "");
		// Delivers the result that SignUPActivity returns on success, with the id under
		// deviceToken, as if that screen had finished.
		shadowOf(invite).receiveResult(signUp.intent, Activity.RESULT_OK, new Intent().putExtra("deviceToken", device));
		invite.sendMSG(null);
		waitFor("the invitation", new Callable<Boolean>() {
			public Boolean call() {
				return !Backend.suggestions().isEmpty();
			}
		});
		assertEquals(device, Backend.suggestions().get(0).get("device"));
		assertEquals("1005", Backend.suggestions().get(0).get("company"));
	}

	@Test
	public void suggestingACompanyNeedsItsName() throws Exception {
		final AddComapanyActivity add = open(AddComapanyActivity.class);
		// With every field empty, the suggestion is refused with a toast, and after the idle
		// nothing has reached the stub.
		add.goDone(null);
		assertEquals(app.getString(R.string.empty_company_name), ShadowToast.getTextOfLatestToast());
		idle();
		assertTrue(Backend.suggestions().isEmpty());

		((TextView) add.findViewById(R.id.ed_invite_comp)).setText("Galil Dairy");
		((TextView) add.findViewById(R.id.ed_invite_web)).setText("www.galil.example");
		((TextView) add.findViewById(R.id.ed_invite_share_exp)).setText("Great cheese, slow support");
		add.goDone(null);
		Map<String, String> sent = waitFor("the suggestion", new Callable<Map<String, String>>() {
			public Map<String, String> call() {
				return Backend.suggestions().isEmpty() ? null : Backend.suggestions().get(0);
			}
		});
		// The three typed fields reach the server as name, url and experience.
		assertEquals("Galil Dairy", sent.get("name"));
		assertEquals("www.galil.example", sent.get("url"));
		assertEquals("Great cheese, slow support", sent.get("experience"));
		// Waits until the thanks dialog is actually showing, not only created.
		waitFor("the thanks dialog", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof InviteCompanyDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}
}
