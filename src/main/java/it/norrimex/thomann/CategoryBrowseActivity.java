package it.norrimex.thomann;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import it.norrimex.thomann.listviewobjects.Product;
import it.norrimex.thomann.listviewobjects.ProductAdapter;
import it.norrimex.thomann.listviewobjects.ProductAlbumImage;
import it.norrimex.thomann.listviewobjects.ProductLoadingPlaceHolder;
import it.norrimex.thomann.utils.DownloadJSONAsync;
import it.norrimex.thomann.utils.ImageCachedDownloader;
import it.norrimex.thomann.utils.ThomannLanguage;
import it.norrimex.thomann.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged product list for a category or a search. The first page comes in the "json" extra, and
 * each later page is fetched when the user scrolls to the last row.
 */
public class CategoryBrowseActivity extends Activity {
	private ProductAdapter products = null;
	private boolean flagLoading = false;
	private boolean finished = false;
	private String cat = null;
	private int page = 1;
	private ListView productListView = null;
	private String orderBy = "smb";
	private ProgressDialog pd = null;
	private boolean fullstop = false;
	private boolean isSearch = false;
	private AsyncTask<String, Void, Object> nextPage = null;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		setContentView(R.layout.activity_category_browse);
		Utils.setHome(this);
		setTitle(getIntent().getStringExtra("title"));
		
    	//Progress dialog
    	pd = new ProgressDialog(this, R.style.ProgressTheme);
    	pd.setTitle(getString(R.string.loading_product_list));
    	pd.setIndeterminate(true);
    	pd.setCancelable(false);
    	pd.setMessage(getString(R.string.loading_product_list));
		
		products = new ProductAdapter(this, R.layout.list_view_item_product, new ArrayList<Product>());
		productListView = (ListView) findViewById(R.id.productListView);
		productListView.setAdapter(products);
    	
		Intent intent = getIntent();
    	String json = intent.getStringExtra("json");
    	cat = intent.getStringExtra("url");
    	isSearch = intent.getBooleanExtra("isSearch", false);
    	
    	try {
			add(new JSONObject(json));
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The loading row is no product.
				if(products.getItem(position) instanceof ProductLoadingPlaceHolder) return;
				Intent intent = new Intent(CategoryBrowseActivity.this, ProductInfoActivity.class);
		    	intent.putExtra("product", products.getItem(position));
		    	startActivity(intent);
			}
			   });
    	
		productListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    	//Not used
		    }

		    /**Check if we have to start loading next items*/
		    public void onScroll(AbsListView view,
		                         int firstVisibleItem,
		                         int visibleItemCount,
		                         int totalItemCount) {
		    	
		    	// Paging runs only when the last row is visible on a non-empty list. finished (an
		    	// empty page) and fullstop (productNumbers of 0) stop it until a reload.
		    	// flagLoading keeps it to one request at a time.
		    	if( !finished && (firstVisibleItem + visibleItemCount == totalItemCount)) {
		             if(totalItemCount != 0 && fullstop == false) {
		                 if(flagLoading == false) {
		                     // Set before loadNext, because onScroll fires again many times while
		                     // the download runs. Without it the same next page would be requested
		                     // more than once.
		                     flagLoading = true;
		                     
		                     loadNext();
		                 }      
		             }
		         }
		    }
		});
	}

	/**
	 * Returns URL to get from the API to obtain the next page
	 * @return The URL as a string
	 */
	private String buildURL() {
		StringBuilder url = new StringBuilder(Cfg.API_URL);
		// Example: with cat "x", default order and page 2, the query is "?c=x&s=smb&p=2&lang="
		// followed by the current language.
		url.append("?c=").append(cat).append("&s=").append(this.orderBy).append("&p=").append(this.page).append("&lang=").append(ThomannLanguage.getLanguage());
    	
		if(isSearch) {
			//Append search specific info to url (API must know that stated category is a search)
			url.append("&iss=1");
		}
    	
    	return url.toString();
	}
	
	private void reload() {
		String url = buildURL();
		
		// The list is emptied first, so the reloaded page 1 replaces rows instead of being
		// appended to them.
		products.clear();
		
		// Blocks scroll paging while the list is empty and the reload is in flight. A next page
		// still on its way belongs to the old list and is cancelled.
		flagLoading = true;
		finished = false;
		fullstop = false;
		if(nextPage != null) nextPage.cancel(true);
    	
    	pd.show();
		new DownloadJSONAsync() {
			
			@Override
            protected void onPostExecute(Object result) {
            	
            	if(result != null && result instanceof JSONObject) {
                	add((JSONObject) result);
                }
            	
            	flagLoading = false;
            	// dismiss can throw IllegalArgumentException once the dialog's window is no longer
            	// attached. That case is only logged.
            	try {
                	pd.dismiss();
            	} catch(IllegalArgumentException e) {
            		Log.w(this.getClass().getName(), e.getMessage());
            	}
			}
			
		}.execute(url, "UTF-8");
		Log.i("_loadNext", "Getting URL: "+url);
	}
	
	/**
	 * Loads next page
	 */
	private void loadNext() {
    	//Add a placeholder showing something is loading after last item on the list
    	products.add(new ProductLoadingPlaceHolder());
    	
    	//Compose url
    	++page;
    	// page was already incremented, so this URL asks for the following page, e.g. p=2 after
    	// the first load.
    	String url = buildURL();
		
		nextPage = new DownloadJSONAsync() {
			
			@Override
            protected void onPostExecute(Object result) {
                
				//Checks for an existing placeholder, deletes if there is one
                if(products.getCount() > 0 ) {
                	// Drops the last row, which is expected to be the loading placeholder added in
                	// loadNext. This happens even when the download failed, so the placeholder
                	// never stays.
                	products.remove(products.getItem(products.getCount() -1));
                }
                
                //Add obtained elements to the list
                if(result != null && result instanceof JSONObject) {
                	// New rows are appended after the placeholder is gone, so they follow the
                	// earlier products in order.
                	add((JSONObject) result);
                } else {
                	// A failed download is asked for again on the next scroll.
                	--page;
                }
                
                //releases flag
                flagLoading = false;
			}
			
		}.execute(url, "UTF-8");
		Log.i("_loadNext", "Getting URL: "+url);
	}
	
	/**
	 * Adds elements from given JSON to -products-
	 * @param response JSON object containing JSON with products to add
	 */
	private void add(JSONObject response) {
		try {
			// A count of 0 means nothing to show, and fullstop disables further paging. With a
			// non-zero count but an empty "list", finished is set below instead.
			int prodnum = response.getJSONObject("products").getInt("productNumbers");
			if(prodnum == 0) {
				fullstop = true;
			} else {
				JSONArray productArray = response.getJSONObject("products").getJSONArray("list");
				List<String> imageList = new ArrayList<String>();
				for(int i=0; i < productArray.length(); i++) {
					JSONObject productJson = productArray.getJSONObject(i);
					Log.i("_add", "Adding product "+productJson.getString("name"));
					
					List<ProductAlbumImage> albumImages = new ArrayList<ProductAlbumImage>();
					JSONArray images = productJson.getJSONArray("album");
					for(int j=0; j < images.length(); j++) {
						// Every album entry needs both "thumb" and "full". A missing key throws
						// and skips the rest of the page, though products already added stay in
						// the list.
						albumImages.add(new ProductAlbumImage(images.getJSONObject(j).getString("thumb"), images.getJSONObject(j).getString("full")));
					}
					
					Product p = new Product(productJson.getString("name"), productJson.getString("url"), productJson.getString("price"), productJson.getString("desc"), 
							productJson.getString("disp"), productJson.getString("img"), productJson.getString("mainimage"), productJson.getInt("thomannid"), albumImages);
	                products.add(p);
	                imageList.add(p.getImg() );
				}
				products.notifyDataSetChanged();
				
				// Each progress update from the downloader refreshes the list, so thumbnails
				// appear as they arrive.
				new ImageCachedDownloader(this) {
					protected void onProgressUpdate(Void... values) {
						products.notifyDataSetChanged();
					}
				}.execute(imageList.toArray(new String[0]));
				
				if(productArray.length() == 0) {
					finished = true;
				}
			}
			
		} catch (JSONException e) {
			// Any malformed or incomplete response is shown to the user as a dialog with the
			// parser message.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(e.getMessage());
			builder.show();
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.product_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right );
				break;
			// Every sort choice restarts from page 1 with the new order code, then reloads.
			case R.id.action_sort_rel:
				this.page=1;
				this.orderBy = "smb";
				this.reload();
				break;
			case R.id.action_sort_alpha_asc:
				this.page=1;
				this.orderBy = "ala";
				this.reload();
				break;
			case R.id.action_sort_alpha_desc:
				this.page=1;
				this.orderBy = "ald";
				this.reload();
				break;
			case R.id.action_sort_price_asc:
				this.page=1;
				this.orderBy = "pra";
				this.reload();
				break;
			case R.id.action_sort_price_desc:
				this.page=1;
				this.orderBy = "prd";
				this.reload();
				break;
			// Reload keeps the current order and only restarts paging from page 1.
			case R.id.action_reload:
				this.page=1;
				this.reload();
				break;
			default:
				break;
		}
		return false;
	}
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right );
    }
}
