/*
 * Checks background polling from end to end against Backend. Each test signs up and registers
 * companies under a host, then starts conversations. Backend then replies to a conversation or
 * ends it, and the test waits on the host's polling id list before it checks screens, stored chat
 * rows, unread counts and sound. The id list, read through ids and polledTo, is the point where
 * the test syncs with the polling thread. onTop decides which screen counts as in front, and each
 * test calls it first. LiveChatTest's static helpers create companies, sign up, start chats and
 * read stored rows.
 */
package mobi.zalravo.android.smartliveapp;

import static mobi.zalravo.android.smartliveapp.LiveChatTest.company;
import static mobi.zalravo.android.smartliveapp.LiveChatTest.row;
import static mobi.zalravo.android.smartliveapp.LiveChatTest.rows;
import static mobi.zalravo.android.smartliveapp.LiveChatTest.signUp;
import static mobi.zalravo.android.smartliveapp.LiveChatTest.startConversation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mobi.zalravo.android.model.ChatInfo;
import mobi.zalravo.android.model.ConversationCompany;
import mobi.zalravo.android.services.NotificationCenter;
import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.sql.DataManipulator;
import mobi.zalravo.android.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PollingTest extends AppTest {

	/**
	 * Filled by listenForSound with the media players the app creates, so LiveChatTest.played can
	 * tell afterwards whether a notification sound ran.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

	@Before
	public void signUpWithSound() throws Exception {
		// Hooked up before sign-up, so every player made from here on lands in players.
		LiveChatTest.listenForSound(app, players);
		signUp(this, "0501234567");
		// the count is kept in a singleton across tests: recount from this test's empty database
		NotificationCenter.getInstance().updateObservers(app);
	}

	/** Puts one of this app's screens on top of the running tasks, as Android does while it is in front. */
	private void onTop(Class<? extends Activity> screen) {
		// One task whose top activity is the given screen; setTasks replaces the shadow's whole
		// task list, so each call overrides the one before.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, screen);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/**
	 * Opens and closes its own handle for one read of the conversations row of a company code.
	 */
	private ConversationCompany conversation(String code) {
		DataManipulator dm = new DataManipulator(app);
		ConversationCompany c = dm.selectSingleRowFromConversationsTable(code);
		dm.close();
		return c;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The host's polling id list as a set; empty when the host has none. */
	private Set<String> ids(String host) {
		try {
			// Entries are joined by commas, so splitting into a set makes the compare ignore
			// order, e.g. "c1:m1,c2:m2" gives {c1:m1, c2:m2}; a host with no list makes the
			// chained call throw, and the catch below turns that into the empty set.
			return new HashSet<String>(Arrays.asList(PollingManager.getInstance(app).getUniqueIDList(host).split(",")));
		} catch (RuntimeException e) {
			return Collections.emptySet();
		}
	}

	/**
	 * Waits until the polling thread has rebuilt the host's id list to the expected ids, the last
	 * thing a poll does. The main thread is not run meanwhile, so the screens' reloads that the
	 * poll posted run after it and the test reads the database after it too.
	 */
	private void polledTo(String host, String... expected) throws InterruptedException {
		// With no expected ids this is the empty set, which matches a host whose list is gone, as
		// after a termination.
		Set<String> want = new HashSet<String>(Arrays.asList(expected));
		// At most 150 tries 100 ms apart, about 15 seconds; if it still differs, the assertEquals
		// below reports both sets.
		for (int i = 0; i < 150 && !want.equals(ids(host)); i++)
			Thread.sleep(100);
		assertEquals(want, ids(host));
	}

	@Test
	public void agentReplyReachesTheOpenChat() throws Exception {
		onTop(LiveChatWithCompany.class);
		company(app, "1001", "Aviv Telecom", "avivtel");
		// follow opens the chat screen that the intent from startConversation names.
		final LiveChatWithCompany chat = follow(startConversation(app, "1001", "My line is down"));
		String conv = Backend.lastConversation("1001");
		// agentReply returns the new message's id, which becomes the newest id in this
		// conversation's polling entry.
		String reply = Backend.agentReply(conv, "Dana", "hello");

		// Each entry is conversation:lastMessage, so the entry moving to the reply's id shows the
		// poll fetched it.
		polledTo("avivtel", conv + ":" + reply);
		// Two items, the user's opening message at 0 and the reply at 1.
		waitFor("the reply in the list", () -> ((ListView) chat.findViewById(R.id.list_msg)).getAdapter().getCount() == 2);
		assertEquals("hello", text(row(chat, R.id.list_msg, 1), R.id.chat_text));
		ChatInfo stored = rows(app, "1001").get(1);
		assertEquals("server", stored.getSenderType());
		assertEquals("Dana", stored.getAgentName());
		assertEquals("hello", stored.getChatMsg());
		// One unread on this conversation, and one unread conversation overall, counted on top of
		// the recount done in setup.
		assertEquals(Integer.valueOf(1), conversation("1001").getNotificationUnread());
		assertEquals(Integer.valueOf(1), NotificationCenter.getInstance().getNumberOfUnreadConversations());
		assertTrue(LiveChatTest.played(players));
	}

	@Test
	public void endFromTheServerOpensTheRatingDialog() throws Exception {
		onTop(LiveChatWithCompany.class);
		company(app, "1001", "Aviv Telecom", "avivtel");
		LiveChatWithCompany chat = follow(startConversation(app, "1001", "My line is down"));
		Backend.endConversation(Backend.lastConversation("1001"));

		// Ending a conversation drops it from the host's list, and here it was the only one, so
		// the list must empty.
		polledTo("avivtel");
		// Waits up to about 5 seconds for the end to raise the unread count; this loop never fails
		// on its own, and the dialog wait below does the checking.
		for (int i = 0; i < 50 && NotificationCenter.getInstance().getNumberOfUnreadConversations() == 0; i++)
			Thread.sleep(100);
		Dialog rating = waitFor("the rating dialog", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Only the rating dialog has terminate_btn; any other latest dialog yields null, so
			// waitFor keeps polling.
			return d != null && d.findViewById(R.id.terminate_btn) != null ? d : null;
		});
		assertTrue(rating.isShowing());
		assertEquals(View.INVISIBLE, chat.findViewById(R.id.yellow_bg_bottom).getVisibility());
	}

	@Test
	public void conversationsListIsRefreshedByPollingAndOpensTheChat() throws Exception {
		onTop(ConversationActivity.class);
		company(app, "1001", "Aviv Telecom", "avivtel");
		startConversation(app, "1001", "My line is down");
		final ConversationActivity screen = open(ConversationActivity.class);
		View row = row(screen, R.id.list_view, 0);
		assertEquals("Aviv Telecom", text(row, R.id.con_comp_name));
		assertEquals("My line is down", text(row, R.id.con_comp_name_description));
		// Before any reply the row's counter and the screen's counter are both blank.
		assertEquals("", text(row, R.id.con_notification_counter));
		assertEquals("", text(screen.getWindow().getDecorView(), R.id.conversations_notification_counter));

		String conv = Backend.lastConversation("1001");
		// The reply carries HTML tags, and the row is then expected to show the plain text "On
		// it".
		polledTo("avivtel", conv + ":" + Backend.agentReply(conv, "Dana", "On <b>it</b>"));
		waitFor("the row to show the reply", () -> text(row(screen, R.id.list_view, 0), R.id.con_notification_counter).equals("1"));
		assertEquals("On it", text(row(screen, R.id.list_view, 0), R.id.con_comp_name_description));
		assertEquals("1", text(screen.getWindow().getDecorView(), R.id.conversations_notification_counter));

		ListView list = (ListView) screen.findViewById(R.id.list_view);
		// Clicking the row must open the chat for company 1001, with "conversation" as the screen
		// it returns to.
		list.performItemClick(row(screen, R.id.list_view, 0), 0, 0);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(LiveChatWithCompany.class.getName(), next.getComponent().getClassName());
		assertEquals("1001", next.getStringExtra("company"));
		assertEquals("conversation", next.getStringExtra("lastActivity"));
	}

	@Test
	public void idListUnreadCountingAndTermination() throws Exception {
		// Neither chat screen is in front here, so only the data and the id list are checked.
		onTop(FastSearchActivity.class);
		// two companies served by one host share its polling list: "conversation:lastMessage,..."
		company(app, "1001", "Aviv Telecom", "device");
		company(app, "1004", "Dagan Bank", "device");
		startConversation(app, "1001", "My line is down");
		startConversation(app, "1004", "Card blocked");
		String aviv = Backend.lastConversation("1001"), dagan = Backend.lastConversation("1004");
		// Before any reply, each entry's last message is the id of the user's opening row.
		String daganId = dagan + ":" + rows(app, "1004").get(0).getMsgId();
		PollingManager polling = PollingManager.getInstance(app);
		polledTo("device", aviv + ":" + rows(app, "1001").get(0).getMsgId(), daganId);

		// 3 new messages, then 2 more: 5 unread, and each poll asks from the newest
		String last = null;
		for (String text : new String[] {"one", "two", "three"})
			last = Backend.agentReply(aviv, "Dana", text);
		// Another poll is started once the three replies are queued; the entry landing on the
		// third reply's id shows all three came in one go.
		polling.startAll();
		polledTo("device", aviv + ":" + last, daganId);
		assertEquals(Integer.valueOf(3), conversation("1001").getNotificationUnread());
		Backend.agentReply(aviv, "Dana", "four");
		last = Backend.agentReply(aviv, "Dana", "five");
		polling.startAll();
		polledTo("device", aviv + ":" + last, daganId);
		// Counts add up across polls: 3 + 2 = 5 unread, and 1 opening row + 5 replies = 6 stored
		// rows.
		assertEquals(Integer.valueOf(5), conversation("1001").getNotificationUnread());
		assertEquals("five", conversation("1001").getLastMsg());
		assertEquals(6, rows(app, "1001").size());

		// termination: one row, counted as unread, and the conversation leaves the polling list
		Backend.endConversation(aviv);
		polling.startAll();
		polledTo("device", daganId);
		List<ChatInfo> rows = rows(app, "1001");
		// 6 rows plus the single termination row make 7, so the termination row sits at index 6.
		assertEquals(7, rows.size());
		assertEquals(app.getString(R.string.termination_msg), rows.get(6).getChatMsg());
		assertTrue(rows.get(6).getIsTerminated());
		// The termination row counts as unread too: 5 + 1 = 6.
		assertEquals(Integer.valueOf(6), conversation("1001").getNotificationUnread());
		assertEquals(app.getString(R.string.termination_msg), conversation("1001").getLastMsg());
		// Ending one chat must not mark the other company's rows as terminated.
		assertFalse(rows(app, "1004").get(0).getIsTerminated());
		// the other chat on the host is still polled, with no restart
		polledTo("device", dagan + ":" + Backend.agentReply(dagan, "Eli", "still here"));
	}

	@Test
	public void aNewConversationResumesAStoppedHost() throws Exception {
		onTop(FastSearchActivity.class);
		company(app, "1001", "Aviv Telecom", "device");
		company(app, "1004", "Dagan Bank", "device");
		startConversation(app, "1001", "My line is down");
		// The reply below is queued while polling is stopped, so only a restart can pick it up.
		PollingManager.getInstance(app).stopAll(); // as the timer does while the app is not in front
		String aviv = Backend.lastConversation("1001");
		String reply = Backend.agentReply(aviv, "Dana", "hello");
		startConversation(app, "1004", "Card blocked");
		// Starting the second conversation must resume the host: the list holds the first chat's
		// reply id and the new chat's opening row id.
		polledTo("device", aviv + ":" + reply, Backend.lastConversation("1004") + ":" + rows(app, "1004").get(0).getMsgId());
	}

	@Test
	public void aChatClosedByTheUserLeavesTheOtherChatsPolled() throws Exception {
		onTop(FastSearchActivity.class);
		company(app, "1001", "Aviv Telecom", "device");
		company(app, "1004", "Dagan Bank", "device");
		Intent aviv = startConversation(app, "1001", "My line is down");
		startConversation(app, "1004", "Card blocked");
		// setup drives create, start and resume, so the chat is live before the user closes it.
		ActivityController<LiveChatWithCompany> chat = Robolectric.buildActivity(LiveChatWithCompany.class, aviv).setup();
		chat.get().findViewById(R.id.cross_btn).performClick();
		// The cross button opens the rating dialog, which ShadowDialog reports as the latest one.
		Dialog rating = ShadowDialog.getLatestDialog();
		rating.findViewById(R.id.image2).performClick();
		rating.findViewById(R.id.terminate_btn).performClick();
		waitFor("the chat to close", () -> chat.get().isFinishing());
		// Runs the rest of the lifecycle so the closed chat's teardown has happened before polling
		// is checked.
		chat.pause().stop().destroy();

		String dagan = Backend.lastConversation("1004");
		// After the user closes one chat, the host's list keeps only the other chat, and a reply
		// there still reaches it.
		polledTo("device", dagan + ":" + Backend.agentReply(dagan, "Eli", "hello"));
	}

	@Test
	public void closingOneDatabaseHandleLeavesAnotherOpen() {
		// Two separate handles on the same database; closing the first must not stop the second
		// from writing and reading.
		DataManipulator pollingThread = new DataManipulator(app), screen = new DataManipulator(app);
		pollingThread.close();
		screen.insertToCompaniesTable("1001", "Aviv Telecom", "", "avatar-blue.png", "avivtel", "true");
		assertEquals(1, screen.selectAllFromCompaniesTable().size());
		screen.close();
	}
}
