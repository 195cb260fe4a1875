/*
 * Robolectric tests of the product detail screen, its image gallery and the full-screen viewer,
 * run against a local catalog server. Products reach each screen the way the app passes them: a
 * listing is opened for a category, a row is clicked, and the Product parcelable from that intent
 * is handed on. Image checks compare the file a shown bitmap was decoded from with the cache path
 * built from the md5 of the image url. The last test feeds built touch events to check dragging
 * and pinch zoom.
 */
package it.norrimex.thomann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import catalogserver.CatalogServer;
import it.norrimex.thomann.listviewobjects.Product;
import it.norrimex.thomann.utils.DownloadJSONAsync;
import it.norrimex.thomann.utils.ImageCachedDownloader;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ProductScreensTest {

	@Before
	public void startServer() throws Exception {
		// Started before each test; these tests never read its request log.
		CatalogServer.start();
	}

	/** The intent that a product list row sends. */
	private static Intent productIntent(String category, int row) throws Exception {
		// The first page is fetched with a blocking get() and put in the intent, as the listing
		// needs.
		Intent list = new Intent(RuntimeEnvironment.getApplication(), CategoryBrowseActivity.class).putExtra("json",
				new DownloadJSONAsync().execute(Cfg.API_URL + "?c=" + category + "&lang=gb").get().toString())
				.putExtra("url", category);
		CategoryBrowseActivity a = Robolectric.buildActivity(CategoryBrowseActivity.class, list).setup().get();
		((ListView) a.findViewById(R.id.productListView)).performItemClick(null, row, 0);
		// The click starts the product screen, and its intent carries the Product.
		return shadowOf(a).getNextStartedActivity();
	}

	private static String shownFile(ImageView view) {
		// Returns the path Robolectric recorded as the source of the shown bitmap.
		return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromPath();
	}

	private static File cached(Context ctx, String url) {
		// Builds the same name the downloader caches under: md5 of the url plus .png, in the cache
		// directory.
		return new File(ctx.getCacheDir(), ImageCachedDownloader.md5(url) + ".png");
	}

	@Test
	public void productInfoShowsTheProductAndSharesItsUrl() throws Exception {
		Intent in = productIntent("bass-guitars", 0);
		ProductInfoActivity a = Robolectric.buildActivity(ProductInfoActivity.class, in).setup().get();
		Product p = in.getParcelableExtra("product");
		// The screen title is the product name.
		assertEquals("Vexmor Jazz Bass Five", a.getTitle());
		assertEquals("Vexmor Jazz Bass Five", ((TextView) a.findViewById(R.id.txtProductTitle)).getText().toString());
		assertEquals("Five string bass, active electronics.", ((TextView) a.findViewById(R.id.txtProductDesc)).getText().toString());
		assertEquals("1190.00 \u20ac", ((TextView) a.findViewById(R.id.txtProductPrice)).getText().toString());
		assertEquals("400191", ((TextView) a.findViewById(R.id.txtProductID)).getText().toString());
		assertEquals(R.drawable.green, shadowOf(((ImageView) a.findViewById(R.id.imgProductAvail)).getDrawable()).getCreatedFromResId());
		ImageView image = a.findViewById(R.id.imgMainProduct);
		// The progress bar hides once the main image is downloaded, and the image then shows from
		// its cached file.
		Wait.until(() -> a.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(cached(a, p.getMainimage()).getPath(), shownFile(image));

		// the action bar's menu holds the share item, whose provider keeps the intent in its chooser model
		Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
				ClassParameter.from(Context.class, a), ClassParameter.from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
		// The provider's chooser model is not public API, so it is looked up by reflection under
		// the default history file. The share text joins the product name and its web url.
		Intent sent = ReflectionHelpers.callInstanceMethod(model, "getIntent");
		assertEquals("Vexmor Jazz Bass Five by Thomann: http://www.thomann.de/gb/vexmor_jazz_bass_five.htm",
				sent.getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the main image opens the gallery for the same product.
		image.performClick();
		Intent gallery = shadowOf(a).getNextStartedActivity();
		assertEquals(ImageListActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(p.getUrl(), gallery.<Product>getParcelableExtra("product").getUrl());
		// The home item finishes the screen.
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	/** The gallery as ProductInfoActivity opens it, once its images are in. */
	private static ImageListActivity gallery(Intent product, int images) throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ImageListActivity.class)
				.putExtra("product", product.<Product>getParcelableExtra("product"));
		ImageListActivity a = Robolectric.buildActivity(ImageListActivity.class, in).setup().get();
		LinearLayout shown = a.findViewById(R.id.linearImage);
		// Each image becomes one child of the layout, so the child count shows when all have
		// arrived.
		Wait.until(() -> shown.getChildCount() == images);
		return a;
	}

	@Test
	public void galleryShowsTheAlbumOrElseTheMainImage() throws Exception {
		Intent harlan = productIntent("st-guitars", 0);
		// This product's album has two images, shown in album order from their full urls.
		ImageListActivity a = gallery(harlan, 2);
		LinearLayout shown = a.findViewById(R.id.linearImage);
		Product p = harlan.getParcelableExtra("product");
		for (int i = 0; i < 2; i++) {
			assertEquals(cached(a, p.getAlbum().get(i).getFullurl()).getPath(), shownFile((ImageView) shown.getChildAt(i)));
		}
		// Tapping an image opens the full-screen viewer with the cached file's path, not the url.
		shown.getChildAt(1).performClick();
		Intent full = shadowOf(a).getNextStartedActivity();
		assertEquals(FullscreenImageActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(cached(a, p.getAlbum().get(1).getFullurl()).getPath(), full.getStringExtra("imagepath"));

		// the fifth guitar has no album
		Intent noAlbum = productIntent("st-guitars", 4);
		// With no album, the main image alone is shown.
		ImageListActivity single = gallery(noAlbum, 1);
		assertEquals(cached(a, noAlbum.<Product>getParcelableExtra("product").getMainimage()).getPath(),
				shownFile((ImageView) ((LinearLayout) single.findViewById(R.id.linearImage)).getChildAt(0)));

		// left while its images are still on their way (behind an earlier task), the gallery drops its
		// dialog and stays empty
		CountDownLatch earlier = new CountDownLatch(1);
		// This task blocks on the latch. Because execute() runs AsyncTasks one at a time, the
		// gallery's downloads queue up behind it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				try {
					earlier.await();
				} catch (InterruptedException e) {
				}
				return null;
			}
		}.execute();
		ActivityController<ImageListActivity> left = Robolectric.buildActivity(ImageListActivity.class,
				new Intent(a, ImageListActivity.class).putExtra("product", p)).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// The activity is destroyed while its tasks still wait, and only then is the blocking task
		// released.
		left.pause().stop().destroy();
		earlier.countDown();
		// Destroying the activity dismissed its loading dialog.
		assertFalse(loading.isShowing());
		// This task joins the same serial queue, so its get() returns only after the queued
		// gallery tasks have run.
		new DownloadJSONAsync().execute(Cfg.API_URL + "?cfg").get();
		Wait.until(() -> true);
		// The destroyed gallery added no images from those finished tasks.
		assertEquals(0, ((LinearLayout) left.get().findViewById(R.id.linearImage)).getChildCount());
	}

	private static void touch(Activity a, int action, float... xy) {
		// Each pair of coordinates becomes one pointer, with ids 0, 1 and so on, all sent in one
		// event.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Times are 0, and pressure and size are 1. The event goes through the activity's dispatch
		// like a real touch.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void fullScreenImageZoomsWithTwoFingersAndMovesWithOne() throws Exception {
		String url = Cfg.API_URL + "img/p/400100-1.png";
		// The image is downloaded into the cache first, because the viewer opens a file path.
		new ImageCachedDownloader(RuntimeEnvironment.getApplication()).execute(url).get();
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FullscreenImageActivity.class)
				.putExtra("imagepath", cached(RuntimeEnvironment.getApplication(), url).getPath());
		FullscreenImageActivity a = Robolectric.buildActivity(FullscreenImageActivity.class, in).setup().get();
		ImageView image = a.findViewById(R.id.imageView1);
		assertEquals(in.getStringExtra("imagepath"), shownFile(image));

		touch(a, MotionEvent.ACTION_DOWN, 100, 100);
		// One finger moves from (100,100) to (130,150), a delta of (30,50), so the image goes from
		// 0,0 to 30,50.
		touch(a, MotionEvent.ACTION_MOVE, 130, 150);
		assertEquals(30f, image.getX(), 0.01f);
		assertEquals(50f, image.getY(), 0.01f);

		// a second finger moves the focal point, but not the image; spreading both keeps it
		touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 130, 150, 300, 100);
		// Pointer down resets the focus to the midpoint (215,125). Both moves keep it there:
		// (110+320)/2 and (30+400)/2 are both 215, so x stays 30 while the spread grows from 170
		// to 210 to 370.
		touch(a, MotionEvent.ACTION_MOVE, 110, 150, 320, 100);
		touch(a, MotionEvent.ACTION_MOVE, 30, 150, 400, 100);
		assertTrue(image.getScaleX() > 1.5f);
		assertEquals(30f, image.getX(), 0.01f);
		// Lifting the second finger resets the focus to the remaining one at (30,150).
		touch(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 150, 400, 100);
		// The move to (40,160) then drags by (10,10), taking the image from 30,50 to 40,60.
		touch(a, MotionEvent.ACTION_MOVE, 40, 160);
		assertEquals(40f, image.getX(), 0.01f);
		assertEquals(60f, image.getY(), 0.01f);
	}

}
