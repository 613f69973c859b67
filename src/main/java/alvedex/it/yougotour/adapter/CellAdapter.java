/*
 * Lists filter choices in cell_search rows and reuses a recycled row when one is given. Each row
 * shows the first non-null value among distanceValue, priceValue and type of its Category.
 */
package alvedex.it.yougotour.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import alvedex.it.yougotour.R;
import alvedex.it.yougotour.model.Category;

/**
 * Adapter for the filter choices (distances, prices or categories): one row per Category, showing
 * the label the web service gave it. A null list shows no rows.
 */
public class CellAdapter extends BaseAdapter {

	LayoutInflater inflater;
	ArrayList<Category> items;

	public CellAdapter(Context context, ArrayList<Category> items) {
		// A null list is replaced by an empty one, so getCount and getView never meet null.
		this.items = items != null ? items : new ArrayList<Category>();
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.cell_search, parent, false);
		}
		Category item = this.items.get(position);

		// A row comes from one list, so only one of the three labels is set.
		String label = item.distanceValue;
		// If all three values are null, the row shows empty text.
		if (label == null)
			label = item.priceValue;
		if (label == null)
			label = item.type;

		((TextView) convertView.findViewById(R.id.txtCell)).setText(label);
		return convertView;
	}
}
