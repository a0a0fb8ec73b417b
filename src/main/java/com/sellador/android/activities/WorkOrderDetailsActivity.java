/*
 * Shows the activity entries of the application's current work order in a vertical list, with the
 * work-order number as the toolbar title. It shows a no-data view instead when the entry list is
 * null or empty.
 */
package com.sellador.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sellador.android.R;
import com.sellador.android.adapters.WorkOrderActivityAdapter;
import com.sellador.android.model.workorder.WorkOrder;

public class WorkOrderDetailsActivity extends AppCompactBaseActivity{
    private LinearLayoutManager layoutManager;
    private RecyclerView woActivityList;
    private WorkOrder workOrder;
    private TextView nodataTextView;
    private WorkOrderActivityAdapter adapter;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//enabling back button in toolbar
        // The work order is read before init so that the toolbar title can use its number.
        workOrder = getApp().getCurrentWorkOrder();
        init();
        setActionBarColor(workOrder);
        // The adapter is only attached when there is at least one entry; otherwise the list stays
        // without an adapter and the no-data view is shown.
        if (workOrder.workOrderActivity != null && workOrder.workOrderActivity.size() > 0) {
            adapter = new WorkOrderActivityAdapter(WorkOrderDetailsActivity.this, workOrder.workOrderActivity);
            woActivityList.setAdapter(adapter);
        } else {
            setEmptyDataMessage();
        }
    }

    private void init() {
        toolbar.setTitle(getWoDisplayTitle());
        nodataTextView = findViewById(R.id.nodata_view);
        woActivityList = findViewById(R.id.workorder_activity_list);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip a full
        // relayout on item updates.
        woActivityList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        woActivityList.setLayoutManager(layoutManager);
        progress = findViewById(R.id.progress);
    }

    private String getWoDisplayTitle() {
        // Falls back to the activity title when no current work order is set.
        return workOrder == null ? getTitle().toString() : workOrder.workOrderNumber;
    }

    private void setEmptyDataMessage() {
        nodataTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home finishes this screen rather than building an up navigation intent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_work_order_details;
    }

    @Override
    protected int getToolbarResource() {
        return R.id.toolbar;
    }
}
