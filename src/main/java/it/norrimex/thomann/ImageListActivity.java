/*
 * Shows a product's pictures as a row of half-screen images and opens any one full screen when
 * tapped. onCreate collects the album's full-size URLs, or the main image when the album is empty,
 * shows a blocking progress dialog and hands the URLs to an ImageCachedDownloader. When that
 * finishes, each URL's cached file is looked up by its md5 name, turned into a sized, clickable
 * ImageView and added to the gallery, and the dialog is closed; onDestroy cancels the download and
 * closes the dialog if the screen goes first.
 */
package it.norrimex.thomann;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.norrimex.thomann.listviewobjects.Product;
import it.norrimex.thomann.listviewobjects.ProductAlbumImage;
import it.norrimex.thomann.utils.ImageCachedDownloader;
import it.norrimex.thomann.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageListActivity extends Activity {

	private ProgressDialog progressDialog = null;
	/**
	 * Kept so onDestroy can cancel the download still running.
	 */
	private AsyncTask<String, Void, Void> downloader = null;

	@SuppressLint("NewApi")
	private static int  getScreenWidth(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	Point size = new Point();
        	display.getSize(size);
        	width = size.x;
        }else{
        	width = display.getWidth();  // deprecated
        }
        return width;
	}
	
	@SuppressLint("NewApi")
	private static int  getScreenHeight(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        	Point size = new Point();
        	display.getSize(size);
        	height = size.y;
        }else{
        	height = display.getHeight();  // deprecated
        }
        return height;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_list);
		Utils.setHome(this);
		
		final Product p = getIntent().getParcelableExtra("product");
		setTitle(p.getName());
		
		final LinearLayout imageGallery = (LinearLayout) findViewById(R.id.linearImage);
		final List<String> imageUrls = new ArrayList<String>();
		
		// An empty album still yields one URL, so the list passed to the downloader is never
		// empty.
		if(p.getAlbum().isEmpty()) {
			//If there's no album image (but only mainimage), display that
			imageUrls.add(p.getMainimage());
		} else {
			//Gets all the images in album
			for(ProductAlbumImage i : p.getAlbum()) {
				imageUrls.add(i.getFullurl());
			}
		}
		
		progressDialog = new ProgressDialog(this, R.style.ProgressTheme);
		progressDialog.setTitle(getString(R.string.loading_images));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getString(R.string.loading_images));
		progressDialog.show();
		//loop for each image url
		downloader = new ImageCachedDownloader(this) {
		    @Override
		    protected void onPostExecute(Void result) {
		    	int w = getScreenWidth(ctx);
		    	int h = getScreenHeight(ctx);
		        for( String imageUrl : imageUrls) {
		        	// The file name is the md5 of the URL plus .png in the cache directory; an
		        	// image whose file is not there is left out without notice.
		        	final String filename = ImageCachedDownloader.md5(imageUrl)+".png";
		        	final File imgFile = new  File(ctx.getCacheDir(), filename);
		            if(imgFile.exists()){
		            	ImageView img = new ImageView(ImageListActivity.this);
		            	img.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
		            	img.setPadding(0, 0, 50, 0);
		            	img.setAdjustViewBounds(true);
		            	// Each image is held to half the screen in both directions: on a 1080 by
		            	// 1920 screen that is 540 by 960, with 50 pixels of padding on its right
		            	// to space the row.
		            	img.setMaxWidth(w/2);
		            	img.setMaxHeight(h/2);
		            	
		            	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w/2, h/2);
		            	layoutParams.gravity = Gravity.CENTER;
		            	img.setLayoutParams(layoutParams);
		            	
		            	img.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ImageListActivity.this, FullscreenImageActivity.class);
								// The full-screen view decodes this path itself, so only the file
								// location is passed, not the bitmap.
								intent.putExtra("imagepath", imgFile.getAbsolutePath());
								startActivity(intent);
							}
						});
		            	
		            	imageGallery.addView(img);
		            }
		        }
		        // Closed only after every image has been added, so the user sees the whole row at
		        // once.
		        progressDialog.dismiss();
		    }
		}.execute(imageUrls.toArray(new String[0]));
	}

	/**
	 * A screen left while its images download drops its dialog, and the download no longer fills it.
	 */
	@Override
	protected void onDestroy() {
		downloader.cancel(true);
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return false;
	}

}
