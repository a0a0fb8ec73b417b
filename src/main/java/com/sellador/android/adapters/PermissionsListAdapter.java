/*
 * Lists every WorkOrderPermissions constant in enum order as a row of localized text, and maps
 * back from a permission's index or its displayed text to a list position. Both lookups scan the
 * whole array and return -1 when nothing matches; when several entries match, the last one wins.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.enums.WorkOrderPermissions;

public class PermissionsListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context mContext;
	private WorkOrderPermissions[] permissions;

	public PermissionsListAdapter(Context context) {
		mContext = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Positions in this list are the constants' enum order.
		permissions = WorkOrderPermissions.values();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return permissions.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public WorkOrderPermissions getItem(int position) {
		return permissions[position];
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
			convertView = inflater.inflate(R.layout.wo_list_adapter_item,
					parent, false);
		}
		TextView itemTxt = (TextView) convertView.findViewById(R.id.wo_item);
		itemTxt.setText(mContext.getResources().getString(
				getItem(position).getStringId()));
		return convertView;
	}

	/**
	 * Matches against each permission's getIndex value, which need not equal its list position.
	 */
	public int getPositionForId(int index) {
		int position = -1;
		for (int i = 0; i < permissions.length; i++) {
			if (permissions[i].getIndex() == index)
				position = i;
		}
		return position;

	}

	public int getPositionForPermission(String filterData) {
		int position = -1;
		for (int i = 0; i < permissions.length; i++) {
			// Compares case-insensitively against the text resolved from current resources, so the
			// match follows the device language; a null filterData simply matches nothing.
			if (mContext.getResources().getString(permissions[i].getStringId()).equalsIgnoreCase(filterData)) {
				position = i;
			}
		}
		return position;
	}

}
