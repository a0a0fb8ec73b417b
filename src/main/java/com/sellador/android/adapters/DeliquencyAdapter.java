package com.sellador.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.Deliquency;
import com.sellador.android.utils.Utils;

import java.util.List;

/**
 * One cell per property: its name and its total delinquent amount. Taps are handled by the grid's
 * item click listener, which reads the row through getItem.
 */
public class DeliquencyAdapter extends BaseAdapter {

    private List<Deliquency> items;
    private LayoutInflater inflater;

    public DeliquencyAdapter(Activity activity, List<Deliquency> items) {
        this.items = items;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Deliquency getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.deliquency_adapter_item, parent, false);
        }
        Deliquency deliquency = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.deliquency_item_dba_name);
        TextView amount = (TextView) convertView.findViewById(R.id.deliquency_item_amount);
        name.setText(deliquency.bdaName);
        // amount is held as text, as on the detail screen.
        amount.setText(Utils.getCurrencyString(Double.parseDouble(deliquency.amount)));
        return convertView;
    }
}
