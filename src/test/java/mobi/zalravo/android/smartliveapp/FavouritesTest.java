/*
 * Robolectric tests of favourites. Starring a company in a list writes it to the favourites table.
 * The Favourites tab lists those rows and opens either the first-message screen or an existing
 * chat. Every tab screen shows a badge counting conversations with unread messages. Screens share
 * state only through the app's database, read and written here with DataManipulator, and through
 * NotificationCenter, whose observers are the open tab activities. A star is checked by its tag
 * together with its drawable, because tag "0" alone does not tell the invite icon from the plain
 * star.
 */
package mobi.zalravo.android.smartliveapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.zalravo.android.model.Company;
import mobi.zalravo.android.services.NotificationCenter;
import mobi.zalravo.android.sql.DataManipulator;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A tall screen, so that every row of a region's list is on it. */
@Config(qualifiers = "w360dp-h1200dp")
public class FavouritesTest extends AppTest {

	/** Starts the app from the launcher: with no favourite it loads the directory and settles on Fast Search. */
	private FastSearchActivity start() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		return follow(nextStarted(main));
	}

	/**
	 * Collects the table's ids in the order the table returns them, with one DataManipulator
	 * opened and closed per call.
	 */
	private List<String> favouriteIds() {
		DataManipulator dm = new DataManipulator(app);
		List<String> ids = new ArrayList<String>();
		for (Company company : dm.selectAllFromFavouritesCompaniesTable())
			ids.add(company.getId());
		dm.close();
		return ids;
	}

	private static View row(ListView lv, int position) {
		idle();
		// Converts an adapter position to a child index by subtracting the first visible position;
		// for example, position 4 with row 0 on top gives child 4.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static ImageView star(ListView lv, int position) {
		return (ImageView) row(lv, position).findViewById(R.id.star_icon);
	}

	/** The star's tag and drawable, e.g. "1 favsel". */
	private static String state(ImageView star) {
		int image = shadowOf(star.getDrawable()).getCreatedFromResId();
		// Maps the three known drawables to short names and prints any other resource id as its
		// number, so a wrong icon shows in the failure message.
		String name = image == R.drawable.favsel ? "favsel" : image == R.drawable.fav ? "fav" : image == R.drawable.invite_text ? "invite_text" : "" + image;
		return star.getTag() + " " + name;
	}

	private void conversation(String id, String name, String unread) {
		DataManipulator dm = new DataManipulator(app);
		// Writes a conversation row for the company; the unread count is passed as a string, as
		// the table method takes it.
		dm.insertToConversationsTable(id, name, "", "avatar-blue.png", unread, "hello");
		dm.close();
	}

	@Test
	public void starredCompanyIsAFavouriteThatOpensItsChat() throws Exception {
		FastSearchActivity fast = start();
		((EditText) fast.findViewById(R.id.search_companys)).setText("aviv");
		// With the typed prefix only company 1001 matches, so its row is at position 0, ahead of
		// the footer.
		ListView found = fast.findViewById(R.id.list_view);
		star(found, 0).performClick();
		assertEquals(Arrays.asList("1001"), favouriteIds());

		fast.findViewById(R.id.fav_tab).performClick();
		// The Favourites tab is its own activity, brought up from the intent the tab click
		// started.
		FavouriteListActivity favourites = follow(nextStarted(fast));
		ListView lv = favourites.findViewById(R.id.list_view);
		assertEquals(1, lv.getChildCount());
		assertEquals("Aviv Telecom", ((TextView) row(lv, 0).findViewById(R.id.fav_comp_name)).getText().toString());

		// no conversation yet: the first-message screen
		lv.performItemClick(row(lv, 0), 0, 0);
		// There is no conversation row for 1001 yet, so the tap opens the first-message screen.
		Intent first = nextStarted(favourites);
		assertEquals(BeginningConversationViewFliperActivity.class.getName(), first.getComponent().getClassName());
		assertEquals("1001", first.getStringExtra("company"));
		// with a conversation: its chat
		conversation("1001", "Aviv Telecom", "0");
		// After a conversation row is stored, the same tap opens the live chat for the same
		// company.
		lv.performItemClick(row(lv, 0), 0, 0);
		Intent chat = nextStarted(favourites);
		assertEquals(LiveChatWithCompany.class.getName(), chat.getComponent().getClassName());
		assertEquals("1001", chat.getStringExtra("company"));

		// the status icon removes it
		row(lv, 0).findViewById(R.id.fav_status).performClick();
		// The status icon on a favourite row removes it: the table empties and, after idle(), the
		// list has no rows.
		assertEquals(0, favouriteIds().size());
		idle();
		assertEquals(0, lv.getChildCount());
	}

	@Test
	public void starStatesFollowLiveAndFavourite() throws Exception {
		start();
		// Favourites are inserted directly before DirectoryActivity opens, so its adapter finds
		// them when it first draws the stars.
		DataManipulator dm = new DataManipulator(app);
		dm.insertToFavouritesCompaniesTable("1001", "Aviv Telecom", "Mobile, internet and TV", "avatar-blue.png");
		dm.insertToFavouritesCompaniesTable("1005", "Negev Water", "Water supply and bills", "avatar-teal.png");
		dm.close();
		DirectoryActivity dir = open(DirectoryActivity.class);
		ListView lv = dir.findViewById(R.id.list_view);
		// Only the live-and-favourite case gets tag 1 and favsel; the non-live favourite 1005 at
		// row 4 still shows plain fav.
		assertEquals("1 favsel", state(star(lv, 0)));    // live, favourite
		assertEquals("0 fav", state(star(lv, 1)));       // live, not favourite
		assertEquals("0 invite_text", state(star(lv, 2))); // not live, not favourite
		assertEquals("0 fav", state(star(lv, 4)));       // not live, favourite

		// In this order: the non-live star changes nothing, row 1 (1002) is added and row 0 (1001)
		// is removed, leaving 1005 then 1002 in table order.
		star(lv, 2).performClick(); // a non-live company can't be starred
		star(lv, 1).performClick(); // star
		star(lv, 0).performClick(); // unstar
		assertEquals(Arrays.asList("1005", "1002"), favouriteIds());
		assertEquals("1 favsel", state(star(lv, 1)));
		assertEquals("0 fav", state(star(lv, 0)));

		// kept: a new screen draws the same stars
		ListView again = ((DirectoryActivity) open(DirectoryActivity.class)).findViewById(R.id.list_view);
		// A fresh DirectoryActivity rebuilds its stars from the table, so these checks show the
		// clicks were stored and not only drawn.
		assertEquals("0 fav", state(star(again, 0)));
		assertEquals("1 favsel", state(star(again, 1)));
		assertEquals("0 invite_text", state(star(again, 2)));
	}

	@Test
	public void tabBadgeCountsConversationsWithUnreadMessages() throws Exception {
		// Two of the three conversations have unread messages, so every badge must read 2:
		// conversations are counted, not messages, which would give 4.
		conversation("1001", "Aviv Telecom", "3");
		conversation("1002", "Avocado Insurance", "0");
		conversation("1004", "Dagan Bank", "1");
		// All four tab screens are open at once, so a single updateObservers call must reach each
		// of them.
		List<Activity> tabs = Arrays.<Activity>asList(open(FastSearchActivity.class), open(DirectoryActivity.class),
				open(FavouriteListActivity.class), open(ConversationActivity.class));
		// Badges change only after NotificationCenter notifies its observers and the looper runs.
		NotificationCenter.getInstance().updateObservers(app);
		idle();
		for (Activity tab : tabs)
			assertEquals(tab.getClass().getSimpleName(), "2", ((TextView) tab.findViewById(R.id.conversations_notification_counter)).getText().toString());

		// Rewriting both rows with unread "0" must leave no unread conversation, and the badge
		// then shows empty text rather than "0".
		conversation("1001", "Aviv Telecom", "0");
		conversation("1004", "Dagan Bank", "0");
		NotificationCenter.getInstance().updateObservers(app);
		idle();
		for (Activity tab : tabs)
			assertEquals(tab.getClass().getSimpleName(), "", ((TextView) tab.findViewById(R.id.conversations_notification_counter)).getText().toString());
	}
}
