/*
 * Shows the child categories of the category whose id arrives in the "catid" extra, reading both
 * the parent and its children from the local catalog database. Tapping a row asks the same
 * database whether that child has children of its own. If it does, another instance of this
 * activity opens one level deeper. If it has none, the child's product list is downloaded as JSON
 * behind a blocking progress dialog and passed as a string to CategoryBrowseActivity. One database
 * helper is shared by onCreate and the click listener, and each use opens it read-only and closes
 * it again.
 */
package it.norrimex.thomann;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import it.norrimex.thomann.listviewobjects.Category;
import it.norrimex.thomann.listviewobjects.CategoryAdapter;
import it.norrimex.thomann.utils.CatalogDatabase;
import it.norrimex.thomann.utils.DownloadJSONAsync;
import it.norrimex.thomann.utils.ThomannLanguage;
import it.norrimex.thomann.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SubCatActivity extends Activity {

	private CategoryAdapter categories = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
		setContentView(R.layout.activity_sub_cat);
		Utils.setHome(this);
		
		String catid = getIntent( ).getStringExtra("catid");
		
		// Final so the click listener can reuse it; it is already closed when onCreate returns, so
		// every later use has to reopen it.
		final CatalogDatabase db = new CatalogDatabase(this);
		db.openReadOnly();
		Category mycat = db.getCategory(catid);
		List<Category> cat = db.getCategories(catid);
		db.close();
		
		setTitle(mycat.getLabel());
		Log.d("SUBCAT", "Loaded "+cat.size()+" for "+catid);
		
		// The adapter starts on its own empty list and is filled item by item, so it does not wrap
		// the list returned by the database.
		categories = new CategoryAdapter(this, R.layout.list_view_item_category ,  new ArrayList<Category>());
		for (Category c : cat) {
			categories.add(c);
		}
		
		ListView subCategoryListView = (ListView) findViewById(R.id.subCategoryListView);
		
		subCategoryListView.setAdapter(categories);
		
		subCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				db.openReadOnly();
				final Category c = categories.getItem(position);
				// A category's page value serves as the id of the next level: it is counted here
				// and sent as "catid" below.
				final int subcats = db.getSubCatCount(c.getPage());
				db.close();
				if(subcats>0) {
					Intent in = new Intent(SubCatActivity.this,SubCatActivity.class);
					in.putExtra("catid", c.getPage());
					SubCatActivity.this.startActivity(in);
				} else {
					// leaf category: fetch its product list before opening the browser
					final ProgressDialog pd = new ProgressDialog(SubCatActivity.this, R.style.ProgressTheme);
					pd.setTitle(getString(R.string.loading_product_list));
					pd.setIndeterminate(true);
					// Not cancelable, so the list cannot be tapped again until onPostExecute
					// dismisses the dialog.
					pd.setCancelable(false);
					pd.setMessage(getString(R.string.loading_product_list));
					pd.show();
					
					// Receives two arguments, the API URL with the category page and current
					// language as query parameters, and the "UTF-8" charset.
					new DownloadJSONAsync() {
						@Override
						protected void onPostExecute(Object result) {
							pd.dismiss();
							// A null or non-JSON result only closes the dialog, and the user stays
							// on this list.
							if(result != null && result instanceof JSONObject) {
								JSONObject r = (JSONObject) result;
								Intent in = new Intent(SubCatActivity.this, CategoryBrowseActivity.class);
								in.putExtra("json", r.toString());
								in.putExtra("url", c.getPage());
								in.putExtra("title", c.getLabel());
								SubCatActivity.this.startActivity(in);
							}
						}						
					}.execute(Cfg.API_URL + "?c="+c.getPage()+"&lang="+ThomannLanguage.getLanguage(),"UTF-8");
				}
			}
			
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates no items but returns true so the menu, including the home button handled below,
		// stays enabled.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button behaves like back, with the same reverse slide; the method returns false
		// in every case.
		switch(item.getItemId()) {
        case android.R.id.home:
            finish();
            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            break;
        }
		return false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super so the reverse slide applies to the transition started by finishing.
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}
	
}
