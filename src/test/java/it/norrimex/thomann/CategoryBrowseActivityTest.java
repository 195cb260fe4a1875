/*
 * Robolectric tests of the product listing screen, run against a local catalog server that is
 * started before each test. Each test opens the activity with a first page of JSON already in its
 * intent, as the calling screens do. It then drives paging, sorting, reloading and clicks, and
 * checks both the adapter's rows and the exact query strings the server logged. Waits go through
 * Wait.until with a condition, and the helpers read the list's adapter, the loading row and the
 * server's request log.
 */
package it.norrimex.thomann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import catalogserver.CatalogServer;
import it.norrimex.thomann.listviewobjects.Product;
import it.norrimex.thomann.listviewobjects.ProductLoadingPlaceHolder;
import it.norrimex.thomann.utils.DownloadJSONAsync;
import it.norrimex.thomann.utils.ImageCachedDownloader;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CategoryBrowseActivityTest {

	private CatalogServer server;

	@Before
	public void startServer() throws Exception {
		// Every test reads this instance's request log to check which pages were asked for.
		server = CatalogServer.start();
	}

	/** The listing as SubCatActivity opens it for a leaf, or as MainActivity for a search result. */
	private static CategoryBrowseActivity open(String id, boolean isSearch, String json) throws Exception {
		// When json is null, the first page is fetched here and blocks on get(), so the activity
		// starts with real server data. A given json lets a test start from a chosen answer, such
		// as an empty or a malformed one.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CategoryBrowseActivity.class)
				.putExtra("json", json != null ? json : new DownloadJSONAsync().execute(Cfg.API_URL + "?c=" + id + "&lang=gb").get().toString())
				.putExtra("url", id).putExtra("title", id).putExtra("isSearch", isSearch);
		// setup() takes the activity through create, start and resume, so the first page is
		// already listed when this returns.
		return Robolectric.buildActivity(CategoryBrowseActivity.class, in).setup().get();
	}

	private static ListView rows(CategoryBrowseActivity a) {
		return a.findViewById(R.id.productListView);
	}

	private static boolean loading(CategoryBrowseActivity a) {
		int n = rows(a).getAdapter().getCount();
		// A page being loaded shows as a placeholder row appended last. Any other last row, or an
		// empty list, means no page is loading.
		return n > 0 && rows(a).getAdapter().getItem(n - 1) instanceof ProductLoadingPlaceHolder;
	}

	private boolean asked(String query) {
		// The log holds path plus query, so callers must give the parameters in the order the
		// activity builds them.
		return server.requests().contains("/thomann/?" + query);
	}

	@Test
	public void productListPagesToTheEndBehindALoadingRow() throws Exception {
		CategoryBrowseActivity a = open("st-guitars", false, null);
		// A one-element array lets the anonymous observer write to it. It becomes true if the
		// loading row was present at any adapter change.
		boolean[] loadingRow = { false };
		rows(a).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				loadingRow[0] |= loading(a);
			}
		});
		// the loading row opens nothing
		scrolledToTheEnd(a);
		// Position 5 is the loading row, right after the first page of five products.
		rows(a).performItemClick(null, 5, 0);
		assertNull(shadowOf(a).getNextStartedActivity());
		// scrolled to the end until the fourth page, which is empty
		pageToTheEnd(a, "c=st-guitars&s=smb&p=4&lang=gb");
		assertTrue(loadingRow[0]);
		assertEquals(11, rows(a).getAdapter().getCount());
		// Selecting the last row again after the end must not ask for a fifth page.
		rows(a).setSelection(10);
		Wait.until(() -> true);
		assertFalse(asked("c=st-guitars&s=smb&p=5&lang=gb"));

		Product first = (Product) rows(a).getAdapter().getItem(0);
		// Thumbnails are cached as the md5 of their url plus .png. Once the file exists, getView
		// can show it.
		File thumb = new File(a.getCacheDir(), ImageCachedDownloader.md5(first.getImg()) + ".png");
		Wait.until(thumb::exists);
		// getView fills the title, the price with its euro sign, the description, the availability
		// icon and the cached thumbnail.
		View row = rows(a).getAdapter().getView(0, null, rows(a));
		assertEquals("Harlan ST-1 Sunburst", ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals("199.00 \u20ac", ((TextView) row.findViewById(R.id.txtPrice)).getText().toString());
		assertEquals("Solid body electric guitar, three pickups, tremolo.", ((TextView) row.findViewById(R.id.txtDesc)).getText().toString());
		assertEquals(R.drawable.green, shadowOf(((ImageView) row.findViewById(R.id.imgDisp)).getDrawable()).getCreatedFromResId());
		assertEquals(thumb.getPath(), shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.imgIcon)).getDrawable()).getBitmap()).getCreatedFromPath());
		// the row recycled for a product with no cached thumbnail shows none
		File second = new File(a.getCacheDir(), ImageCachedDownloader.md5(((Product) rows(a).getAdapter().getItem(1)).getImg()) + ".png");
		Wait.until(second::exists);
		// The filled row is passed back as convertView after the file is deleted. This checks that
		// a recycled row clears the old thumbnail instead of keeping it.
		second.delete();
		assertNull(((ImageView) rows(a).getAdapter().getView(1, row, rows(a)).findViewById(R.id.imgIcon)).getDrawable());

		// Position 2 is the third product. Clicking it starts the product screen with the Product
		// as a parcelable extra.
		rows(a).performItemClick(null, 2, 0);
		assertEquals("Vexmor Classic S Black", shadowOf(a).getNextStartedActivity().<Product>getParcelableExtra("product").getName());
		// Back finishes the listing and sets pull_in_left as the enter animation.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertEquals(R.anim.pull_in_left, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
	}

	/** The list tells its scroll listener that the last row shows, as a scroll to the end does. */
	private static void scrolledToTheEnd(CategoryBrowseActivity a) {
		int n = rows(a).getAdapter().getCount();
		// onScroll with first visible 0, n visible and n in total says every row shows, so the
		// listener sees the end as reached without any real layout.
		shadowOf(rows(a)).getOnScrollListener().onScroll(rows(a), 0, n, n);
	}

	private void pageToTheEnd(CategoryBrowseActivity a, String last) throws Exception {
		Wait.until(() -> {
			// Selecting the last row on each round lets the next page be requested. The loop ends
			// only once the given last query is logged and the loading row is gone.
			rows(a).setSelection(rows(a).getAdapter().getCount() - 1);
			return asked(last) && !loading(a);
		});
	}

	@Test
	public void sortItemsAndReloadAskForTheFirstPageInTheirOrder() throws Exception {
		CategoryBrowseActivity a = open("st-guitars", false, null);
		// picked while the next page is on its way, the sort's first page alone is listed
		scrolledToTheEnd(a);
		// The sort is picked while page 2 is on its way, so that late page must not be appended to
		// the sort's first five products.
		shadowOf(a).clickMenuItem(R.id.action_sort_rel);
		// The sort shows a dialog until its first page is in.
		Wait.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(5, rows(a).getAdapter().getCount());
		assertEquals("Harlan ST-1 Sunburst", ((Product) rows(a).getAdapter().getItem(0)).getName());
		pageToTheEnd(a, "c=st-guitars&s=smb&p=4&lang=gb");
		int[] items = { R.id.action_sort_rel, R.id.action_sort_alpha_asc, R.id.action_sort_alpha_desc,
				R.id.action_sort_price_asc, R.id.action_sort_price_desc, R.id.action_reload };
		// These are the s= codes each item sends. Reload keeps the current order, so it sends prd
		// again.
		String[] orders = { "smb", "ala", "ald", "pra", "prd", "prd" };
		String[] firsts = { "Harlan ST-1 Sunburst", "Aldena AS-400 Natural", "Vexmor Modern S Blue Burst",
				"Brixton BS-10 Starter Pack", "Corvane Vintage 62 Relic", "Corvane Vintage 62 Relic" };
		for (int i = 0; i < items.length; i++) {
			// Only requests made after this click are counted, because reload repeats the query
			// the previous sort already logged.
			int before = server.requests().size();
			String first = firsts[i];
			shadowOf(a).clickMenuItem(items[i]);
			Wait.until(() -> rows(a).getAdapter().getCount() == 5
					&& first.equals(((Product) rows(a).getAdapter().getItem(0)).getName()));
			List<String> asked = server.requests();
			assertTrue(asked.subList(before, asked.size()).contains("/thomann/?c=st-guitars&s=" + orders[i] + "&p=1&lang=gb"));
		}
		// paging starts again, in the new order
		pageToTheEnd(a, "c=st-guitars&s=prd&p=4&lang=gb");
		// prd lists the product that pra lists first at the very end, index 10 of the 11.
		assertEquals(11, rows(a).getAdapter().getCount());
		assertEquals("Brixton BS-10 Starter Pack", ((Product) rows(a).getAdapter().getItem(10)).getName());

		// a listing that had no products pages again once a reload brings some
		CategoryBrowseActivity none = open("st-guitars", false, "{\"products\":{\"productNumbers\":0}}");
		// Clearing the log makes the pageToTheEnd check count only requests sent after the reload.
		server.reset();
		shadowOf(none).clickMenuItem(R.id.action_reload);
		pageToTheEnd(none, "c=st-guitars&s=smb&p=4&lang=gb");
		assertEquals(11, rows(none).getAdapter().getCount());
	}

	@Test
	public void searchListingsRetryAFailedPageAndStopAtNoProductsAndAMalformedAnswerShowsTheParserMessage() throws Exception {
		// a category result from the search pages through all its products, a failed page asked again
		CategoryBrowseActivity w = open("st-guitars", true, null);
		// With maintenance on, page requests fail. The loop ends once page 2 has been asked for
		// twice, or once page 3 was reached anyway.
		server.setMaintenance(true);
		Wait.until(() -> {
			rows(w).setSelection(rows(w).getAdapter().getCount() - 1);
			// Search listings append &iss=1 to every page query.
			return server.requests().stream().filter(r -> r.contains("&p=2&")).count() > 1 || asked("c=st-guitars&s=smb&p=3&lang=gb&iss=1");
		});
		server.setMaintenance(false);
		pageToTheEnd(w, "c=st-guitars&s=smb&p=4&lang=gb&iss=1");
		assertEquals(11, rows(w).getAdapter().getCount());

		// a term that matches no product answers productNumbers 0 on page 2
		CategoryBrowseActivity a = open("zzz", true, new DownloadJSONAsync().execute(Cfg.API_URL + "?c=synthesizers").get().toString());
		pageToTheEnd(a, "c=zzz&s=smb&p=2&lang=gb&iss=1");
		rows(a).setSelection(1);
		Wait.until(() -> true);
		// The wait, sleep and second wait give any delayed request for page 3 time to be logged
		// before the check.
		Thread.sleep(300);
		Wait.until(() -> true);
		assertFalse(asked("c=zzz&s=smb&p=3&lang=gb&iss=1"));
		// After the empty page 2, only the two products of the first page remain, with no loading
		// row.
		assertEquals(2, rows(a).getAdapter().getCount());

		open("broken", false, "{\"products\":{\"productNumbers\":1,\"list\":[{\"name\":\"Broken\"}]}}");
		// A product without an album makes the JSON parser throw, and the activity shows the
		// exception's message in an alert.
		assertEquals("No value for album", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

}
