/*
 * Shows every WorkOrderPriorities constant as one text row, in the enum's declared order. The
 * constructor snapshots the constants once. getView looks up each row's label through the
 * constant's string resource id. getPositionForId maps a priority index back to a row position,
 * such as when a spinner must preselect a saved priority.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.enums.WorkOrderPriorities;

public class PrioritiesListAdapter extends BaseAdapter {

    private     LayoutInflater      inflater;
    private     Context             mContext;
    private     WorkOrderPriorities[]        priorities;

    public PrioritiesListAdapter(Context ctx) {
        mContext = ctx;
        inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // values() returns a new array in declaration order, so row positions match ordinal order
        // and cannot change while the adapter lives.
        priorities = WorkOrderPriorities.values();
    }

    @Override
    public int getCount() {
        return priorities.length;
    }

    @Override
    public WorkOrderPriorities getItem(int position) {
        return priorities[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are reused as they are, since the only field they show is overwritten
        // below.
        if(convertView == null) {
            convertView = inflater.inflate (R.layout.wo_list_adapter_item, parent, false);
        }

        WorkOrderPriorities item = getItem(position);
        TextView line1 = (TextView) convertView.findViewById(R.id.wo_item);

        // The label comes from the constant's string resource, so it follows the device language
        // rather than the constant's name.
        line1.setText(mContext.getResources().getString(item.getStringId()));
        return convertView;
    }

    /**
     * The whole array is scanned and the last constant whose getIndex equals id wins; -1 means no
     * match. For example, if index 3 belongs to the second constant, the result is 1.
     */
    public int getPositionForId(int id) {
        int pos = -1;
        for (int i = 0; i < priorities.length; i++) {
            if(priorities[i].getIndex() == id) {
                pos = i;
            }

        }

        return pos;
    }
}
