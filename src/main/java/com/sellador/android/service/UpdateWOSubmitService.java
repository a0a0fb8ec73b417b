/*
 * Tells the server that a stored work order has started, then hands over to
 * InProgressUpdateService. onStartCommand packs the WORK_ORDER_ID extra into a message for a
 * background handler thread. The handler loads that order from local storage and sends its id,
 * start date and start time through startAssignedWorkOrder. On a successful body the order is
 * marked isUpdatedToProgress, saved, and the follow-up service is started. Every response or
 * failure stops the service for the most recent start id.
 */
package com.sellador.android.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.BaseResult;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.model.workorder.WorkOrderInprogressModel;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UpdateWOSubmitService extends Service{

    private static final String TAG = UpdateWOSubmitService.class.getSimpleName();

    /**
     * Set from each message on the handler thread, then read by submitINPWorkOrders.
     */
    private String workOrderId;

    private WorkOrderController workOrderController;

    /**
     * Updated in onStartCommand on the main thread, so it holds the newest start id. stopSelf(int)
     * stops only when the id is the newest, so the service keeps running while later starts are
     * still waiting.
     */
    private int serviceId;

    private ServiceHandler mServiceHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mServiceHandler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the HandlerThread made in onCreate, handling one order id per message in arrival
     * order.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            workOrderId = (String) msg.obj;
            submitINPWorkOrders();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start's id travels in its message. A sticky restart passes a null intent, so no id.
        Message msg = mServiceHandler.obtainMessage();
        msg.obj = intent != null ? intent.getStringExtra("WORK_ORDER_ID") : null;
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);
        serviceId=startId;
        // If the process is killed, the service is restarted with a null intent. That message
        // carries no id, so the handler just stops.
        return START_STICKY;
    }



    /**
     * Only stops the service when no id was passed in the intent.
     */
    private void submitINPWorkOrders(){
        if (workOrderId != null) {
            workOrderController= new WorkOrderController(this);
            // The order is read from local storage by id. The request is built from the stored
            // copy, not from the intent.
            WorkOrder workOrder = workOrderController.getWorkOrder(workOrderId);

            submitWotoProgress(workOrder);
        } else {
            stopSelf(serviceId);
        }
    }

    private void submitWotoProgress(final WorkOrder workOrder) {
        WorkOrderInprogressModel inProgressModel = new WorkOrderInprogressModel();
        // Only the id and the start date and time are sent, not the full order.
        inProgressModel.workOrderId = workOrder.workOrderId;
        inProgressModel.workStartedDate = workOrder.workStartedDate;
        inProgressModel.workStartedTime = workOrder.workStartedTime;
        APIUtils.getAPIService().startAssignedWorkOrder(Utils.getTokenString(UpdateWOSubmitService.this), "application/json", "utf-8", inProgressModel).enqueue(new Callback<BaseResult>() {
            @Override
            public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
                stopSelf(serviceId);
                if (response.isSuccessful() && response.body() != null) {
                    BaseResult result = response.body();
                    if (result.successful) {
                        YLog.d(TAG, "In Progress status changes" + workOrder.workOrderId + " " + workOrder.workOrderNumber);
                        // The flag is saved before InProgressUpdateService starts, so that service
                        // sees the order as already updated.
                        workOrder.isUpdatedToProgress = true;
                        workOrderController.saveWorkOrder(workOrder);
                        stopSelf(serviceId);
                        Intent controlService = new Intent(getApplicationContext(), InProgressUpdateService.class);
                        startService(controlService);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseResult> call, Throwable t) {
                // On a network failure nothing is saved, so isUpdatedToProgress stays as it was.
                stopSelf(serviceId);
            }
        });
    }

    /**
     * Returns true if any running service reported by ActivityManager has this class's canonical
     * name.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (UpdateWOSubmitService.class.getCanonicalName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Removing the task stops the newest start.
        stopSelf(serviceId);
        super.onTaskRemoved(rootIntent);
    }
}
