/*
 * Drives MainActivity through its launcher and notification intents, then checks which activity it
 * starts next and which company rows DataManipulator holds afterwards. loadedCompanies repeats the
 * launcher start and reads back the stored codes. A test can therefore change a shared preference
 * between two starts and compare the directory each start stored.
 */
package mobi.zalravo.android.smartliveapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.zalravo.android.model.ServerCompany;
import mobi.zalravo.android.sql.DataManipulator;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void launcherLoadsTheRegionAndOpensFastSearch() throws Exception {
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		Intent next = nextStarted(main);
		assertEquals(FastSearchActivity.class.getName(), next.getComponent().getClassName());
		DataManipulator dm = new DataManipulator(app);
		// With no region preference set, the expected directory holds five companies, the same
		// count aFailedLoadKeepsTheStoredCompanies checks before and after its refused load.
		assertEquals(5, dm.selectAllFromCompaniesTable().size());
		dm.close();
	}

	@Test
	public void aFavouriteMakesTheStartOpenFavourites() throws Exception {
		DataManipulator dm = new DataManipulator(app);
		// One favourite stored before the start is enough to make MainActivity route to
		// FavouriteListActivity instead of FastSearchActivity.
		dm.insertToFavouritesCompaniesTable("1004", "Dagan Bank", "Accounts, cards and loans", "avatar-purple.png");
		dm.close();
		MainActivity main = open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class));
		assertEquals(FavouriteListActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	/** Starts the app from the launcher and gives the codes of the companies it stored. */
	private List<String> loadedCompanies() throws Exception {
		// The returned intent is discarded; only the rows this start stored are read back.
		nextStarted(open(MainActivity.class, new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)));
		DataManipulator dm = new DataManipulator(app);
		List<String> codes = new ArrayList<String>();
		for (ServerCompany company : dm.selectAllFromCompaniesTable())
			codes.add(company.getId());
		dm.close();
		return codes;
	}

	@Test
	public void regionPrefAndDemoNameChooseTheDirectory() throws Exception {
		app.getSharedPreferences("directory_url", Context.MODE_PRIVATE).edit().putString("region", "FR").commit();
		assertEquals(Arrays.asList("2001", "2002", "2003"), loadedCompanies());
		// The DEMO name is set while the FR region is still stored, yet the next start loads 9001
		// to 9003, so the name takes precedence over the region.
		app.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE).edit().putString("name", "DEMO Dana").commit();
		assertEquals(Arrays.asList("9001", "9002", "9003"), loadedCompanies());
	}

	@Test
	public void aFailedLoadKeepsTheStoredCompanies() throws Exception {
		assertEquals(5, loadedCompanies().size());
		app.getSharedPreferences("directory_url", Context.MODE_PRIVATE).edit().putString("region", "XX").commit(); // the server refuses it
		// Still five: the rows from the previous start survive a load that fails instead of being
		// cleared.
		assertEquals(5, loadedCompanies().size());
	}

	@Test
	public void notificationOpensTheChatOrConversations() throws Exception {
		Intent chat = nextStarted(open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("goto", "livechat").putExtra("company", "1001")));
		assertEquals(LiveChatWithCompany.class.getName(), chat.getComponent().getClassName());
		// The company extra of the notification intent is carried into the chat intent unchanged.
		assertEquals("1001", chat.getStringExtra("company"));
		// With the same company but goto set to conversations, the start routes to
		// ConversationActivity instead.
		Intent other = nextStarted(open(MainActivity.class, new Intent(app, MainActivity.class).putExtra("goto", "conversations").putExtra("company", "1001")));
		assertEquals(ConversationActivity.class.getName(), other.getComponent().getClassName());
	}
}
