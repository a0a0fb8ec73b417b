/*
 * Feeds a RecyclerView with a work order's status history, one card per WorkOrderStatusActivity.
 * The constructor reads the "from", "to" and notes labels once; onBindViewHolder then prefixes
 * each value with its label. Each holder looks up its TextViews when it is created. Binding sets
 * the text and the visibility for every optional line, so a recycled holder cannot keep an earlier
 * item's content.
 */
package com.sellador.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sellador.android.R;
import com.sellador.android.model.workorder.WorkOrderStatusActivity;
import com.sellador.android.utils.Utils;

import java.util.List;
import java.util.Locale;

public class WorkOrderActivityAdapter extends RecyclerView.Adapter<WorkOrderActivityAdapter.WoStatusHolder>{

    private     Context             mContext;
    private List<WorkOrderStatusActivity> list;
    private String from;
    private String to;
    private String notes;
    /**
     * The context must be non-null, because the labels are read right away and never reloaded, so
     * they stay in the language in use at construction.
     */
    public WorkOrderActivityAdapter(Context ctx, List<WorkOrderStatusActivity> list) {
        mContext = ctx;
        this.list = list;
        from = mContext.getString(R.string.from);
        to = mContext.getString(R.string.to);
        notes = mContext.getString(R.string.wo_notes);
    }



    /**
     * Gives the same counts and items as getItemCount and list.get, for callers that use the older
     * adapter style.
     */
    public int getCount() {
        return list.size();
    }

    public WorkOrderStatusActivity getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public WoStatusHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflating from the parent's context applies the theme of the hosting RecyclerView to the
        // card.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.workorder_activity_status_item, parent, false);

        return new WoStatusHolder(v);

    }

    @Override
    public void onBindViewHolder(WoStatusHolder holder, int position) {
        WorkOrderStatusActivity statusActivity = list.get(position);

        // Adding "" turns a null name into the text "null" rather than failing.
        holder.recorderName.setText(statusActivity.statusChangedByName + "");

        // Each of the status and notes lines is hidden when its value is empty and shown again
        // otherwise, as a recycled holder may have hidden it.
        if (!TextUtils.isEmpty(statusActivity.currentStatus)) {
            holder.toStatus.setText(String.format("%s %s", to, statusActivity.currentStatus));
            holder.toStatus.setVisibility(View.VISIBLE);
        } else {
            holder.toStatus.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(statusActivity.oldStatus)) {
            holder.fromStatus.setText(String.format("%s %s", from, statusActivity.oldStatus));
            holder.fromStatus.setVisibility(View.VISIBLE);
        } else {
            holder.fromStatus.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(statusActivity.comments)) {
            // Here the label and comment are joined with Locale.ENGLISH, unlike the two status
            // lines above that use the default locale.
            holder.notes.setText(String.format(Locale.ENGLISH, "%s %s", notes, statusActivity.comments));
            holder.notes.setVisibility(View.VISIBLE);
        } else {
            holder.notes.setVisibility(View.GONE);
        }

        // The change time is reformatted by Utils.getFormatedDate using the two patterns given
        // here, one short day-month-year form and one ISO-style timestamp with a literal T.
        holder.recordDate.setText(Utils.getFormatedDate(statusActivity.statusChangedDate, "dd-MMM-yyyy", "yyyy-MM-dd'T'HH:mm:ss"));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the card's five TextViews so that binding does not repeat findViewById calls.
     */
    public class WoStatusHolder extends RecyclerView.ViewHolder {
        public TextView recorderName;
        public TextView toStatus;
        public TextView fromStatus;
        public TextView recordDate;

        public TextView notes;


        public WoStatusHolder(View itemView) {
            super(itemView);
            recorderName = (TextView) itemView.findViewById(R.id.wo_status_recorded_by_name);
            recordDate = (TextView) itemView.findViewById(R.id.wo_status_recorded_date);
            toStatus = (TextView) itemView.findViewById(R.id.wo_status_to_status);
            fromStatus = (TextView) itemView.findViewById(R.id.wo_status_from_status);
            notes = (TextView) itemView.findViewById(R.id.wo_status_notes);

        }
    }
}
