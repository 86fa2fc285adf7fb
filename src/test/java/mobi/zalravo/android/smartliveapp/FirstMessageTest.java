/*
 * Robolectric tests of the first-message screen and the sign-up it can lead to. A first message
 * creates a conversation on Backend and stores it in the conversations and chats tables. It then
 * opens the live chat and finishes the first-message screen. begin() runs the launcher once so
 * companies are loaded, then opens the screen with the extras a row tap passes. After each flow
 * Backend is queried for what the server received. Drafts live in the "BeginText" preferences and
 * the signed-up user in "setting_page_details".
 */
package mobi.zalravo.android.smartliveapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import mobi.zalravo.android.model.ChatInfo;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.stub.Backend;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 (first message), 9 (sign up) and 26 (push registration after sign-up). */
public class FirstMessageTest extends AppTest {

	/** The launcher loads the companies; then the first-message screen of the company, as a row tap opens it. */
	private BeginningConversationViewFliperActivity begin(String code) throws Exception {
		// Only the launcher's loading matters here; the intent it started is taken off the queue
		// but not followed.
		nextStarted(open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)));
		return open(BeginningConversationViewFliperActivity.class, new Intent(app, BeginningConversationViewFliperActivity.class)
				.putExtra("company", code).putExtra("lastActivity", "fastSearch"));
	}

	private static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	/** The chat the screen opens once the server took the first message. */
	private static void assertChatOpens(Activity begin) throws Exception {
		// The chat for company 1001 must be started and the first-message screen must be
		// finishing, so back does not return to it.
		Intent chat = nextStarted(begin);
		assertEquals(LiveChatWithCompany.class.getName(), chat.getComponent().getClassName());
		assertEquals("1001", chat.getStringExtra("company"));
		assertTrue(begin.isFinishing());
	}

	@Test
	public void firstMessageStartsTheConversationAndOpensTheChat() throws Exception {
		String device = registerDevice("Dana", "dana@mail.com", "0501234567");
		final BeginningConversationViewFliperActivity begin = begin("1001");
		assertEquals("Aviv Telecom", ((TextView) begin.findViewById(R.id.com_name_info)).getText().toString());
		// the info side's link opens the website that getCompanyInfo.do names
		Intent site = waitFor("the website", new Callable<Intent>() {
			public Intent call() {
				begin.findViewById(R.id.ref_btn).performClick();
				return shadowOf(begin).getNextStartedActivity();
			}
		});
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("https://www.avivtel.example/", site.getDataString());

		tap(begin.findViewById(R.id.back_btn_info)); // Done: the message side
		field(begin, R.id.text_view).setText("Is fibre available in Haifa?");
		tap(begin.findViewById(R.id.send_btn));
		assertChatOpens(begin);

		// lastConversation gives the newest conversation id for 1001; its record names the sending
		// device and lists the messages in order.
		Map<String, Object> conversation = Backend.conversation(Backend.lastConversation("1001"));
		assertEquals(device, conversation.get("device"));
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> messages = (List<Map<String, Object>>) conversation.get("messages");
		assertEquals("Is fibre available in Haifa?", messages.get(0).get("text"));
		DataManipulator dm = new DataManipulator(app);
		// The same text becomes the conversation row's last message and the single chat row, which
		// carries the server's conversation id and sender type "user".
		assertEquals("Is fibre available in Haifa?", dm.selectSingleRowFromConversationsTable("1001").getLastMsg());
		List<ChatInfo> chats = dm.selectCompanyRowsFromChatsTable("1001");
		dm.close();
		assertEquals(1, chats.size());
		assertEquals(conversation.get("id"), chats.get(0).getConversationId());
		assertEquals("user", chats.get(0).getSenderType());
	}

	@Test
	public void emptyMessageIsRefusedAndBackKeepsADraft() throws Exception {
		registerDevice("Dana", "dana@mail.com", "0501234567");
		BeginningConversationViewFliperActivity begin = begin("1001");
		// Sending an empty box animates the send button and creates nothing: no conversation on
		// Backend and no started screen, even after the looper runs.
		begin.sendMSG(null);
		assertNotNull(begin.findViewById(R.id.send_btn).getAnimation());
		idle();
		assertNull(Backend.lastConversation("1001"));
		assertNull(shadowOf(begin).getNextStartedActivity());

		field(begin, R.id.text_view).setText("My bill is wrong");
		// Leaving with text saves a draft; a new screen opened with the same intent restores it
		// into the box.
		begin.goFinish(null);
		assertTrue(begin.isFinishing());
		BeginningConversationViewFliperActivity again = open(BeginningConversationViewFliperActivity.class, begin.getIntent());
		assertEquals("My bill is wrong", field(again, R.id.text_view).getText().toString());
		// The restored draft is sent like typed text, and the chat opens.
		again.sendMSG(null);
		assertChatOpens(again);
		// sent: the draft is gone
		assertEquals("", app.getSharedPreferences("BeginText", 0).getString("1001", ""));
	}

	@Test
	public void unregisteredUserSignsUpAndTheFirstMessageGoesOn() throws Exception {
		// No device is registered here, so sending leads to sign-up instead of the server.
		BeginningConversationViewFliperActivity begin = begin("1001");
		field(begin, R.id.text_view).setText("Hello there");
		begin.sendMSG(null);
		// Sign-up is started for a result, so its intent is taken from the for-result record and
		// then opened with follow().
		ShadowActivity.IntentForResult forResult = shadowOf(begin).getNextStartedActivityForResult();
		shadowOf(begin).getNextStartedActivity(); // recorded as started too
		assertEquals(SignUPActivity.class.getName(), forResult.intent.getComponent().getClassName());
		final SignUPActivity signUp = follow(forResult.intent);

		// name required; a wrong email is refused; without an email the server gets placeholders
		signUp.goSignUp(null);
		// After an empty submit, the name field's hint turns into the empty-name message in red.
		EditText name = field(signUp, R.id.ed_text_name);
		assertEquals(app.getString(R.string.empty_userName), name.getHint().toString());
		assertEquals(Color.RED, name.getCurrentHintTextColor());
		name.setText("Dana");
		field(signUp, R.id.ed_text_email).setText("dana@");
		// An email with no domain raises the wrong-mail toast and the screen stays open.
		signUp.goSignUp(null);
		assertEquals(app.getString(R.string.wrong_mail), ShadowToast.getTextOfLatestToast());
		idle();
		assertFalse(signUp.isFinishing());
		field(signUp, R.id.ed_text_email).setText("");
		field(signUp, R.id.ed_text_telephone).setText("0501234567");
		// With a phone and no email this submit succeeds, but only after the server answers, hence
		// the wait for finishing.
		tap(signUp.findViewById(R.id.signUp_btn));
		waitFor("sign-up to finish", new Callable<Boolean>() {
			public Boolean call() {
				return signUp.isFinishing();
			}
		});

		// The result carries the new device token; the same token and the user's details are saved
		// with success "true".
		assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
		String device = shadowOf(signUp).getResultIntent().getStringExtra("deviceToken");
		final SharedPreferences prefs = app.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE);
		assertEquals("true", prefs.getString("success", null));
		assertEquals(device, prefs.getString("device", null));
		assertEquals("Dana", prefs.getString("name", null));
		assertEquals("0501234567", prefs.getString("cellNo", null));
		// The server's device record has the name but "???" for email and telephone, although a
		// phone number was typed.
		Map<String, String> sent = Backend.device(device);
		assertEquals("Dana", sent.get("name"));
		assertEquals("???", sent.get("email"));
		assertEquals("???", sent.get("telephone"));
		// push registration keeps an id
		waitFor("a push registration id", new Callable<Boolean>() {
			public Boolean call() {
				return !prefs.getString(MainActivity.PROPERTY_REG_ID, "").isEmpty();
			}
		});

		// Handing the sign-up result back to the first-message screen lets the pending message go
		// out under the new device.
		shadowOf(begin).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
		assertChatOpens(begin);
		assertEquals(device, Backend.conversation(Backend.lastConversation("1001")).get("device"));
	}
}
