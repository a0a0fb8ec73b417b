/*
 * Renders pay orders as list rows showing the property name, the creation date split into separate
 * day, month and year fields, the vendor, the description and the total amount formatted as
 * currency. The list is held by reference, so a caller's later changes appear after
 * notifyDataSetChanged.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.PayOrder;
import com.sellador.android.utils.Utils;

import java.util.List;

public class PoListAdapter extends BaseAdapter {
	private static final String TAG = PoListAdapter.class.getSimpleName();
	private List<PayOrder> items;
	private LayoutInflater inflater;

	public PoListAdapter(Context context, List<PayOrder> listItems) {
		// Only a NullPointerException is caught and logged; a null context leaves the inflater
		// null and getView cannot inflate rows.
		try {
			items = listItems;
			if (context != null)
				inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		} catch (NullPointerException e) {
			Log.e(TAG,  "PoListAdapter" + e.toString());
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// getCount calls size on the stored list, so a null list passed in cannot be shown.
		return items.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public PayOrder getItem(int position) {
		return items.get(position);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.po_adapter_item, parent,
					false);
		}

		PayOrder poData = getItem(position);
		TextView propertyName = (TextView) convertView
				.findViewById(R.id.po_item_property_name);
		TextView poDateYear = (TextView) convertView
				.findViewById(R.id.po_item_po_date_year);
		TextView poDateday = (TextView) convertView
				.findViewById(R.id.po_item_po_date_day);
		TextView poDateMonth = (TextView) convertView
				.findViewById(R.id.po_item_po_date_month);
		TextView companyName = (TextView) convertView
				.findViewById(R.id.po_item_company_name);
		TextView description = (TextView) convertView
				.findViewById(R.id.po_item_description);
		TextView balance = (TextView) convertView
				.findViewById(R.id.po_item_cost);
		propertyName.setText(poData.dbaName);

		// The ticks are formatted with the "MMM/dd/yyyy" pattern and split on the slashes, so
		// index 0 is the month abbreviation, 1 the two-digit day and 2 the four-digit year.
		String[] dateArray = Utils
				.getDateFromTicksinFormat(poData.createdDate, "MMM/dd/yyyy").split("/");
		poDateYear.setText(dateArray[2]);
		poDateday.setText(dateArray[1]);
		poDateMonth.setText(dateArray[0]);
		companyName.setText(poData.vendorName);
		description.setText(poData.description);
		// totalPOAmount is text, so it is parsed first: "125.5" becomes 125.5 before currency
		// formatting, while non-numeric or null text throws.
		balance.setText(String.format("%s",
				Utils.getCurrencyString(Double.parseDouble(poData.totalPOAmount))));
		return convertView;
	}

}
