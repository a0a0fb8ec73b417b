/*
 * Renders purchase order line items as rows showing description, optional unit number, price,
 * quantity, line total and the used, available and budgeted amounts. Each call to getView rewrites
 * every field, so recycled rows never show stale values. Money values go through
 * Utils.getCurrencyString; price and totalItemPrice are held as text and parsed to double first.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.PurchaseOrderItems;
import com.sellador.android.utils.Utils;

import java.util.List;
import java.util.Locale;

public class PurchaceOrderItemsListAdapter  extends BaseAdapter {

    private LayoutInflater inflater;
    private List<PurchaseOrderItems> items;

    public PurchaceOrderItemsListAdapter(Context ctx, List<PurchaseOrderItems> list) {
        this.items = list;
        // Without a context the inflater stays unset, and getView then depends on being handed a
        // recycled row.
        if(ctx != null) {
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PurchaseOrderItems getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.pay_order_item, parent, false);
        }

        PurchaseOrderItems item = getItem(position);

        TextView description = (TextView) convertView.findViewById(R.id.po_item_description);
        TextView unit = (TextView) convertView.findViewById(R.id.po_item_unit_no);
        TextView price = (TextView) convertView.findViewById(R.id.po_item_price);
        TextView qty = (TextView) convertView.findViewById(R.id.po_item_quantity);
        TextView total = (TextView) convertView.findViewById(R.id.po_item_total_cost);

        description.setText(item.description);
        // When there is no unit number, the whole unit container is hidden instead of being left
        // blank; a recycled row shows it again.
        if (!TextUtils.isEmpty(item.unitNumber)) {
            unit.setText(item.unitNumber);
            convertView.findViewById(R.id.unit_container).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.unit_container).setVisibility(View.GONE);
        }
        // Double.parseDouble throws NumberFormatException for text that is not a number, and a
        // null price throws as well. The currency text is prefixed with one space, so a formatted
        // value V is shown as " V".
        price.setText(String.format(" %s", Utils.getCurrencyString(Double.parseDouble(item.price))));
        // Locale.ENGLISH keeps ASCII digits whatever the device locale is; %d needs quantity to be
        // an integer type.
        qty.setText(String.format(Locale.ENGLISH, "%d",  item.quantity));
        total.setText(String.format(" %s", Utils.getCurrencyString(Double.parseDouble(item.totalItemPrice))));

        TextView used = convertView.findViewById(R.id.po_item_used);
        TextView available = convertView.findViewById(R.id.po_item_available);
        TextView budgeted = convertView.findViewById(R.id.po_item_budgetted);

        // The three budget figures go to Utils.getCurrencyString without parsing, unlike price and
        // total above.
        used.setText(Utils.getCurrencyString(item.spentAmount));
        available.setText(Utils.getCurrencyString(item.availableAmount));
        budgeted.setText(Utils.getCurrencyString(item.budgetAmount));

        return convertView;
    }
}
