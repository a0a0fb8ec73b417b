/*
 * Binds one cell per unit of a property's delinquency details, formatting due, late fee and final
 * balance as currency, and opens that unit's balance-reason note in a DeliquencyNotesFragment when
 * the cell is tapped. Each bound cell carries its position as tag and this adapter as click
 * listener, so onClick maps the tapped view back to its row through getItem. The editable flag
 * fixed at construction is passed to every note dialog.
 */
package com.sellador.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.sellador.android.R;
import com.sellador.android.fragments.DeliquencyNotesFragment;
import com.sellador.android.model.DeliquencyDetails;
import com.sellador.android.utils.Utils;

import java.util.List;

/**
 * One cell per unit of a property: unit, applicant, due, late fee, final balance and the balance
 * reason. Tapping a cell opens its balance-reason note, editable only when the adapter was built
 * editable.
 */
public class DetailedDeliquencyAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Used for the format strings and, cast to FragmentActivity in onClick, for the fragment
     * manager that shows the note; it must therefore be a FragmentActivity.
     */
    private Activity mActivity;
    private List<DeliquencyDetails> items;
    /**
     * Passed unchanged to every note dialog opened from this adapter.
     */
    private boolean editable;
    private LayoutInflater inflater;

    public DetailedDeliquencyAdapter(Activity activity, List<DeliquencyDetails> items, boolean editable) {
        this.mActivity = activity;
        this.items = items;
        this.editable = editable;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DeliquencyDetails getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Only a new cell is inflated; a recycled one is fully rebound below, including its
            // tag and listener.
            convertView = inflater.inflate(R.layout.deliquency_details_item, parent, false);
        }
        // due, lateFee and finalBalance must parse as doubles, e.g. "125.5" is shown as the
        // currency string for 125.5; a null value throws NullPointerException and non-numeric text
        // throws NumberFormatException while the cell is bound.
        DeliquencyDetails details = getItem(position);
        ((TextView) convertView.findViewById(R.id.deliquency_item_unit))
                .setText(mActivity.getString(R.string.deliquency_unit, details.unitNumber));
        ((TextView) convertView.findViewById(R.id.deliquency_item_applicant)).setText(details.applicantName);
        // due, lateFee and finalBalance are held as text.
        ((TextView) convertView.findViewById(R.id.deliquency_item_due)).setText(mActivity.getString(
                R.string.deliquency_due, Utils.getCurrencyString(Double.parseDouble(details.due))));
        ((TextView) convertView.findViewById(R.id.deliquency_item_late_fee)).setText(mActivity.getString(
                R.string.deliquency_late_fee, Utils.getCurrencyString(Double.parseDouble(details.lateFee))));
        ((TextView) convertView.findViewById(R.id.deliquency_item_final_balance)).setText(mActivity.getString(
                R.string.deliquency_final_balance, Utils.getCurrencyString(Double.parseDouble(details.finalBalance))));
        ((TextView) convertView.findViewById(R.id.deliquency_item_balance_reason)).setText(details.balanceReason);
        // Rewritten on every bind, since a recycled cell may have shown another position before.
        convertView.setTag(position);
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView is the position, e.g. a tap on the third cell reads tag 2 and so
        // item 2.
        DeliquencyDetails details = getItem((Integer) v.getTag());
        // finalBalance goes to the dialog as its raw text, not the currency string shown in the
        // cell; the dialog is shown under the tag DeliquencyNotes.
        DeliquencyNotesFragment.newInstance(details.balanceReason, details.accountingPeriodId,
                details.tenantUnitId, details.finalBalance, editable)
                .show(((FragmentActivity) mActivity).getSupportFragmentManager(), "DeliquencyNotes");
    }
}
