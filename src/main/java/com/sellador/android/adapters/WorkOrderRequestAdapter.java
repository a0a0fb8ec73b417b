/*
 * Binds an array of request type strings to a list, one row per array element, and shows each
 * string in the single text view of an inflated row layout.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;

public class WorkOrderRequestAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mContext;
	private String[] requestTypes;

	public WorkOrderRequestAdapter(Context context, String[] items) {
		super();
		mContext = context;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		requestTypes = items;
	}

	@Override
	public int getCount() {
		return requestTypes.length;
	}

	@Override
	public String getItem(int position) {
		return requestTypes[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is and only its text is replaced, so one inflated row can
		// serve any position the list hands back to it.
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.wo_list_adapter_item, parent, false);
		}
		TextView titleView = (TextView) view.findViewById(R.id.wo_item);

		titleView.setText(requestTypes[position]);
		return view;
	}
}
