/*
 * Exercises the app's background download tasks against the local CatalogServer. It covers the
 * icon archive download and unzip with their progress reports, JSON fetches, the cached image
 * downloader, and ZipDecompress on its own. get() blocks the test thread until the background work
 * ends. The main looper is then idled, so the progress updates posted to it are delivered and
 * recorded in the shared progress list.
 */
package it.norrimex.thomann.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import catalogserver.CatalogServer;
import it.norrimex.thomann.Cfg;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Filled by iconTask's onProgressUpdate; JUnit makes a new instance for each test, so the list
	 * starts empty.
	 */
	private final List<String> progress = new ArrayList<String>();
	private CatalogServer server;

	@Before
	public void startServer() throws Exception {
		server = CatalogServer.start();
	}

	/** The icon task on its own, noting each progress report as "max:progress". */
	private DownloadIconArchiveAsync iconTask() {
		// onProgressUpdate is overridden without a super call, so the task's own handling of
		// progress is skipped and only the numbers are recorded.
		return new DownloadIconArchiveAsync(ctx) {
			@Override
			protected void onProgressUpdate(ProgressUpdateDetails... values) {
				for (ProgressUpdateDetails d : values) {
					progress.add(d.getMax() + ":" + d.getProgress());
				}
			}
		};
	}

	@Test
	public void iconArchiveIsDownloadedAndUnpackedWithProgress() throws Exception {
		// get() waits for the background work; the idle that follows delivers the progress updates
		// queued on the main looper.
		iconTask().execute().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The request carries a double slash, which the server accepts because it strips leading
		// slashes after /thomann/.
		assertTrue(server.requests().contains("/thomann//icons/icons.zip"));
		// Reports read max:progress, and those with max -1 carry only a progress value. The
		// download opens with max 100 and ends at -1:100. The unzip then sets max to the entry
		// count, 9, and counts 1 to 9 as files are written.
		assertEquals("100:0", progress.get(0));
		int unzip = progress.indexOf("9:0");
		assertEquals("-1:100", progress.get(unzip - 1));
		assertEquals(Arrays.asList("-1:1", "-1:2", "-1:3", "-1:4", "-1:5", "-1:6", "-1:7", "-1:8", "-1:9"),
				progress.subList(unzip + 1, progress.size()));
		String[] files = ctx.getCacheDir().list();
		assertEquals(9, files.length);
		// Only the first file name is checked against the md5-hex .png pattern.
		assertTrue(files[0].matches("[0-9a-f]{32}\\.png"));
	}

	@Test
	public void jsonDownloadGivesAnObjectAnArrayOrNull() throws Exception {
		// ?cfg answers an object and ?q= an array. For an unknown pid the server's answer is null
		// and becomes a 404, which the task must turn into null.
		assertTrue(new DownloadJSONAsync().execute(Cfg.API_URL + "?cfg").get() instanceof JSONObject);
		// The synth search is expected to give five results.
		assertEquals(4, ((JSONArray) new DownloadJSONAsync().execute(Cfg.API_URL + "?q=synth").get()).length() - 1);
		assertNull(new DownloadJSONAsync().execute(Cfg.API_URL + "?pid=nothing.htm").get());
	}

	@Test
	public void imageDownloadSkipsCachedFilesAndNullUrlsTakesSchemelessOnesAndCachesOnlyImages() throws Exception {
		// This url is never fetched: its cache file is seeded with a single byte, which must still
		// be there afterwards.
		String cachedUrl = Cfg.API_URL + "img/p/1.png";
		File cached = new File(ctx.getCacheDir(), ImageCachedDownloader.md5(cachedUrl) + ".png");
		Files.write(cached.toPath(), new byte[] { 1 });
		// Dropping http: leaves a //host/... url, which the downloader must still fetch.
		String schemeless = Cfg.API_URL.substring("http:".length()) + "img/p/2.png";

		String notAnImage = Cfg.API_URL + "?cfg";
		// as on Android, an answer that is no image decodes to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);

		// The null url comes first and must be skipped without stopping the rest; the server log
		// then holds only the two uncached urls, in that order.
		new ImageCachedDownloader(ctx).execute(null, cachedUrl, schemeless, notAnImage).get();
		assertEquals(Arrays.asList("/thomann/img/p/2.png", "/thomann/?cfg"), server.requests());
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(cached.toPath()));
		assertTrue(new File(ctx.getCacheDir(), ImageCachedDownloader.md5(schemeless) + ".png").exists());
		// The cfg answer is JSON, decodes to no bitmap, and so leaves no cache file.
		assertFalse(new File(ctx.getCacheDir(), ImageCachedDownloader.md5(notAnImage) + ".png").exists());
	}

	@Test
	public void unzipWritesFilesAndFoldersSkipsEscapesAndCountsWrittenFiles() throws Exception {
		File zip = new File(ctx.getCacheDir(), "test.zip");
		// Entries are a plain file, a directory, a file inside it and one whose name climbs out
		// with ../. Each file's content is its own name, so a read can be matched to its entry.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : new String[] { "a.png", "sub/", "sub/b.png", "../escaped.png" }) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
			}
		}
		File target = new File(ctx.getCacheDir(), "out");
		// iconTask() only collects progress here and is never executed.
		new ZipDecompress(zip.getPath(), target.getPath() + "/").unzip(iconTask());
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("a.png", new String(Files.readAllBytes(new File(target, "a.png").toPath())));
		assertEquals("sub/b.png", new String(Files.readAllBytes(new File(target, "sub/b.png").toPath())));
		// Following ../ from cacheDir/out would have written cacheDir/escaped.png.
		assertFalse(new File(ctx.getCacheDir(), "escaped.png").exists());
		// 4:0 is the entry count, including the directory and the escaping entry, while progress
		// counts only the two files actually written.
		assertEquals(Arrays.asList("4:0", "-1:1", "-1:2"), progress);
	}

}
