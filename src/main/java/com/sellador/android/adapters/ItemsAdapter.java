package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.workorder.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An ArrayAdapter extension for representing work order {@link Item}s in a list
 * view, with filtering by description.
 */
public class ItemsAdapter extends ArrayAdapter<Item> {

	private LayoutInflater inflater;
	private ArrayList<Item> list;
	private ArrayList<Item> tempItems;
	private ArrayList<Item> suggestions;


	/**
	 * Keeps a copy of the given list of {@link Item}s as the source for
	 * filtering.
	 *
	 * @param context Calling context
	 * @param resource The resource ID for a layout file.
	 * @param textViewResourceId The ID of the TextView within the layout.
	 * @param objects The objects to represent in the ListView.
	 */
	public ItemsAdapter(Context context, int resource, int textViewResourceId, ArrayList<Item> objects) {
		super(context, resource, textViewResourceId, objects);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// list is the same list passed to super, so the clear() and add() calls in publishResults
		// change what getCount, getItem and getPosition read.
		this.list = objects;
		// tempItems is a separate copy, so every filter pass searches all items given at
		// construction, even after the shown list has been narrowed.
		this.tempItems =new ArrayList<Item>(objects);
		this.suggestions =new ArrayList<Item>();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Item getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	//Set Column tag
	public void setColumnTag(int columnTag) {

	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null)
			view = inflater.inflate(R.layout.wo_list_adapter_item, parent, false);

		TextView label = (TextView) view.findViewById(R.id.wo_item);
		label.setText(getItem(position).description);
		return view;
	}

	@Override
	public int getPosition(Item item) {
		return list.indexOf(item);
	}

	@Override
	public Filter getFilter() {
		return this.nameFilter;
	}

	private Filter nameFilter = new Filter() {
		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return ((Item)resultValue).description;
		}
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			if(constraint != null) {
				// Each pass fills a new list, so a pass does not change the results of an earlier one
				// still being published.
				suggestions = new ArrayList<Item>();
				for (Item item : tempItems) {
					// Both sides are lowercased with Locale.ENGLISH, so matching ignores case and
					// does not depend on the device locale. For example, "Kitchen Sink" matches
					// "SI".
					if(item.description.toLowerCase(Locale.ENGLISH).contains(constraint.toString().toLowerCase(Locale.ENGLISH))){
						suggestions.add(item);
					}
				}
				FilterResults filterResults = new FilterResults();
				filterResults.values = suggestions;
				filterResults.count = suggestions.size();
				return filterResults;
			} else {
				// A null constraint gives empty results with count 0, which publishResults
				// ignores.
				return new FilterResults();
			}
		}
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			List<Item> filterList = (ArrayList<Item>) results.values;
			// With no matches the shown list keeps its previous contents instead of going empty.
			if (results.count > 0) {
				clear();
				for (Item item : filterList) {
					add(item);
					notifyDataSetChanged();
				}
			}
		}
	};
}
