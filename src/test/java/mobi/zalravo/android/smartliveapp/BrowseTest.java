/*
 * Robolectric tests of the browsing screens. Fast Search's box filters companies by
 * case-insensitive name prefix. The Directory tab lists the region and routes a row tap by the
 * company's live status. The separate Search screen filters with the same rule. Each test reaches
 * Fast Search through start(), so the launcher has already loaded the company directory before any
 * list is read. names() runs idle() first, so the text set by setText has already refreshed the
 * adapter when rows are read.
 */
package mobi.zalravo.android.smartliveapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** A tall screen, so that every row of a region's list is on it. */
@Config(qualifiers = "w360dp-h1200dp")
public class BrowseTest extends AppTest {

	/** Starts the app from the launcher: with no favourite it loads the directory and settles on Fast Search. */
	private FastSearchActivity start() throws Exception {
		// A launcher ACTION_MAIN intent mirrors a cold start; follow() then brings up the screen
		// MainActivity started next, used here as FastSearchActivity.
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		return follow(nextStarted(main));
	}

	/** The names on the rows the list shows, the "not here" footer included. */
	static List<String> names(ListView lv) {
		// Only laid-out children are read, which is why the class forces a tall screen; idle()
		// first lets the latest filter reach the rows.
		idle();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
			names.add(((TextView) lv.getChildAt(i).findViewById(R.id.comp_name)).getText().toString());
		return names;
	}

	private static String started(Intent intent) {
		// The explicit component's class name, compared with the expected activity's getName().
		return intent.getComponent().getClassName();
	}

	@Test
	public void fastSearchListsCompaniesByPrefix() throws Exception {
		FastSearchActivity fast = start();
		EditText search = fast.findViewById(R.id.search_companys);
		ListView lv = fast.findViewById(R.id.list_view);
		View logo = fast.findViewById(R.id.sign_logo);
		String notHere = app.getString(R.string.not_here);
		// An empty box shows no rows at all, not even the footer, and the logo stays visible.
		assertEquals(Collections.emptyList(), names(lv));
		assertEquals(View.VISIBLE, logo.getVisibility());

		search.setText("av");
		// Two names start with "av"; the footer row is appended after them, so it sits at index 2,
		// which the click below uses.
		assertEquals(Arrays.asList("Aviv Telecom", "Avocado Insurance", notHere), names(lv));
		assertEquals(View.INVISIBLE, logo.getVisibility());
		lv.getChildAt(2).performClick();
		assertEquals(AddComapanyActivity.class.getName(), started(nextStarted(fast)));

		// Called directly with a null View; it must empty the box and bring back the empty list
		// and the visible logo.
		fast.clearSearch(null);
		assertEquals("", search.getText().toString());
		assertEquals(Collections.emptyList(), names(lv));
		assertEquals(View.VISIBLE, logo.getVisibility());
	}

	@Test
	public void prefixMatchIgnoresCaseAndSkipsShorterNames() throws Exception {
		FastSearchActivity fast = start();
		EditText search = fast.findViewById(R.id.search_companys);
		ListView lv = fast.findViewById(R.id.list_view);
		String notHere = app.getString(R.string.not_here);
		// Upper case and the space still match, since matching ignores case and compares from the
		// start of the name.
		search.setText("AVIV t");
		assertEquals(Arrays.asList("Aviv Telecom", notHere), names(lv));
		// One character past the full name: no company name is that long, so only the footer
		// remains.
		search.setText("Aviv Telecoms");
		assertEquals(Arrays.asList(notHere), names(lv));
		// A word from the middle of a name does not match, because only the prefix is compared.
		search.setText("Telecom");
		assertEquals(Arrays.asList(notHere), names(lv));

		// the Search screen keeps its own copy of the rule
		SearchActivity screen = open(SearchActivity.class);
		EditText text = screen.findViewById(R.id.search_bar_ed);
		ListView list = screen.findViewById(R.id.lv_list);
		// The Search screen must agree: mixed case matches, and a query longer than the whole name
		// leaves the footer alone.
		text.setText("dAGAN BANK");
		assertEquals(Arrays.asList("Dagan Bank", notHere), names(list));
		text.setText("Dagan Bank Ltd");
		assertEquals(Arrays.asList(notHere), names(list));
	}

	@Test
	public void directoryListsTheRegionAndChecksAvailability() throws Exception {
		// The device token returned here is expected in the invite intent, with a logged-in status
		// of "true".
		String device = registerDevice("Dana", "dana@example.com", "0501234567");
		FastSearchActivity fast = start();
		fast.findViewById(R.id.directory_tab).performClick();
		DirectoryActivity dir = follow(nextStarted(fast));
		ListView lv = dir.findViewById(R.id.list_view);
		// The Directory lists all five companies of the region and, unlike both searches, adds no
		// footer.
		assertEquals(Arrays.asList("Aviv Telecom", "Avocado Insurance", "Carmel Electric", "Dagan Bank", "Negev Water"), names(lv));
		// Row 0 is live and labelled "Live"; row 2 is not live and its status text is empty.
		assertEquals("Live", ((TextView) lv.getChildAt(0).findViewById(R.id.comp_status)).getText().toString());
		assertEquals("", ((TextView) lv.getChildAt(2).findViewById(R.id.comp_status)).getText().toString());

		// not live: straight to the invite screen, with the stored device
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		// The tap on position 2 reached company 1003, which is not live, so the invite screen
		// starts with no server check.
		Intent invite = nextStarted(dir);
		assertEquals(InviteNonLiveProvider.class.getName(), started(invite));
		assertEquals("1003", invite.getStringExtra("company"));
		assertEquals("directory", invite.getStringExtra("lastActivity"));
		assertEquals(device, invite.getStringExtra("deviceToken"));
		assertEquals("true", invite.getStringExtra("userLoginStatus"));

		// live and available: the first-message screen once the server said so
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// Company 1001 at row 0 is live, so its tap ends on the first-message screen instead of
		// the invite screen.
		Intent first = nextStarted(dir);
		assertEquals(BeginningConversationViewFliperActivity.class.getName(), started(first));
		assertEquals("1001", first.getStringExtra("company"));

		// Here the search field acts as a button that opens the separate Search screen.
		dir.findViewById(R.id.search_companys).performClick();
		assertEquals(SearchActivity.class.getName(), started(nextStarted(dir)));
	}

	@Test
	public void searchScreenFiltersAndItsPlusAndCross() throws Exception {
		start();
		SearchActivity screen = open(SearchActivity.class);
		EditText text = screen.findViewById(R.id.search_bar_ed);
		ListView lv = screen.findViewById(R.id.lv_list);
		ImageView plusCross = screen.findViewById(R.id.croos_plus_btn);
		String notHere = app.getString(R.string.not_here);
		List<String> all = Arrays.asList("Aviv Telecom", "Avocado Insurance", "Carmel Electric", "Dagan Bank", "Negev Water", notHere);
		// With no text, the Search screen lists every company plus the footer, unlike Fast Search,
		// which starts empty.
		assertEquals(all, names(lv));

		// With tag "0" the button is a plus and opens the add-company screen.
		plusCross.performClick();
		assertEquals(AddComapanyActivity.class.getName(), started(nextStarted(screen)));

		text.setText("ca");
		assertEquals(Arrays.asList("Carmel Electric", notHere), names(lv));
		// Typing turns it into a cross tagged "1"; a click then clears the text instead of opening
		// a screen.
		assertEquals("1", plusCross.getTag().toString());
		plusCross.performClick();
		assertEquals("", text.getText().toString());
		assertEquals("0", plusCross.getTag().toString());
		// The plus state is checked through the drawable's source resource id, not only through
		// the tag.
		assertEquals(R.drawable.plus_btn, org.robolectric.Shadows.shadowOf(plusCross.getDrawable()).getCreatedFromResId());
		assertEquals(all, names(lv));
		// deleting the text shows every company and the plus button too
		text.setText("ca");
		// Clearing by editing rather than by the cross must reset the list and the tag the same
		// way.
		text.setText("");
		assertEquals(all, names(lv));
		assertEquals("0", plusCross.getTag().toString());
	}
}
