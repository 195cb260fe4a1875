/*
 * Stores a tree of catalog categories in one SQLite table. Top-level rows have a null parent, and
 * child rows hold their parent's catid. A caller must call open() or openReadOnly() first, because
 * every query and the import go through the shared dbm handle, and should call close() afterwards.
 * importFromObject empties the table, refills it from a JSON object keyed by catid and reports
 * progress to the download task. The getters then read top-level or child categories sorted by
 * label.
 */
package it.norrimex.thomann.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import it.norrimex.thomann.listviewobjects.Category;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogDatabase extends SQLiteOpenHelper {
	
	private static final int DATABASE_VERSION = 1;	
	/**
	 * The single handle that all query methods share; it is null until open() or openReadOnly()
	 * runs, and null again after close().
	 */
	private SQLiteDatabase dbm = null;
	
	private static final String CATEGORIES_TABLE_CREATE = "CREATE TABLE categories (" +
			"catid TEXT, label TEXT,imgurl TEXT,parent TEXT" +
			");";
	
	public CatalogDatabase(Context ctx) {		
		super(ctx, "catalog", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		database.execSQL(CATEGORIES_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
	}

	public void open() throws SQLiteException {
		// Closing any earlier handle first means switching between writable and read-only mode
		// never leaves a second handle open in this object.
		if (dbm != null) dbm.close();
		dbm = this.getWritableDatabase();
	}

	public void openReadOnly() throws SQLiteException {
		if (dbm != null) dbm.close();
		dbm = this.getReadableDatabase();
	}
	
	@Override
	public void close() {
		if (dbm != null) dbm.close();
		dbm = null;		
	}

	/**
	 * True only when no top-level rows exist, for example on a fresh database or after
	 * invalidateCategories(); child rows alone do not count.
	 */
	public boolean categoriesNeedUpdate() {
	
		int rows = getCategoriesCount();
		if (rows <= 0) return true;
		return false;		
	}
	
	public void invalidateCategories() {
		dbm.delete("categories", null, null);
	}

	public int getCategoriesCount() {
		// Counts only rows whose parent is SQL NULL. COUNT(*) always yields one row, so ret stays
		// 0 only for an empty table or one with no top-level rows.
		Cursor res = dbm.query("categories", new String[] { "COUNT(*)" }, "parent is null", null, null, null, null);
		
		int ret = 0;
		if (res.moveToFirst()) ret = res.getInt(0);
		res.close();
		
		return ret;
	
	}

	public List<Category> getCategories() {
		List<Category> ret = new ArrayList<Category>();
		// imgurl is not selected here, so top-level categories are built with a null image URL.
		Cursor res = dbm.query ("categories", new String[] { "catid", "label" }, "parent is null", null, null, null, "label ASC");
		
		if (res.moveToFirst()) {
			do {
				ret.add(new Category(res.getString(0), res.getString(1), null));
			} while (res.moveToNext());
		}
		
		res.close();
		return ret;
	}
	
	public Category getCategory(String catId) {
		Category ret = null;
		
		Cursor res = dbm.query ("categories", new String[] { "catid", "label", "imgurl" }, "catid = ?", new String[] { catId }, null, null, null);
		if (res.moveToFirst()) {
			ret = new Category(res.getString(0), res.getString(1), res.getString(2));
		}
		res.close();
		
		return ret;
	}
	
	public int getSubCatCount(String parent) {
		int ret = 0;
		// Counts direct children only, not deeper descendants.
		Cursor res = dbm.query("categories", new String[] { "COUNT(*)" }, "parent = ?", new String[] { parent }, null, null, null);			
		
		if (res.moveToFirst()) ret = res.getInt(0);
		res.close();
		
		return ret;
	}
	
	public List<Category> getCategories(String parent) {
		List<Category> ret = new ArrayList<Category>();
		
		Cursor res = dbm.query ("categories", new String[] { "catid", "label", "imgurl" }, "parent = ?", new String[] { parent }, null, null, "label ASC");
		if (res.moveToFirst()) {
			do {
				ret.add(new Category(res.getString(0), res.getString(1), res.getString(2)));
			} while (res.moveToNext());			
		}
		
		res.close();
		return ret;
	}
	
	public void importFromObject(JSONObject cat, DownloadCatalogAsync downloadCatalogAsync) throws JSONException {
		
		boolean isFlat = true;		
		// No transaction wraps the import, so a JSON error partway through leaves only the rows
		// inserted before it.
		dbm.delete("categories", null, null);
		
		int totalItems = cat.length(), currentItem = 0;
		// The first update carries the number of top-level keys as the total, and later updates
		// pass -1 in that slot with the running count; 3 keys give (3,0), then (-1,1), (-1,2),
		// (-1,3).
		downloadCatalogAsync.progressUpdate( new ProgressUpdateDetails(totalItems, currentItem) );
		
		Iterator<?> iterator = cat.keys();
		while (iterator.hasNext()) {
			String catid = ((String) iterator.next());
			JSONObject catobj = cat.getJSONObject(catid);
			
			String lbl = catobj.getString("label");
	
			ContentValues vals = new ContentValues();
	        vals.put("catid", catid);
	        vals.put("label", lbl);
	        
	        if (isFlat) {
	        
	        // isNull is true for both a JSON null and a missing key, so either becomes SQL NULL; a
	        // category without a parent therefore lands among the top-level rows.
	        if (!catobj.isNull("imgurl"))
	        	vals.put("imgurl", catobj.getString("imgurl"));
	        else
	        	vals.putNull("imgurl");
	        
	        if (!catobj.isNull("parent"))
	        	vals.put("parent", catobj.getString("parent"));
	        else
	        	vals.putNull("parent");
	        
	        } else {
	
	        vals.putNull("imgurl");
	        vals.putNull("parent");
	        
	        JSONObject children = catobj.getJSONObject("children");
	        importChildrenFromObject(catid, children);
	        
	        }
	        
	        dbm.insert("categories", null, vals);
	        
	        downloadCatalogAsync.progressUpdate( new ProgressUpdateDetails(-1, ++currentItem) );
		}
	}

	/**
	 * Inserts each child with its parent's catid, then recurses depth-first into that child's own
	 * children. Every node must have children, label and imgurl keys, or getJSONObject or
	 * getString throws.
	 */
	private void importChildrenFromObject(String parent, JSONObject cat) throws JSONException {
		
		Iterator<?> iterator = cat.keys();
		while (iterator.hasNext()) {
			String catid = ((String) iterator.next());
			JSONObject catobj = cat.getJSONObject(catid);
			
			JSONObject children = catobj.getJSONObject("children");
			
			String lbl = catobj.getString("label");
			String imgurl = catobj.getString("imgurl");
	
			ContentValues vals = new ContentValues();
	        vals.put("catid", catid);
	        vals.put("label", lbl);
	        vals.put("imgurl", imgurl);
	        vals.put("parent", parent);
	        
	        dbm.insert("categories", null, vals);
	        
	        importChildrenFromObject(catid, children);
		}
		
	}

}
