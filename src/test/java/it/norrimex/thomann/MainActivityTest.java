/*
 * Robolectric tests of the start screen, run against a local catalog server. They cover the
 * configuration check and its stored timestamp, the one-time notice, and rebuilding the category
 * index when the structure hash changes. They also cover the version cut-off, live search and what
 * each kind of result opens, and how the device locale picks the lang parameter. Helpers launch
 * the activity, wait for the category list to fill, read the shared preferences and find shown
 * dialogs by their title.
 */
package it.norrimex.thomann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import catalogserver.CatalogServer;
import it.norrimex.thomann.listviewobjects.Category;
import it.norrimex.thomann.listviewobjects.Product;
import it.norrimex.thomann.utils.DownloadJSONAsync;
import it.norrimex.thomann.utils.ImageCachedDownloader;
import it.norrimex.thomann.utils.ThomannLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private CatalogServer server;

	@Before
	public void startServer() throws Exception {
		server = CatalogServer.start();
	}

	private static MainActivity launch() {
		// setup() takes the activity through create and resume, so the configuration check has
		// already started when this returns.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static MainActivity launchLoaded() throws Exception {
		MainActivity a = launch();
		// The adapter is null until the list is filled the first time, so both null and empty mean
		// not loaded yet.
		Wait.until(() -> list(a, R.id.mainCategoryListView) != null && !list(a, R.id.mainCategoryListView).isEmpty());
		return a;
	}

	private static ListAdapter list(MainActivity a, int id) {
		return ((ListView) a.findViewById(id)).getAdapter();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(Cfg.PREFS_NAME, 0);
	}

	private static JSONObject fetch(String query) throws Exception {
		// Blocks on get(), so a test can compare against what the server serves.
		return (JSONObject) new DownloadJSONAsync().execute(Cfg.API_URL + query).get();
	}

	private static List<Dialog> dialogsTitled(int title) {
		List<Dialog> ret = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Dialogs are matched by their shown title against a string resource. Every dialog
			// ever shown is scanned, so repeats of the same dialog are all counted.
			if (RuntimeEnvironment.getApplication().getString(title).equals(shadowOf(d).getTitle())) {
				ret.add(d);
			}
		}
		return ret;
	}

	@Test
	public void firstLaunchShowsTheNoticeOnceAndChecksTheConfiguration() throws Exception {
		launchLoaded();
		assertEquals(1, dialogsTitled(R.string.alert_official_app_title).size());
		// The very first request is the configuration check, sent with the default lang of gb.
		assertEquals("/thomann/?cfg&lang=gb", server.requests().get(0));
		// After the first launch the notice flag is stored, and lastcfgupdate holds the time of
		// this check, within a minute.
		assertTrue(prefs().getBoolean("officialAppAdv", false));
		assertTrue(System.currentTimeMillis() - prefs().getLong("lastcfgupdate", 0) < 60000);

		// within 24 hours: no notice, nothing fetched, the list comes from the index
		int requests = server.requests().size();
		MainActivity again = launch();
		// The three top-level categories come from the stored index.
		assertEquals(3, list(again, R.id.mainCategoryListView).getCount());
		// The count stays 1: the earlier notice is still among the shown dialogs, and no new one
		// was added.
		assertEquals(1, dialogsTitled(R.string.alert_official_app_title).size());
		// The unchanged log size proves the second launch sent no request.
		assertEquals(requests, server.requests().size());
	}

	@Test
	public void outdatedVersionOnlyOffersTheStorePage() throws Exception {
		// A minimum version of 2 makes the check end in the end-of-life dialog.
		server.setMinAppVersion(2);
		MainActivity a = launch();
		Wait.until(() -> !dialogsTitled(R.string.version_eol_title).isEmpty());
		((AlertDialog) dialogsTitled(R.string.version_eol_title).get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		// The positive button opens the market link for this app's package and finishes the
		// activity.
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=it.norrimex.thomann", store.getDataString());
		assertTrue(a.isFinishing());
		// No adapter was ever set, and the configuration check was the only request.
		assertNull(list(a, R.id.mainCategoryListView));
		assertEquals(1, server.requests().size());
	}

	@Test
	public void emptyIndexIsDownloadedWithItsIconsAndListed() throws Exception {
		MainActivity a = launchLoaded();
		// The index build shows its progress dialog once per phase; the maxima are read in the
		// order they were shown.
		List<Integer> phases = new ArrayList<Integer>();
		for (Dialog d : dialogsTitled(R.string.building_catalog_index_title)) {
			phases.add(((ProgressDialog) d).getMax());
		}
		assertEquals(Arrays.asList(12, 100, 9), phases);
		// The stored structure hash now matches the server's, and later checks compare against it.
		assertEquals(fetch("?cfg").getString("structmd5"), prefs().getString("structmd5", null));

		// Every category with a non-null imgurl must leave exactly one cached icon named after its
		// url's md5. The cache must hold nothing else.
		JSONObject categories = fetch("?fullcat").getJSONObject("categories");
		Set<String> icons = new HashSet<String>();
		for (Iterator<String> ids = categories.keys(); ids.hasNext();) {
			JSONObject c = categories.getJSONObject(ids.next());
			if (!c.isNull("imgurl")) {
				icons.add(ImageCachedDownloader.md5(c.getString("imgurl")) + ".png");
			}
		}
		assertEquals(icons, new HashSet<String>(Arrays.asList(a.getCacheDir().list())));

		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list(a, R.id.mainCategoryListView).getCount(); i++) {
			labels.add(((Category) list(a, R.id.mainCategoryListView).getItem(i)).getLabel());
		}
		// Only the three top-level categories are listed, in this order.
		assertEquals(Arrays.asList("Drums and Percussion", "Guitars and Basses", "Keys"), labels);
	}

	private List<String> searchRows(MainActivity a) {
		ListView results = a.findViewById(R.id.searchProductList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < results.getAdapter().getCount(); i++) {
			// Each row is built fresh with no convertView and read as "title: type".
			View row = results.getAdapter().getView(i, null, results);
			rows.add(((TextView) row.findViewById(R.id.txtTitle)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.txtType)).getText());
		}
		return rows;
	}

	@Test
	public void typingSearchesAndClearingBringsTheCategoriesBack() throws Exception {
		MainActivity a = launchLoaded();
		TextView search = a.findViewById(R.id.edSearch);
		// Setting the text is enough to start a query, with no other action.
		search.setText("synth");
		Wait.until(() -> !list(a, R.id.searchProductList).isEmpty());
		assertTrue(server.requests().contains("/thomann/?q=synth&lang=gb"));
		// The rows come in this order: the category, then the entry that searches everything for
		// the term, then the products.
		assertEquals(Arrays.asList("Synthesizers: Category", "synth: Search in all products",
				"Lumenta Polysynth 37: Product", "Synthwerk Mono Bass Synth: Product"), searchRows(a));
		assertEquals(View.GONE, a.findViewById(R.id.mainCategoryListView).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchProductList).getVisibility());

		// Clearing the text swaps the lists back at once, with no wait, and empties the results.
		search.setText("");
		assertEquals(View.VISIBLE, a.findViewById(R.id.mainCategoryListView).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.searchProductList).getVisibility());
		assertTrue(list(a, R.id.searchProductList).isEmpty());
	}

	private static Intent click(MainActivity a, int position) throws Exception {
		ListView results = a.findViewById(R.id.searchProductList);
		// performItemClick with a null view reaches the item click listener. The started activity
		// is then waited for, since some results fetch data before opening.
		results.performItemClick(null, position, 0);
		Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void searchResultsOpenTheProductOrAListing() throws Exception {
		MainActivity a = launchLoaded();
		((TextView) a.findViewById(R.id.edSearch)).setText("synth");
		Wait.until(() -> !list(a, R.id.searchProductList).isEmpty());

		// Row 2 is a product: its details are fetched with pid= before the product screen opens.
		Intent product = click(a, 2);
		assertEquals(ProductInfoActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("Lumenta Polysynth 37", product.<Product>getParcelableExtra("product").getName());
		assertTrue(server.requests().contains("/thomann/?pid=lumenta_polysynth_37.htm&lang=gb"));

		// Row 0, a category, opens the listing with its id and isSearch set.
		Intent category = click(a, 0);
		assertEquals(CategoryBrowseActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("synthesizers", category.getStringExtra("url"));
		assertTrue(category.getBooleanExtra("isSearch", false));

		// Row 1, the term itself, opens the listing with the term's first page already in json.
		Intent term = click(a, 1);
		assertEquals("synth", term.getStringExtra("url"));
		assertEquals(2, new JSONObject(term.getStringExtra("json")).getJSONObject("products").getInt("productNumbers"));
		Robolectric.buildActivity(CategoryBrowseActivity.class, term).setup();
		// Started from that intent, the listing asks for page 2 with iss=1.
		Wait.until(() -> server.requests().contains("/thomann/?c=synth&s=smb&p=2&lang=gb&iss=1"));

		// a two-word term is sent encoded
		((TextView) a.findViewById(R.id.edSearch)).setText("bass synth");
		// Two rows means the new term's results have replaced the previous four.
		Wait.until(() -> list(a, R.id.searchProductList).getCount() == 2);
		Intent words = click(a, 0);
		// The space in the term is sent as +.
		assertTrue(server.requests().contains("/thomann/?c=bass+synth&lang=gb"));
		assertEquals(1, new JSONObject(words.getStringExtra("json")).getJSONObject("products").getInt("productNumbers"));
	}

	@Test
	public void officialAppLinksOpenTheStorePage() throws Exception {
		MainActivity a = launchLoaded();
		((AlertDialog) dialogsTitled(R.string.alert_official_app_title).get(0)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The notice's positive button and the logo both start the same store link, so two intents
		// are queued.
		Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		a.findViewById(R.id.layOfficialLogo).performClick();
		for (int i = 0; i < 2; i++) {
			Intent store = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.shopgate.android.app12535", store.getDataString());
		}
	}

	@Test
	public void deviceLanguagePicksTheCatalogueLanguage() throws Exception {
		Locale.setDefault(Locale.GERMAN);
		try {
			launchLoaded();
			for (String request : server.requests()) {
				// Every catalog request must end in lang=de. Only the icons archive is fetched
				// without lang.
				assertTrue(request, request.endsWith("&lang=de") || request.endsWith("icons.zip"));
			}
		} finally {
			// The default locale and the stored language are static and outlive the test, so both
			// are reset.
			Locale.setDefault(Locale.US);
			ThomannLanguage.setLanguage("gb");
		}
	}

	@Test
	public void englishBecomesGbAndAnUnsupportedLanguageLeavesTheSetting() throws Exception {
		try {
			// A stored de is replaced because English maps to gb.
			ThomannLanguage.setLanguage("de");
			Locale.setDefault(Locale.ENGLISH);
			launchLoaded();
			assertEquals("/thomann/?cfg&lang=gb", server.requests().get(0));
			// Japanese leaves the stored fr as it is.
			ThomannLanguage.setLanguage("fr");
			Locale.setDefault(Locale.JAPANESE);
			launch();
			assertEquals("fr", ThomannLanguage.getLanguage());
		} finally {
			Locale.setDefault(Locale.US);
			ThomannLanguage.setLanguage("gb");
		}
	}

	@Test
	public void theStructureHashDecidesWhetherTheIndexIsRebuilt() throws Exception {
		launchLoaded();
		// Zeroing the check time forces a new check on the next launch. With an unchanged hash,
		// only the configuration is fetched.
		prefs().edit().putLong("lastcfgupdate", 0).commit();
		server.reset();
		launchLoaded();
		assertEquals(Arrays.asList("/thomann/?cfg&lang=gb"), server.requests());

		// A stored hash that differs makes the next check download the full category tree right
		// after the configuration.
		prefs().edit().putLong("lastcfgupdate", 0).putString("structmd5", "0123").commit();
		server.reset();
		launchLoaded();
		assertEquals("/thomann/?fullcat&lang=gb", server.requests().get(1));
	}

	@Test
	public void aFailedCheckLeavesTheListsEmptyAndIsRetried() throws Exception {
		// Under maintenance the check fails: its dialog closes, no list is set and lastcfgupdate
		// stays 0, so the next launch checks again.
		server.setMaintenance(true);
		MainActivity a = launch();
		Wait.until(() -> !dialogsTitled(R.string.loading_config).get(0).isShowing());
		assertNull(list(a, R.id.mainCategoryListView));
		assertEquals(0, prefs().getLong("lastcfgupdate", 0));

		server.setMaintenance(false);
		launchLoaded();
		// Two configuration requests in total: the failed one and the retry.
		assertEquals(2, server.requests().stream().filter(r -> r.contains("?cfg")).count());
	}

}
