/*
 * Binds a list of Property objects to rows that show only each property's dbaName. ArrayAdapter
 * owns the list and count, and this class replaces only the row view.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.Property;

import java.util.List;

public class PropertyAdapter extends ArrayAdapter<Property> {

    private LayoutInflater inflater;

    public PropertyAdapter(Context ctx, int resource, int textViewResourceId, List<Property> items){
        super(ctx, resource, textViewResourceId, items);
        // The inflater is only set for a non-null context, and getView inflates through it
        // whenever no recycled row is given.
        if(ctx != null) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Property rowItem = getItem(position);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.property_list_adapter_item, parent, false);
        }
        TextView line1 = (TextView) convertView.findViewById(R.id.property_list_name);

        // dbaName is placed as is; the text and view ids passed to the constructor are not used by
        // this getView.
        line1.setText(rowItem.dbaName);
        return convertView;
    }
}
