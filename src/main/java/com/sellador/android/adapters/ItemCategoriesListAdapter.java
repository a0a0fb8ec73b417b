/*
 * Adapts item categories to single-text rows that show each description. getDropDownView is not
 * overridden, so BaseAdapter draws the spinner's drop-down rows with getView as well, and both
 * views look the same.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.workorder.ItemCategory;

import java.util.ArrayList;

/**
 * Item categories by description, for the category spinner; the drop-down rows are the same rows.
 */
public class ItemCategoriesListAdapter extends BaseAdapter {

    private ArrayList<ItemCategory> categories;
    private LayoutInflater inflater;

    public ItemCategoriesListAdapter(Context context, ArrayList<ItemCategory> categories) {
        this.categories = categories;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public ItemCategory getItem(int position) {
        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as row id, so the id of a category changes if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Same row layout as the employee list; no compound drawable is set here, so these
            // rows carry no tick.
            convertView = inflater.inflate(R.layout.wo_list_adapter_item, parent, false);
        }
        // Only the label is set, so a recycled row needs nothing else reset.
        TextView label = (TextView) convertView.findViewById(R.id.wo_item);
        label.setText(getItem(position).description);
        return convertView;
    }
}
