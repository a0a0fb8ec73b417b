/*
 * Job run by Firebase JobDispatcher that restarts pending uploads. Each run broadcasts to
 * MoveOutTransmitReceiver, then starts UpdateWOSubmitService for the first in-progress work order
 * whose progress state has not been sent, unless that service is already running.
 */
package com.sellador.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.receiver.MoveOutTransmitReceiver;
import com.sellador.android.utils.YLog;

import java.util.ArrayList;

public class SubmitOfflineService extends JobService {

    private static final String TAG = "UpdateWorkOrderService";

    @Override
    public boolean onStartJob(JobParameters job) {
        YLog.d(TAG, "Started update as we got network back");
        checkMoveOutUploads(this);
        updateWorkOrders(this);
        // Returning false marks the job finished when this method returns, so jobFinished is never
        // called.
        return false;
    }

    private void checkMoveOutUploads(Context context) {
        // An explicit broadcast aimed only at MoveOutTransmitReceiver.
        context.sendBroadcast(new Intent(context, MoveOutTransmitReceiver.class));
    }

    private void updateWorkOrders(Context context) {
        ArrayList<WorkOrder> inProgressWorkOrderList;
        final WorkOrderController controller = new WorkOrderController(getApplicationContext());
        // The cast relies on the controller returning an ArrayList.
        inProgressWorkOrderList = (ArrayList<WorkOrder>) controller.getAllWorkOrders(WorkOrderState.INPROGRESS.getIndex());
        WorkOrder inprogressWorkOrder = null;
        Log.i(TAG, "onHandleIntent In Progress Changes ");
        boolean isStateChangedToInProgress = false;
        int index = 0;
        // Stop at the first in-progress work order whose progress state has not been sent yet
        while (index < inProgressWorkOrderList.size() && !isStateChangedToInProgress) {
            inprogressWorkOrder = inProgressWorkOrderList.get(index);
            isStateChangedToInProgress = (!inprogressWorkOrder.isUpdatedToProgress);
            index++;
        }
        // Skipped while UpdateWOSubmitService runs, so the same work order is never submitted
        // twice at once.
        if (!UpdateWOSubmitService.isServiceRunning(this)) {
            // Example: for orders [A sent, B unsent, C], the loop stops at B and starts the
            // service for B. If every order is sent, the flag stays false and nothing starts.
            if (inprogressWorkOrder != null && isStateChangedToInProgress) {
                Intent submitIntent = new Intent(getApplicationContext(), UpdateWOSubmitService.class);
                submitIntent.putExtra("WORK_ORDER_ID", inprogressWorkOrder.workOrderId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On Android O and later a background start needs startForegroundService.
                    startForegroundService(submitIntent);
                } else {
                    startService(submitIntent);
                }
            }
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped job is not rescheduled.
        return false;
    }
}
