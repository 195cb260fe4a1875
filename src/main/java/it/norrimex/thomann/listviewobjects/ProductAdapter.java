/*
 * Draws product rows. A ProductLoadingPlaceHolder item appears as a loading row with a spinner and
 * blank texts. Any other product shows its name, price, description, an availability icon chosen
 * from its disp code, and a thumbnail. The thumbnail file is named like CategoryAdapter's icons,
 * the md5 of the image URL plus ".png" in the cache directory. Rows alternate two background
 * colours by position parity.
 */
package it.norrimex.thomann.listviewobjects;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.norrimex.thomann.R;
import it.norrimex.thomann.utils.ImageCachedDownloader;

import java.io.File;
import java.util.List;

public class ProductAdapter extends ArrayAdapter<Product> {

	public ProductAdapter(Context context, int resource, List<Product> list) {
		super(context, resource, list);
	}

	// maps the availability code to its indicator drawable
	private int getImage(String idString) {
		// A null or unrecognised code falls through to the empty drawable, and "gray" maps to that
		// same drawable.
		int id = R.drawable.empty;
		
		if("green".equals(idString)) id = R.drawable.green;
		else if("green_yellow".equals(idString)) id = R.drawable.green_yellow;
		else if("yellow".equals(idString)) id = R.drawable.yellow;
		else if("red".equals(idString)) id = R.drawable.red;
		else if("gray".equals(idString)) id = R.drawable.empty;
		else if("orange".equals(idString)) id = R.drawable.orange;
		
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_view_item_product, parent, false);
		}

		final TextView titolo = (TextView) convertView.findViewById(R.id.txtTitle);
		final TextView prezzo = (TextView) convertView.findViewById(R.id.txtPrice);
		final TextView desc = (TextView) convertView.findViewById(R.id.txtDesc);
		final ImageView dispimg = (ImageView) convertView.findViewById(R.id.imgDisp);
		final ImageView img = (ImageView) convertView.findViewById(R.id.imgIcon);
		final ProgressBar pg = (ProgressBar) convertView.findViewById(R.id.pgProductLoad);


		final Product c = getItem(position);

		// Tested by type before any getter, since the placeholder's fields are all null.
		if(c instanceof ProductLoadingPlaceHolder) {
			titolo.setText("Caricamento");
			prezzo.setText("");
			desc.setText("");
			// INVISIBLE rather than GONE keeps the space of the hidden views, so a loading row
			// keeps the layout of a product row.
			dispimg.setVisibility(View.INVISIBLE);
			img.setVisibility(View.INVISIBLE);
			pg.setVisibility(View.VISIBLE);
		} else {
			titolo.setText(c.getName());
			prezzo.setText(c.getPrice());
			desc.setText(c.getDescription());
	
			// Requires the image URL for the md5 name; the result is only looked up in the cache
			// below.
			final String filename = ImageCachedDownloader.md5(c.getImg())+".png";
			dispimg.setImageDrawable(getContext().getResources().getDrawable(getImage(c.getDisp())));
			dispimg.setVisibility(View.VISIBLE);
			img.setVisibility(View.VISIBLE);
			// Every visibility is reset in both branches because a recycled view may have been a
			// placeholder row or a product row.
			pg.setVisibility(View.GONE);
			
			File imgFile = new  File(getContext().getCacheDir(),filename);
			// Only an already cached file is shown. Nothing is downloaded here, and a recycled row
			// drops the picture of its previous product.
			if(imgFile.exists()){
				img.setImageBitmap(BitmapFactory.decodeFile(imgFile.getAbsolutePath()));
			} else img.setImageDrawable(null);
		}

		// Same parity rule as the category list: even positions take the even colour.
		if(position%2 == 0) convertView.setBackgroundColor(getContext().getResources().getColor(R.color.even_list_color));
		else convertView.setBackgroundColor(getContext().getResources().getColor(R.color.odd_list_color));

		return convertView;
	}
}
