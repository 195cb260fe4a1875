/*
 * Drives the category screens under Robolectric against the local CatalogServer. A click on
 * MainActivity's top list gives the intent for one category, and SubCatActivity is built from that
 * intent. The test then checks that screen's rows and cached icons, what clicks on child and leaf
 * rows open, and its up navigation. Every step that waits on background loading goes through
 * Wait.until or the click helper, which pump the main looper until the expected state shows up.
 */
package it.norrimex.thomann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import catalogserver.CatalogServer;
import it.norrimex.thomann.listviewobjects.Category;
import it.norrimex.thomann.utils.ImageCachedDownloader;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SubCatActivityTest {

	/**
	 * Reset before each test; its request log shows which API calls the screens made.
	 */
	private CatalogServer server;

	@Before
	public void startServer() throws Exception {
		// start() reuses one server per process and resets its settings and request log, so
		// requests from earlier tests never show up here.
		server = CatalogServer.start();
	}

	/**
	 * Taps a row and returns the intent the activity starts in answer. The wait is needed because
	 * a leaf row fetches its listing before starting anything. getNextStartedActivity also removes
	 * the intent, so the next click sees only its own.
	 */
	private static Intent click(Activity a, int list, int position) throws Exception {
		((ListView) a.findViewById(list)).performItemClick(null, position, 0);
		Wait.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void categoriesOpenTheirChildrenAndLeavesTheirProducts() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView top = main.findViewById(R.id.mainCategoryListView);
		// Waiting for three rows, not just for an adapter, avoids clicking before the category
		// data has loaded.
		Wait.until(() -> top.getAdapter() != null && top.getCount() == 3);
		Intent guitars = click(main, R.id.mainCategoryListView, 1);
		assertEquals("guitars-basses", guitars.getStringExtra("catid"));

		// Built from the captured intent, so the screen sees exactly the extras MainActivity sent.
		SubCatActivity a = Robolectric.buildActivity(SubCatActivity.class, guitars).setup().get();
		assertEquals("Guitars and Basses", a.getTitle());
		ListView lv = a.findViewById(R.id.subCategoryListView);
		String[] labels = { "Acoustic Guitars", "Bass Guitars", "Electric Guitars" };
		for (int i = 0; i < labels.length; i++) {
			// Rows are built straight from the adapter, so the check does not depend on which rows
			// Robolectric has laid out.
			View row = lv.getAdapter().getView(i, null, lv);
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.txtTitle)).getText().toString());
			// Only the third row, Electric Guitars, shows the arrow; the clicks below show it
			// opens further categories while the other rows open product listings.
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, row.findViewById(R.id.imgRightArrow).getVisibility());
			ImageView icon = row.findViewById(R.id.imgIcon);
			// The icon must be the bitmap decoded from the cache file named after the md5 of the
			// category's image url, so the row reads the cache rather than the network.
			String file = ImageCachedDownloader.md5(((Category) lv.getAdapter().getItem(i)).getImg()) + ".png";
			assertEquals(new File(a.getCacheDir(), file).getPath(),
					shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath());
		}

		// A row with children gives an intent carrying the child's id as catid.
		assertEquals("electric-guitars", click(a, R.id.subCategoryListView, 2).getStringExtra("catid"));
		// A leaf row starts CategoryBrowseActivity only after its first page is fetched: the
		// intent carries that page's JSON, and the server log must hold the listing request with
		// lang=gb.
		Intent bass = click(a, R.id.subCategoryListView, 1);
		assertEquals(CategoryBrowseActivity.class.getName(), bass.getComponent().getClassName());
		assertEquals("Bass Guitars", bass.getStringExtra("title"));
		assertEquals("bass-guitars", bass.getStringExtra("url"));
		// With no order given, the server sorts nothing, so this is the first matching product in
		// catalog order.
		assertEquals("Vexmor Jazz Bass Five", new JSONObject(bass.getStringExtra("json"))
				.getJSONObject("products").getJSONArray("list").getJSONObject(0).getString("name"));
		assertTrue(server.requests().contains("/thomann/?c=bass-guitars&lang=gb"));

		// The mask isolates the up flag from the action bar's other display options.
		assertEquals(ActionBar.DISPLAY_HOME_AS_UP, a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		// Pressing home must finish the screen and use push_out_right as the exit animation.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
		assertEquals(R.anim.push_out_right, shadowOf(a).getPendingTransitionExitAnimationResourceId());
	}

}
