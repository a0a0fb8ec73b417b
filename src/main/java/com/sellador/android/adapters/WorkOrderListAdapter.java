/*
 * Lists work orders as cards that show description, creation date, number, unit and a coloured
 * status badge. remove and insert change the caller's list in place and refresh the view. getView
 * fills the text fields, then setWorkOrderState picks the number colour, the badge drawable and
 * the status label from workOrderStatusId, comparing it with the WorkOrderState indexes. The
 * context is needed both for inflating and for resolving colours.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.sellador.android.R;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.utils.Utils;

import java.util.ArrayList;

public class WorkOrderListAdapter extends BaseAdapter {

    private     ArrayList<WorkOrder> list;
    private     LayoutInflater       inflater;
    private     Context              mContext;

    public WorkOrderListAdapter(Context ctx, ArrayList<WorkOrder> woList) {
        // The inflater and mContext are only set together for a non-null context; getView and
        // setWorkOrderState both depend on them.
        if(ctx != null) {
            inflater = (LayoutInflater) ctx.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
            mContext = ctx;
        }
        list = woList;
    }

    /**
     * Changes the caller's own list, since it is held by reference, and then redraws. Out-of-range
     * positions throw from ArrayList.
     */
    public void remove(int position) {
        list.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Positions from 0 to size are valid; inserting at size appends.
     */
    public void insert(int position, WorkOrder  workOrder) {
        list.add(position, workOrder);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkOrder getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.work_order_list_item, parent, false);
        }
        TextView description = (TextView) convertView.findViewById(R.id.wo_description);
        TextView timeStamp   = (TextView) convertView.findViewById(R.id.wo_timeStamp);
        TextView workOrderID = (TextView) convertView.findViewById(R.id.wo_id);
        TextView unitNumber = (TextView) convertView.findViewById(R.id.wo_unit);

        WorkOrder workOrder = getItem(position);

        description.setText(workOrder.description);
        workOrderID.setText(workOrder.workOrderNumber);
        // createdDate is reformatted by Utils.getFormatedDate using a month/day/year pattern and
        // an ISO-style timestamp pattern.
        timeStamp.setText(Utils.getFormatedDate(workOrder.createdDate, "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
        // A unit number of 12B is shown as "# 12B"; a null one shows as "# null".
        unitNumber.setText(String.format("# %s", workOrder.unitNumber));
        View container = convertView.findViewById(R.id.wo_state_container);
        View color = convertView.findViewById(R.id.wo_state_color);
        // The state is applied on every bind, so a recycled row never keeps the previous order's
        // colour or label.
        setWorkOrderState(workOrderID, container, color, workOrder.workOrderStatusId);

        return convertView;
    }

    /**
     * The status id is checked against the PENDING, CANCELLED, INPROGRESS, ASSIGNED and CLOSED
     * indexes in turn; each branch sets the text colour, the badge background and the label. An
     * ASSIGNED order uses the approved colour, drawable and label. Any other id, drafts included,
     * falls to the last branch, which reuses the pending colour and drawable with the drafts
     * label.
     */
    private void setWorkOrderState(TextView workOrderID, View container, View color, int workOrderStatusId) {
        TextView state = (TextView) container.findViewById(R.id.wo_state);
        if (workOrderStatusId == WorkOrderState.PENDING.getIndex()) {
            workOrderID.setTextColor(ContextCompat.getColor(mContext, R.color.open));
            color.setBackgroundResource(R.drawable.pending_wo);
            state.setText(R.string.pending_indicator);

        } else if (workOrderStatusId == WorkOrderState.CANCELLED.getIndex()) {
            workOrderID.setTextColor(ContextCompat.getColor(mContext, R.color.cancelled));
            color.setBackgroundResource(R.drawable.canceled_wo);
            state.setText(R.string.cancelled_indicator);

        } else if (workOrderStatusId == WorkOrderState.INPROGRESS.getIndex()) {
            workOrderID.setTextColor(ContextCompat.getColor(mContext, R.color.inprogress));
            color.setBackgroundResource(R.drawable.inprogress_wo);
            state.setText(R.string.inprogress_indicator);

        } else if (workOrderStatusId == WorkOrderState.ASSIGNED.getIndex()) {
            workOrderID.setTextColor(ContextCompat.getColor(mContext, R.color.approved));
            color.setBackgroundResource(R.drawable.approved_wo);
            state.setText(R.string.approved_indicator);

        } else if (workOrderStatusId == WorkOrderState.CLOSED.getIndex()) {
            workOrderID.setTextColor(ContextCompat.getColor(mContext, R.color.closed));
            color.setBackgroundResource(R.drawable.closed_wo);
            state.setText(R.string.closed_indicator);
        } else {
            workOrderID.setTextColor(ContextCompat.getColor(mContext, R.color.open));
            color.setBackgroundResource(R.drawable.pending_wo);
            state.setText(R.string.drafts_indicator);

        }
    }

}
