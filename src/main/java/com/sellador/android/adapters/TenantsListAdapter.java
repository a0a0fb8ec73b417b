/*
 * Shows Tennant records as single text rows, labelled by applicantName. The list is kept by
 * reference and is public, so callers may change it directly and must then call
 * notifyDataSetChanged so that getCount and getView see the change. getPosition and
 * getPositionForId map a tenant object or an applicant id back to a row position.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.workorder.Tennant;

import java.util.List;

public class TenantsListAdapter extends BaseAdapter {

    private     LayoutInflater      inflater;
    private     Context             mContext;
    /**
     * Shared with callers: this is the same list passed to the constructor, not a copy.
     */
    public      List<Tennant>       list;

    public TenantsListAdapter(Context ctx, List<Tennant> list) {
        mContext = ctx;
        inflater = (LayoutInflater) mContext.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Tennant getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Uses equals through List.indexOf, returning the first equal entry or -1.
     */
    public int getPosition(Tennant tenant) {
        return list.indexOf(tenant);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            // Reuses the general single-line work order item layout; only the wo_item text is
            // changed.
            convertView = inflater.inflate (R.layout.wo_list_adapter_item, parent, false);
        }

        Tennant item = getItem(position);
        TextView line1 = (TextView) convertView.findViewById(R.id.wo_item);

        line1.setText(item.applicantName);
        return convertView;
    }

    /**
     * This compares against applicantId, case-insensitively. It
     * returns the last matching position, or -1. Entries must have a non-null applicantId.
     */
    public int getPositionForId(String applicantId) {
        int pos = -1;
        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).applicantId.equalsIgnoreCase(applicantId)) {
                pos = i;
            }

        }

        return pos;
    }
}
