/*
 * Lists move-in records. Each row shows the unit number with the tenant unit id, a date converted
 * from the record's ticks by Utils, and the tenant name. Rows are inflated or recycled through the
 * inflater set up in the constructor, which is created only when the context is non-null.
 */
package com.sellador.android.adapters.movein;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sellador.android.R;
import com.sellador.android.model.movein.MoveInMeta;
import com.sellador.android.utils.Utils;

import java.util.List;

public class MoveInListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
    private MoveInMeta moveIn;
	private List<MoveInMeta> items;
	private LayoutInflater inflater;
    private ProgressDialog pd;
	
	public MoveInListAdapter(Context mContext, List<MoveInMeta> moveInItems) {
		super();
		this.mContext = mContext;
		this.items = moveInItems;
		if (mContext!=null){
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

    @Override
	public int getCount() {
		return items.size();
	}

    @Override
	public MoveInMeta getItem(int position) {
		// Positions past the end return null instead of throwing. With 3 items, position 3 gives
		// null because 3-1 >= 3 is false. A negative position still reaches items.get.
		return (items.size()-1>=position)? items.get(position):null;
	}

    @Override
	public long getItemId(int position) {
		return position;
	}
	
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.move_out_adapter_item, parent, false);
		}

        final MoveInMeta moveInItem = getItem(position);

        final TextView unitNoTxt = (TextView) view.findViewById(R.id.move_out_item_unit_no);
        final TextView moveOutDateTxt = (TextView) view.findViewById(R.id.move_out_item_moveout_date);
        final TextView tenantNameTxt = (TextView) view.findViewById(R.id.move_out_item_tennent_name);

        // The two values are joined by " / ", so unit number 12 with tenant unit id 345 reads as
        // 12 / 345.
        unitNoTxt.setText(String.format("%s / %s", moveInItem.unitNumber, moveInItem.tenantUnitId));
        // The view id names a move-out date, but it is filled with the record's moveInDate.
        moveOutDateTxt.setText(Utils.getDateFromTicks(moveInItem.moveInDate));
        tenantNameTxt.setText(moveInItem.tenantName);

		return view;
	}

    private Drawable getDrawable(int id){
        return ContextCompat.getDrawable(mContext, id);
    }

	@Override
	public void onClick(View v) {
		Log.i("Transmit", v.getId()+" 2131296932");
	}
	
	private void refresh(){
		notifyDataSetChanged();
	}
	
}
