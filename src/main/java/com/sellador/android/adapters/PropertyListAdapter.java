/*
 * Lists Property objects, one row each, showing the dbaName. The caller's list is kept by
 * reference, so changes to it show up after the adapter is notified. getPositionForId finds a row
 * by its dbaId so that a stored id can be turned back into a selection.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.Property;
import com.sellador.android.model.workorder.Unit;

import java.util.List;

public class PropertyListAdapter extends BaseAdapter {

    private     LayoutInflater      inflater;
    private     Context             mContext;
    private     List<Property>      list;

    public PropertyListAdapter(Context ctx, List<Property> list) {
        mContext = ctx;
        inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Property getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Delegates to List.indexOf, which compares with equals against each Property and returns the
     * first match or -1.
     */
    public int getPosition(Unit unit) {
        return list.indexOf(unit);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a missing row is inflated; a recycled one has its single text field overwritten
        // below.
        if(convertView == null) {
            convertView = inflater.inflate (R.layout.property_adapter_item, parent, false);
        }

        Property item = getItem(position);
        TextView line1 = (TextView) convertView.findViewById(R.id.property_name);

        line1.setText(item.dbaName);
        return convertView;
    }

    /**
     * Compares dbaId ignoring case and returns the last matching position, or -1. Every entry
     * needs a non-null dbaId, and a null propertyId never matches.
     */
    public int getPositionForId(String propertyId) {
        int pos = -1;
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).dbaId.equalsIgnoreCase(propertyId)) {
                pos = i;
            }

        }

        return pos;
    }
}
