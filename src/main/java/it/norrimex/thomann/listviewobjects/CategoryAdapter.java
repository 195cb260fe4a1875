/*
 * Draws category rows: a label, an arrow that appears only when the catalog database lists
 * subcategories for that row, and an optional icon. The icon file name is the md5 of the image URL
 * plus ".png". It is looked up first in the app's cache directory and otherwise under "iconcache/"
 * in the bundled assets. Setting the main-page flag hides every arrow and skips the database
 * lookup. Rows alternate two background colours by position parity, and addAll adds a fallback for
 * older API levels.
 */
package it.norrimex.thomann.listviewobjects;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.norrimex.thomann.R;
import it.norrimex.thomann.utils.CatalogDatabase;
import it.norrimex.thomann.utils.ImageCachedDownloader;
import it.norrimex.thomann.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

public class CategoryAdapter extends ArrayAdapter<Category> {

	/**
	 * While false, every getView call opens the catalog database to count subcategories.
	 */
	private boolean isMainPage = false;


	public CategoryAdapter(Context context, int textViewResourceId,
			List<Category> objects) {
		super(context, textViewResourceId, objects);

	}

	public void setMainPage(boolean isMainPage) {
		this.isMainPage = isMainPage;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void addAll(Collection<? extends Category> collection) {
		// ArrayAdapter.addAll exists only from Honeycomb on; older devices add the items one by
		// one.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			super.addAll(collection);
		} else {
			for(Category c : collection) {
				add(c);
			}
		}
	}


	/**
	 * Returns null when the asset cannot be opened (the error is logged) or cannot be decoded; the
	 * stream is closed in every case.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName)
	{
		AssetManager assetManager = context.getAssets();

		InputStream istr = null;
		Bitmap bitmap = null;
		try {
			istr = assetManager.open(strName);
			bitmap = BitmapFactory.decodeStream(istr);
		} catch (IOException e) {
			Log.e(CategoryAdapter.class.getName(),e.getMessage());
		} finally {
			Utils.closeStream(istr);
		}

		return bitmap;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows are recycled, so each branch below sets visibility explicitly, otherwise an arrow
		// or icon from the previous category would remain.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_view_item_category, parent, false);
		}

		TextView titolo = (TextView) convertView.findViewById(R.id.txtTitle);

		final Category c = getItem(position);

		titolo.setText(c.getLabel());

		final ImageView rightArrow = (ImageView) convertView.findViewById(R.id.imgRightArrow);

		if(!isMainPage) {
			// A fresh helper is opened and closed for each row drawn.
			CatalogDatabase db = new CatalogDatabase(getContext());
			db.openReadOnly();
			final int subcat = db.getSubCatCount(c.getPage());
			db.close();
			// A count of zero or less means a leaf category, matching the subcats>0 test
			// SubCatActivity uses to choose the next screen.
			if(subcat<=0) {
				rightArrow.setVisibility(ImageView.GONE);
			} else rightArrow.setVisibility(ImageView.VISIBLE);
		} else rightArrow.setVisibility(ImageView.GONE);

		final String imgUrl = c.getImg();

		if(imgUrl != null) {
			// The same name is used for the cache file and the asset, so a bundled icon and a
			// downloaded one are interchangeable.
			String filename = ImageCachedDownloader.md5(imgUrl)+".png";
			File imgFile = new  File(getContext().getCacheDir(),filename);
			if(imgFile.exists()){
				ImageView img = (ImageView) convertView.findViewById(R.id.imgIcon);
				img.setVisibility(View.VISIBLE);
				img.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
			} else {
				// not downloaded yet: fall back to the icons bundled in the assets
				ImageView img = (ImageView) convertView.findViewById(R.id.imgIcon);
				img.setVisibility(View.VISIBLE);
				// If the asset is also missing, the bitmap is null and the icon area stays visible
				// but empty.
				img.setImageBitmap(getBitmapFromAsset(getContext(), "iconcache/"+filename));
			}
		} else (convertView.findViewById(R.id.imgIcon)).setVisibility(View.GONE);

		// Positions 0, 2, 4 take the even colour and 1, 3, 5 the odd one.
		if(position%2 == 0) convertView.setBackgroundColor(getContext().getResources().getColor(R.color.even_list_color));
		else convertView.setBackgroundColor(getContext().getResources().getColor(R.color.odd_list_color));

		return convertView;
	}

}
