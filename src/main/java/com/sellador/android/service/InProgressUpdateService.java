/*
 * Background worker that scans work orders in the INPROGRESS state and picks the first one whose
 * isUpdatedToProgress flag is false. It starts UpdateWOSubmitService with that order's id, unless
 * that service is already running. Only one order is handed off per intent, so later orders wait
 * for another run.
 */
package com.sellador.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.model.workorder.WorkOrder;

import java.util.List;

public class InProgressUpdateService extends IntentService {
    private static final String TAG = InProgressUpdateService.class.getSimpleName();
    public InProgressUpdateService() {
        super(InProgressUpdateService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WorkOrderController workOrderController = new WorkOrderController(getApplicationContext());
        List<WorkOrder> workOrderList = workOrderController.getAllWorkOrders(WorkOrderState.INPROGRESS.getIndex());
        Log.i(TAG, "onHandleIntent In Progress Changes ");
        WorkOrder actWorkOrder = null;
        // The loop stops as soon as a candidate is found. If none qualifies, actWorkOrder is left
        // on the last order with validTask false, so the start condition below fails. For example,
        // flags [true, false, true] stop the loop at index 1.
        boolean validTask = false;
        // Find the first in-progress work order not yet updated to progress
        for (int i = 0; i < workOrderList.size() && !validTask; i++) {
            actWorkOrder = workOrderList.get(i);
            validTask = !actWorkOrder.isUpdatedToProgress;
        }

        // validTask decides, and actWorkOrder stays null only when the list is empty.
        if (!UpdateWOSubmitService.isServiceRunning(this)
                && actWorkOrder != null && validTask) {
            Intent wOSubmitTaskIntent = new Intent(getApplicationContext(), UpdateWOSubmitService.class);
            wOSubmitTaskIntent.putExtra("WORK_ORDER_ID", actWorkOrder.workOrderId);
            // From Android O onward, a service started from the background must be started with
            // startForegroundService, which obliges that service to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(wOSubmitTaskIntent);
            } else {
                startService(wOSubmitTaskIntent);
            }
        }

    }
}
