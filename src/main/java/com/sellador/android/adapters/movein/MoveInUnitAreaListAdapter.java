/*
 * Lists the areas of a move-in unit with each area's name, a completion tick and a failure
 * background, and highlights one selected row. For each row, getView derives two flags from the
 * area's attributes. An area is complete when every attribute state is above zero, and failed when
 * any attribute is in the report-a-problem state. setSelectedPosition stores the highlighted index
 * and redraws. The initial value, -1, matches no row.
 */
package com.sellador.android.adapters.movein;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sellador.android.R;
import com.sellador.android.enums.MoveInAttributeState;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;

import java.util.List;

public class MoveInUnitAreaListAdapter extends BaseAdapter {

    private Context mContext;
    private List<MoveInRoomType> items;
    private LayoutInflater inflater;
    private int selectedPos = -1;

    public MoveInUnitAreaListAdapter(Context mContext, List<MoveInRoomType> areas) {
        super();
        this.mContext = mContext;
        this.items = areas;
        if (mContext!=null){
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    public int getCount() {
        return items.size();
    }

    public MoveInRoomType getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        MoveInRoomType area = getItem(position);
        // Both flags depend only on the data, and both branches below set every view property they
        // touch. A recycled row therefore carries no tick visibility, background or colours over
        // from its previous position.
        boolean completedOrNot = isAreaCompleted(area);
        boolean isAreaFailed = isAreaFailed(area);
        if (view == null) {
            view = inflater.inflate(R.layout.move_in_unit_area_item, parent, false);
        }

        //Update UI for item here
        final TextView nameTxt = (TextView) view.findViewById(R.id.move_out_area_name_txt);
        final ImageView completedIcn = (ImageView) view.findViewById(R.id.mo_unit_area_complete_status);

        nameTxt.setText(area.description);
        if (completedOrNot){
            completedIcn.setVisibility(View.VISIBLE);
        }else{
            completedIcn.setVisibility(View.INVISIBLE);
        }
        if (isAreaFailed){
            view.setBackgroundResource(R.drawable.failed_indicator);
        }else{
            // A resource id of 0 removes any failure background left on a recycled row.
            view.setBackgroundResource(0);
        }

        //In case item in selected position
        if(selectedPos == position){
            view.findViewById(R.id.unit_container).setBackgroundColor(ContextCompat.getColor(mContext, R.color.yotta_default_text_color));
            nameTxt.setTextColor(ContextCompat.getColor(mContext, R.color.White));
            completedIcn.setImageResource(R.drawable.tick_mark_white);
        }
        else {
            view.findViewById(R.id.unit_container).setBackgroundColor(ContextCompat.getColor(mContext, R.color.White));
            nameTxt.setTextColor(ContextCompat.getColor(mContext, R.color.title_text_color));
            completedIcn.setImageResource(R.drawable.tick_mark);
        }
        return view;
    }

    public void refreshList() {
        notifyDataSetChanged();
    }

    /**
     * An area starts as completed, and any attribute with state 0 or below clears that. An area
     * with no attributes therefore counts as completed. For states 1, 2 and 0 the result is false.
     * The loop keeps running after a match, but the result cannot change back.
     */
    private boolean isAreaCompleted(MoveInRoomType area) {
        boolean completed = true;
        for (MoveInRoomTypeAttributes unitAttr : area.attributes){
            if(unitAttr.state <= 0){
                completed = false;
            }
        }
        return completed;
    }

    /**
     * True when at least one attribute equals REPORT_A_PROBLEM. If that constant is above zero, an
     * area can be both completed and failed, in which case the tick and the failure background
     * both show.
     */
    private boolean isAreaFailed(MoveInRoomType area) {
        boolean isAreaFailed = false;
        for (MoveInRoomTypeAttributes unitAttr : area.attributes){
            if(unitAttr.state == MoveInAttributeState.REPORT_A_PROBLEM){
                isAreaFailed = true;
            }
        }
        return isAreaFailed;
    }

    /**
     * To set selection on item to identify/highlight the chosen item on click
     * @param selectedPos position of the item to highlight
     */
    public void setSelectedPosition(int selectedPos){
        this.selectedPos = selectedPos;
        notifyDataSetChanged();
    }
}
