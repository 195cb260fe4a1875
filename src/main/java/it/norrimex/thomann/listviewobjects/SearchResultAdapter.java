/*
 * Draws search results as a name plus a type label. The codes "H", "P", "W" and "C" map to string
 * resources for manufacturer, product, category and search category. Any other code is shown as
 * given.
 */
package it.norrimex.thomann.listviewobjects;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.norrimex.thomann.R;

import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<SearchResultItem> {

	public SearchResultAdapter(Context context,
			int textViewResourceId, List<SearchResultItem> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Only the two texts are set on each call, so a recycled row always shows the current
		// item.
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.list_view_item_search, parent, false);
		}

		TextView titolo = (TextView) convertView.findViewById(R.id.txtTitle);
		TextView tipo = (TextView) convertView.findViewById(R.id.txtType);


		SearchResultItem c = getItem(position);

		titolo.setText(c.getName());
		
		// Comparing from the literal side means a null type raises no exception and reaches the
		// final branch.
		if("H".equals(c.getType())) {
			tipo.setText(getContext().getString(R.string.searchitem_manuf));
		} else if("P".equals(c.getType())) {
			tipo.setText(getContext().getString(R.string.searchitem_product));
		} else if("W".equals(c.getType())) {
			tipo.setText(getContext().getString(R.string.searchitem_category));
		} else if("C".equals(c.getType())) {
			tipo.setText(getContext().getString(R.string.searchitem_searchcategory));
		} else {
			tipo.setText(c.getType());
		}

		return convertView;
	}

}
