/*
 * Serves as the launch screen. On create it picks a language from the device locale and shows a
 * one-time notice. At most once per 24 hours it fetches a remote config that can block an outdated
 * app version or invalidate the local category database, and only then runs initActivity.
 * initActivity fills the category list from CatalogDatabase, downloading the full catalog first
 * when the database reports an update is needed, and wires a search box that starts a cancellable
 * JSON query on each text change. Tapping a search result fetches one product for
 * ProductInfoActivity or a category listing for CategoryBrowseActivity.
 */
package it.norrimex.thomann;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.norrimex.thomann.listviewobjects.Category;
import it.norrimex.thomann.listviewobjects.CategoryAdapter;
import it.norrimex.thomann.listviewobjects.Product;
import it.norrimex.thomann.listviewobjects.ProductAlbumImage;
import it.norrimex.thomann.listviewobjects.SearchResultAdapter;
import it.norrimex.thomann.listviewobjects.SearchResultItem;
import it.norrimex.thomann.utils.CatalogDatabase;
import it.norrimex.thomann.utils.DownloadCatalogAsync;
import it.norrimex.thomann.utils.DownloadJSONAsync;
import it.norrimex.thomann.utils.ProgressUpdateDetails;
import it.norrimex.thomann.utils.ThomannLanguage;
import it.norrimex.thomann.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

	private CategoryAdapter categories = null;
	private SearchResultAdapter products = null;
	/**
	 * Holds the in-flight search request so that a newer keystroke or an emptied box can cancel
	 * it; it is null when no search is running.
	 */
	private DownloadJSONAsync searchTask = null;
	/**
	 * Shared by every loader in this activity; each new dialog is assigned here after the previous
	 * one is dismissed or replaced, so only the latest one is referenced.
	 */
	private ProgressDialog pd = null;

	/**
	 * Routes a tapped search result by its type code: P fetches a product, W and C fetch a
	 * category listing, H only shows a toast, and any other code does nothing.
	 */
	private AdapterView.OnItemClickListener searchListListener = new AdapterView.OnItemClickListener() {

		// Dismisses any open dialog, shows a non-cancellable spinner, then requests the product
		// JSON by pid. A JSONObject reply becomes a Product with an empty image album, which is
		// handed to ProductInfoActivity as a parcelable extra.
		private void _getProduct(String url) {
			if (pd != null) {
				try {
					// dismiss can throw IllegalArgumentException when the dialog's window is no
					// longer attached; it is logged and ignored so the new dialog can still be
					// shown.
					pd.dismiss();
				} catch (IllegalArgumentException e) {
					Log.w(this.getClass().getName(), e.getMessage());
				}
			}
			pd = new ProgressDialog(MainActivity.this, R.style.ProgressTheme);
			pd.setTitle(getString( R.string.loading_product_info) );
			pd.setIndeterminate(true);
			pd.setCancelable( false );
			pd.setMessage(getString( R.string.loading_product_info));
			pd.show();
			
			new DownloadJSONAsync() {
				@Override
				protected void onPostExecute(Object result) {
					try {
						if (pd != null) {
							try {
								pd.dismiss();
							} catch (IllegalArgumentException e) {
								Log.w(this.getClass().getName(), e.getMessage());
							}
						}
					} catch (IllegalArgumentException e) {
					}
					try {
						// Any result that is not a JSONObject is dropped without feedback, leaving
						// the user on this screen.
						if (result != null && result instanceof JSONObject) {
							JSONObject obj = (JSONObject) result;
							List<ProductAlbumImage> al = new ArrayList<ProductAlbumImage>();
							// A missing key throws JSONException, which is logged, and no activity
							// is started.
							Product p = new Product(
									obj.getString("name"), 
									obj.getString("url"), 
									obj.getString("price"), 
									obj.getString("desc"),
									obj.getString("disp"), 
									obj.getString("img"), 
									obj.getString("mainimage"), 
									obj.getInt("thomannid"), al);
							Intent in = new Intent(MainActivity.this,
									ProductInfoActivity.class);
							in.putExtra("product", p);
							MainActivity.this.startActivity(in);
						}
					} catch (JSONException e) {
						Log.w(this.getClass().getName(), e.getMessage());
					}
				}
			}.execute( new String[] { Cfg.API_URL + "?pid=" + url + "&lang="+ThomannLanguage.getLanguage() });
		}

		// Shows a spinner, then requests the category listing. The reply JSON is forwarded as a
		// string extra together with isSearch. URLEncoder produces form encoding, so a name such
		// as "Rock & Pop" is sent as "Rock+%26+Pop".
		private void _loadCategory(String cat) {
			final String encodedCat;
			try {
				if (pd != null) {
					try {
						pd.dismiss();
					} catch (IllegalArgumentException e) {
						Log.w(this.getClass().getName(), e.getMessage());
					}
				}
				pd = new ProgressDialog(MainActivity.this, R.style.ProgressTheme);
				pd.setTitle(getString( R.string.loading_product_list) );
				pd.setIndeterminate(true);
				pd.setCancelable( false );
				pd.setMessage(getString( R.string.loading_product_list));
				pd.show();
				
				// The request and the "url" extra both use the encoded name.
				encodedCat = URLEncoder.encode(cat, "UTF-8");
				new DownloadJSONAsync() {
					@Override
					protected void onPostExecute(Object result) {
						try {
							if (pd != null) {
								pd.dismiss();
							}
						} catch (IllegalArgumentException e) {
						}
						if (result != null && result instanceof JSONObject) {
							JSONObject r = (JSONObject) result;
							Intent in = new Intent(MainActivity.this,
									CategoryBrowseActivity.class);
							in.putExtra("url", encodedCat);
							in.putExtra("json", r.toString());
							in.putExtra("isSearch", true);
							MainActivity.this.startActivity(in);
						}
					}
				}.execute( new String[] { Cfg.API_URL + "?c=" + encodedCat + "&lang="+ThomannLanguage.getLanguage(), "UTF-8" });
			} catch (UnsupportedEncodingException e) {
				// The dialog was shown before encoding and is not cancellable, so it must be
				// dismissed here or it would stay on screen.
				if (pd != null) {
					pd.dismiss();
				}
				Log.w(this.getClass().getName(), e.getMessage());
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// products is created in initActivity, which also attaches this listener, so it exists
			// before any click can arrive.
			SearchResultItem si = products.getItem(position);
			if ("P".equals(si.getType())) {
				_getProduct(si.getUrl());
			} else if ("H".equals(si.getType())) {
				Toast.makeText(MainActivity.this, "Not implemented",
						Toast.LENGTH_SHORT).show();
			} else if ("W".equals(si.getType())) {
				_loadCategory(si.getUrl());
			} else if ("C".equals(si.getType())) {
				_loadCategory(si.getUrl());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Locale.getLanguage normally returns a bare code such as "de", which the split leaves
		// unchanged. An unsupported language keeps whatever value ThomannLanguage already holds.
		String lang = Locale.getDefault().getLanguage();
		if (lang.indexOf("_") >= 0) {
			lang = lang.split("_")[0];
		}
		Log.i("LANG", "Android:" + lang);
		if (ThomannLanguage.isSupported(lang)) {
			ThomannLanguage.setLanguage(ThomannLanguage.fixLang(lang));
		}
		Log.i("LANG", "Thomann:" + ThomannLanguage.getLanguage());

		try {
			final SharedPreferences settings = getSharedPreferences(
					Cfg.PREFS_NAME, Context.MODE_PRIVATE);
			// The flag is written right after show, whichever button is chosen, so the notice
			// appears only on the first launch.
			Boolean advShowed = settings.getBoolean("officialAppAdv", false);
			if (!advShowed) {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(getString(R.string.alert_official_app_title));
				ab.setMessage(getString(R.string.alert_official_app_msg));
				ab.setNegativeButton(getString(R.string.not_now),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				ab.setPositiveButton(getString(R.string.show_official_app),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Passes a fixed package name to Utils.startGooglePlay; the logo
								// view below is bound to the same call.
								Utils.startGooglePlay(MainActivity.this,
										"com.shopgate.android.app12535");
							}

						});

				ab.create().show();

				SharedPreferences.Editor ed = settings.edit();
				ed.putBoolean("officialAppAdv", true);
				ed.commit();
			}

			View advView = findViewById(R.id.layOfficialLogo);
			advView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.startGooglePlay(MainActivity.this,
							"com.shopgate.android.app12535");
				}
			});

			Date d = new Date();
			// This is zero before the first successful sync, so the difference exceeds a day and
			// the config is fetched then.
			long cfgms = settings.getLong("lastcfgupdate", 0);

			// 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int. A config younger than one
			// day skips the request and goes straight to initActivity.
			if ((d.getTime() - cfgms) > (24 * 3600 * 1000)) {
				Log.d("CFG", "Configuration update needed");
				// A NameNotFoundException from this lookup is caught at the end of onCreate, which
				// finishes the activity.
				final int versionCode = this.getPackageManager().getPackageInfo(
						getPackageName(), 0).versionCode;
				// init config
				pd = new ProgressDialog(this, R.style.ProgressTheme);
				pd.setTitle(getString( R.string.loading_config) );
				pd.setIndeterminate(true);
				pd.setCancelable( false );
				pd.setMessage(getString( R.string.loading_config));
				pd.show();
				
				new DownloadJSONAsync() {
					@Override
					protected void onPostExecute(Object result) {
						try {
							pd.dismiss();
						} catch (IllegalArgumentException e) {
							Log.w(this.getClass().getName(), e.getMessage());
						}
						// If the reply is not a JSONObject, or a key is missing, initActivity is
						// never called and neither list is set up.
						if (result != null && result instanceof JSONObject) {
							try {
								JSONObject r = (JSONObject) result;
								Log.d("CFG", "Checking version code");
								int minAppVersion = r.getInt("minappversion");
								Log.d("CFG", "minappversion:" + minAppVersion
										+ " versioncode:" + versionCode);
								// When the installed versionCode is below minappversion, the only
								// button passes this app's package name to Utils.startGooglePlay
								// and finishes the activity. lastcfgupdate is not saved, so the
								// check repeats on the next launch.
								if (versionCode < minAppVersion) {

									AlertDialog.Builder ab = new AlertDialog.Builder(
											MainActivity.this);
									ab.setTitle(MainActivity.this
											.getString(R.string.version_eol_title));
									ab.setPositiveButton("Ok",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													Utils.startGooglePlay(
															MainActivity.this,
															MainActivity.this.getPackageName());
													MainActivity.this.finish();
												}
											});
									ab.show();

								} else {
									// JSONObject.getString throws rather than returning null. The
									// null check therefore matters only for the stored value,
									// which is null when nothing has been saved under structmd5.
									String md5 = r.getString("structmd5");
									String mymd5 = settings.getString(
											"structmd5", null);
									Log.d("CFG", "remotemd5:" + md5 + " mymd5:"
											+ mymd5);
									// A mismatch, compared after trimming, invalidates the stored
									// categories before initActivity asks categoriesNeedUpdate.
									if (md5 == null || mymd5 == null
											|| !md5.trim().equals(mymd5.trim())) {
										CatalogDatabase db = new CatalogDatabase(
												MainActivity.this);
										db.open();
										db.invalidateCategories();
										db.close();
										Log.d("CFG", "Invalidating local db");
									}
									// The timestamp is saved only on this path, so a failed or
									// rejected config is fetched again on the next launch.
									SharedPreferences.Editor ed = settings.edit();
									ed.putLong("lastcfgupdate", new Date()
											.getTime());
									ed.apply();
									MainActivity.this.initActivity();
								}
							} catch (JSONException e) {
								Log.w(this.getClass().getName(), e.getMessage());
							}
						}
					}
				}.execute(new String[] { Cfg.API_URL + "?cfg&lang="
						+ ThomannLanguage.getLanguage() });
			} else {
				initActivity();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			this.finish();
		}
	}

	/**
	 * Runs only after the config step, called either directly from onCreate or from the config
	 * callback. When the cached categories are current, it copies them into the adapter
	 * synchronously.
	 */
	private void initActivity() {

		categories = new CategoryAdapter(this, android.R.id.text1,
				new ArrayList<Category>());
		categories.setMainPage(true);
		CatalogDatabase db = new CatalogDatabase(this);
		db.openReadOnly();
		boolean updateNeeded = db.categoriesNeedUpdate();
		if (!updateNeeded) {
			Log.d("DB", "Getting info from DB");
			for (Category c : db.getCategories()) {
				categories.add(c);
			}
			db.close();
		} else {
			Log.d("DB", "Populate DB from network");
			// Unlike the other dialogs, this one stays cancellable until the first progress update
			// with a max replaces it.
			pd = new ProgressDialog(MainActivity.this, R.style.ProgressTheme);
			pd.setTitle(getString( R.string.refreshing_indexes) );
			pd.setIndeterminate(true);
			pd.setMessage(getString( R.string.refreshing_indexes));
			pd.show();
			new DownloadCatalogAsync(MainActivity.this) {
				@Override
				protected void onPostExecute(Void result) {
					try {
						pd.dismiss();
					} catch (IllegalArgumentException e) {
						Log.w(this.getClass().getName(), e.getMessage());
					}
					// The database opened above stays open during the download and is closed only
					// here, after the rebuilt categories are read back into the adapter.
					for (Category c : db.getCategories()) {
						categories.add(c);
					}
					db.close();
				}

				@Override
				protected void onProgressUpdate(ProgressUpdateDetails... values) {
					for (ProgressUpdateDetails d : values) {
						// A non-negative max starts a new phase, swapping the current dialog for a
						// horizontal bar with that maximum. Updates with a negative max only move
						// the current bar. For example, max 250 with progress 10 creates a 0–250
						// bar at 10; a later max -1 with progress 40 moves it to 40.
						if (d.getMax() >= 0) {
							pd.dismiss();
							pd = new ProgressDialog(MainActivity.this,
									R.style.ProgressTheme);
							pd.setTitle(getString( R.string.building_catalog_index_title) );
							pd.setMessage(getString( R.string.building_catalog_index));
							pd.setIndeterminate(false);
							pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							pd.setCancelable( false );
							pd.setMax(d.getMax());
							pd.show();
						}
						pd.setProgress(d.getProgress());
					}
				}
			}.execute(new String[] { Cfg.API_URL + "?fullcat&lang="
					+ ThomannLanguage.getLanguage() });
		}
		
		final ProgressBar searchProgress = (ProgressBar) findViewById( R.id.pgSearchProgress );
		searchProgress.setIndeterminate( true );
		final ListView searchLv = (ListView) findViewById(R.id.searchProductList);
		products = new SearchResultAdapter(this,
				android.R.layout.simple_list_item_1, new ArrayList<SearchResultItem>() );
		searchLv.setAdapter(products);
		searchLv.setOnItemClickListener(searchListListener);
		
		final ListView categoryListView = (ListView) findViewById( R.id.mainCategoryListView );
		categoryListView.setAdapter( categories );
		categoryListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Category c = categories.getItem(position);
				Intent in = new Intent( MainActivity.this, SubCatActivity.class);
				in.putExtra("catid", c.getPage());
				MainActivity.this.startActivity( in );
			}
		});
		
		final EditText edSearch = (EditText) findViewById( R.id.edSearch );
		edSearch.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any non-empty text hides the categories and shows the results list. Each change
				// cancels the previous request before starting a new one.
				if (edSearch.getText().length() > 0) {
					categoryListView.setVisibility( View.GONE );
					searchLv.setVisibility( View.VISIBLE );
					Log.i("SEARCH", "Q: "+edSearch.getText().toString());
					searchProgress.setVisibility(View.VISIBLE);
					if ( searchTask != null ) {
						searchTask.cancel( true );
						searchTask = null;
					}		
					searchTask = new DownloadJSONAsync(500) {
						@Override
						protected void onPostExecute(Object result) {
							searchProgress.setVisibility(View.GONE);
							if ( result != null && result instanceof JSONArray ) {
								// The list is cleared only when a JSONArray arrives, so earlier
								// results stay visible while a query is pending or after one
								// fails.
								MainActivity.this.products.clear();
								Log.i("SEARCH", "N:"+((JSONArray)result).length());
								MainActivity.this.loadSearchResults((JSONArray) result);
							}
						}
					};
					String query;
					// If UTF-8 encoding fails, the raw text is sent unencoded.
					try {
						query = URLEncoder.encode(edSearch.getText().toString(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						query = edSearch.getText().toString();
					}
					searchTask.execute( new String[] { 
							Cfg.API_URL + "?q=" 
							+ query 
							+ "&lang="+ThomannLanguage.getLanguage() 
					}  );
				} else {
					// Emptying the box cancels the pending query, clears the results and restores
					// the category list.
					if ( searchTask != null ) {
						searchTask.cancel( true );
						searchTask = null;
					}		
					searchProgress.setVisibility(View.GONE);
					categoryListView.setVisibility( View.VISIBLE );
					searchLv.setVisibility( View.GONE );
					MainActivity.this.products.clear();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		} );
	}


	/**
	 * Appends each entry whose type is not H as a SearchResultItem. A malformed entry throws,
	 * which ends the loop and keeps the items already added.
	 */
	private void loadSearchResults( JSONArray ar ) {
		try {
			for (int i = 0; i < ar.length(); i++) {
				JSONObject obj = ar.getJSONObject(i);
				if ( "H".equals( obj.getString("type"))) {
					// help items are not listed
				} else {
					SearchResultItem item = new SearchResultItem(
						obj.getString("name"), 
						obj.getString("url"),
						obj.getString("type"), 
						obj.getInt("num"));
					products.add(item);
					products.notifyDataSetChanged();
				}
			}
		} catch (JSONException e) {
			Log.w(this.getClass().getName(), e.getMessage());
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating anything, so the menu has no items.
		return true;
	}

}
