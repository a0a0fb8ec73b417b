package com.sellador.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.model.workorder.WorkOrder;

/**
 * A screen with its own layout and toolbar as the support action bar. Up is left to each
 * screen: nothing here finishes on it.
 */
public abstract class AppCompactBaseActivity extends BaseActivity {

    protected Toolbar toolbar;

    protected abstract int getLayoutResource();

    protected abstract int getToolbarResource();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResource());
        toolbar = findViewById(getToolbarResource());
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    public YottaApplication getApp() {
        return (YottaApplication) getApplication();
    }

    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Colours the toolbar by the work order's status, as the work-order lists colour it.
     */
    protected void setActionBarColor(WorkOrder workOrder) {
        if (toolbar == null || workOrder == null) {
            return;
        }
        int status = workOrder.workOrderStatusId;
        int color = R.color.open;
        if (status == WorkOrderState.CANCELLED.getIndex()) {
            color = R.color.cancelled;
        } else if (status == WorkOrderState.INPROGRESS.getIndex()) {
            color = R.color.inprogress;
        } else if (status == WorkOrderState.ASSIGNED.getIndex()) {
            color = R.color.approved;
        } else if (status == WorkOrderState.CLOSED.getIndex()) {
            color = R.color.closed;
        }
        toolbar.setBackgroundColor(ContextCompat.getColor(this, color));
    }

    protected AlertDialog getProgressDialog(String title) {
        View view = LayoutInflater.from(this).inflate(R.layout.fragment_progress, null);
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(view)
                .setCancelable(false)
                .create();
    }
}
