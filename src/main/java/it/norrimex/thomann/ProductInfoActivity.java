/*
 * Shows one product received as the parcelable extra "product": its name, description, price,
 * numeric id, an availability icon chosen from the disp string, and a main image. The image is
 * read from the cache directory, or downloaded there first while a progress bar is shown. Tapping
 * the image opens ImageListActivity with the same product. On API 14 or later, the options menu
 * offers a plain-text share of the name and full URL.
 */
package it.norrimex.thomann;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import it.norrimex.thomann.listviewobjects.Product;
import it.norrimex.thomann.utils.ImageCachedDownloader;
import it.norrimex.thomann.utils.Utils;

import java.io.File;

public class ProductInfoActivity extends Activity {

	private ShareActionProvider mShareActionProvider = null;
	private Product p = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.activity_product_info);
		Utils.setHome(this);
		
		// Callers must supply the "product" extra; without it p is null and setTitle throws a
		// NullPointerException.
		p = getIntent().getParcelableExtra("product");

		setTitle(p.getName());
		
		TextView txtTitle = (TextView) findViewById( R.id.txtProductTitle );
		TextView txtDesc = (TextView) findViewById( R.id.txtProductDesc );
		TextView txtPrice = (TextView) findViewById( R.id.txtProductPrice );
		TextView txtID = (TextView) findViewById( R.id.txtProductID );
		ImageView imgAvail = (ImageView) findViewById( R.id.imgProductAvail );
		final ImageView mainImage = (ImageView) findViewById( R.id.imgMainProduct );
		final ProgressBar pg = (ProgressBar) findViewById( R.id.progressBar1 );

		// An unknown or missing disp value falls back to the empty icon, the same as gray.
		int id = R.drawable.empty;
		if ( "green".equals( p.getDisp() ) ) {
			id = R.drawable.green;
		} else if ( "green_yellow".equals( p.getDisp() ) ) {
			id = R.drawable.green_yellow;
		} else if ( "yellow".equals( p.getDisp() ) ) {
			id = R.drawable.yellow;
		} else if ( "red".equals( p.getDisp() ) ) {
			id = R.drawable.red;
		} else if ( "gray".equals( p.getDisp() ) ) {
			id = R.drawable.empty;
		} else if ( "orange".equals( p.getDisp() ) ) {
			id = R.drawable.orange;
		} 
		imgAvail.setImageDrawable( getResources().getDrawable(id) );
		
		txtTitle.setText( p.getName() );
		txtDesc.setText( p.getDescription() );
		txtPrice.setText( p.getPrice() );
		// Appending "" turns the int id into text. Passing the bare int would call setText(int)
		// and look it up as a string resource id.
		txtID.setText( p.getThomannID() + "" );
		
		mainImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent in = new Intent( ProductInfoActivity.this, ImageListActivity.class);
				in.putExtra("product", p );
				ProductInfoActivity.this.startActivity( in );
			}
		});
		// The cached copy is looked up under the md5 of the image URL with .png appended. After
		// the download finishes, the same name is checked again.
		final String filename = ImageCachedDownloader.md5(p.getMainimage()) + ".png";
		File imgFile = new File( getCacheDir(), filename);
		if ( ! imgFile.exists() ) {
			pg.setVisibility(View.VISIBLE);
			mainImage.setVisibility( View.INVISIBLE );
			new ImageCachedDownloader(ProductInfoActivity.this) {
				@Override
				protected void onPostExecute(Void result) {
				    // If the file still does not exist, the image stays empty, but the spinner is
				    // hidden and the view shown anyway.
				    File imgFile = new File(ctx.getCacheDir(), filename );
				    if (imgFile.exists()) {
						mainImage.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
				    }
					pg.setVisibility(View.GONE);
					mainImage.setVisibility( View.VISIBLE );
				}
			}.execute( new String [] { p.getMainimage() } );
		} else {
			mainImage.setImageBitmap( BitmapFactory.decodeFile( imgFile.getAbsolutePath ()) );
		}
	}
	
	
	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public boolean onCreateOptionsMenu(Menu menu) {
		// ShareActionProvider and getActionProvider need API 14, so older devices get no menu
		// items, though the method still returns true.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
			getMenuInflater().inflate( R.menu.product_info, menu);
			MenuItem item = menu.findItem( R.id.action_share );
			mShareActionProvider = (ShareActionProvider) item.getActionProvider();
			if ( p != null ) {
				Intent intent = new Intent( Intent.ACTION_SEND );
				intent.setType( "text/plain" );
				intent.putExtra( Intent.EXTRA_SUBJECT, p.getName() );
				intent.putExtra( Intent.EXTRA_TEXT, p.getName() + " by Thomann: "+ p.getFullUrl() );
				mShareActionProvider.setShareIntent( intent );
			}
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case android.R.id.home:
				finish();
				break;
		}
		// Returns false for every item, including home after finish, so the event also reaches the
		// default handling.
		return false;
	}

}
