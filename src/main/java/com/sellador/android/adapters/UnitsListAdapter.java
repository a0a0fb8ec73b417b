/*
 * Displays Unit records as single text rows labelled by unitNumber, from a list held by reference.
 * getPosition finds a unit by equality, while getPositionForId finds a row from a numeric unit id,
 * turning the id into text because unitId is stored as a string.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.workorder.Unit;

import java.util.List;

public class UnitsListAdapter extends BaseAdapter {

    private     LayoutInflater      inflater;
    private     Context             mContext;
    private     List<Unit>          list;

    public UnitsListAdapter(Context ctx, List<Unit> list) {
        mContext = ctx;
        inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Unit getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getPosition(Unit unit) {
        // Relies on Unit.equals through List.indexOf and returns the first match or -1.
        return list.indexOf(unit);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = inflater.inflate (R.layout.wo_list_adapter_item, parent, false);
        }

        Unit item = getItem(position);
        TextView line1 = (TextView) convertView.findViewById(R.id.wo_item);

      line1.setText(item.unitNumber);
        return convertView;
    }

    /**
     * Returns the last row whose unitId matches, or -1.
     */
    public int getPositionForId(int unitId) {
        int pos = -1;
        for (int i = 0; i < list.size(); i++) {
            // The int is turned into its decimal text before comparison. For example, 42 becomes
            // "42" and matches "42", but not "042" or " 42". Every entry needs a non-null unitId.
            if(list.get(i).unitId.equalsIgnoreCase("" + unitId)) {
                pos = i;
            }

        }

        return pos;
    }
}
