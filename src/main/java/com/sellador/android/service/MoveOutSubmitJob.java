/*
 * Job scheduled by MoveOutTransmitReceiver that starts the transmission of the first ready
 * move-out. onStartJob does the selection on the calling thread and returns false. The upload
 * itself happens in MoveOutTransmitService, which receives the move-out id under moveOutId. The
 * selection rules match MoveOutBackgroundSubmitService: only the first entry is used, it must be
 * flagged ready, and nothing starts while the transmit service is running.
 */
package com.sellador.android.service;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.model.MoveOut;
import com.sellador.android.utils.YLog;

import java.util.List;

public class MoveOutSubmitJob extends JobService {
    private static final String TAG = "MoveOutSubmitJob";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        YLog.d(TAG, "onStartJob:");
        // The job is reported done as soon as the transmit service has been started, not when the
        // upload completes.
        startMoveOutTransmit();
        // The work is done here; the transmit service started runs on its own.
        return false;

    }

    private void startMoveOutTransmit() {
        MoveoutController moveoutController = new MoveoutController(
                getApplicationContext());
        YLog.d(TAG, "onHandleIntent aMoveOut submission");
        try {
            List<MoveOut> moveOuts = moveoutController.getTransmitReadyMoveouts();
            if (moveOuts != null && moveOuts.size() > 0) {
                // A null or empty list skips straight to the end log, and the remaining ready
                // move-outs wait for a later run.
                MoveOut aMoveOut = moveOuts.get(0);

                // If the transmit service is already running, this run starts nothing and the
                // move-out waits for a later run.
                if (aMoveOut != null &&
                        aMoveOut.isReadyToTransmit && !MoveOutTransmitService.isServiceRunning(this)) {
                    Intent transmitTaskIntent = new Intent(getApplicationContext(), MoveOutTransmitService.class);
                    // Uses the same moveOutId key that MoveOutBackgroundSubmitService passes.
                    transmitTaskIntent.putExtra("moveOutId", aMoveOut.moveOutId);
                    // Android O and later require startForegroundService when a service is started
                    // from the background.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(transmitTaskIntent);
                    } else {
                        startService(transmitTaskIntent);
                    }
                }
            }
            YLog.d(TAG, "onHandleIntent aMoveOut submission end");
        } catch (Exception e) {
            // Exceptions are only logged, and the job still ends as done because onStartJob
            // returns false.
            Log.e(TAG, "onHandleIntent():: " + e.toString());
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        YLog.d(TAG, "onStopJob:");
        // No reschedule is requested if the system stops the job.
        return false;
    }


}
