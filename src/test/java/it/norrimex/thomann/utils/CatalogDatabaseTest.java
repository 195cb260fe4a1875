/*
 * Imports a small flat category map into CatalogDatabase and checks the tree it builds: the
 * top-level rows, the children of each parent, the counts and single lookups. It then checks that
 * invalidating the categories empties them and flags that an update is needed. The map links each
 * child to its parent by id, and a null or absent parent means top level, as s and d both show.
 */
package it.norrimex.thomann.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.norrimex.thomann.listviewobjects.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogDatabaseTest {

	/**
	 * Joins label and image as label/img, so one list comparison checks both; a null image prints
	 * as null.
	 */
	private static List<String> labels(List<Category> categories) {
		List<String> ret = new ArrayList<String>();
		for (Category c : categories) {
			ret.add(c.getLabel() + "/" + c.getImg());
		}
		return ret;
	}

	@Test
	public void flatImportBuildsTheTreeAndInvalidateEmptiesIt() throws Exception {
		CatalogDatabase db = new CatalogDatabase(RuntimeEnvironment.getApplication());
		db.open();
		// A fresh database has no categories yet, so it reports that an update is needed.
		assertTrue(db.categoriesNeedUpdate());
		db.importFromObject(new JSONObject("{"
				+ "\"s\":{\"label\":\"Strings\",\"imgurl\":null,\"parent\":null},"
				+ "\"d\":{\"label\":\"Drums\",\"imgurl\":\"//i/d.png\"},"
				+ "\"z\":{\"label\":\"Zithers\",\"imgurl\":\"//i/z.png\",\"parent\":\"s\"},"
				+ "\"h\":{\"label\":\"Harps\",\"imgurl\":null,\"parent\":\"s\"},"
				+ "\"c\":{\"label\":\"Concert harps\",\"parent\":\"h\"}}"),
				new DownloadCatalogAsync(RuntimeEnvironment.getApplication()));

		assertFalse(db.categoriesNeedUpdate());
		assertEquals(2, db.getCategoriesCount());
		// top-level rows come without their image
		assertEquals(Arrays.asList("Drums/null", "Strings/null"), labels(db.getCategories()));
		// Children of s come back sorted by label, Harps before Zithers, though the map lists
		// Zithers first; Harps has no image while Zithers keeps its url.
		assertEquals(Arrays.asList("Harps/null", "Zithers///i/z.png"), labels(db.getCategories("s")));
		// s counts only its direct children, h and z, not the grandchild c.
		assertEquals(2, db.getSubCatCount("s"));
		assertEquals(1, db.getSubCatCount("h"));
		// c is a leaf under h, so it has no children.
		assertEquals(0, db.getSubCatCount("c"));
		assertEquals("//i/d.png", db.getCategory("d").getImg());
		// A missing imgurl key reads back as null, the same as an explicit null.
		assertNull(db.getCategory("c").getImg());

		db.invalidateCategories();
		assertTrue(db.categoriesNeedUpdate());
		// After invalidation the former parent has no children, so the rows are gone, not just
		// marked stale.
		assertEquals(0, db.getSubCatCount("s"));
		db.close();
	}

}
