/*
 * Job that sweeps the stored move-outs once and deletes those in the HISTORY state whose
 * transmittedDate lies more than 60 days before now. onStartJob runs the sweep on the calling
 * thread and reports that no work is pending, and onStopJob asks for no reschedule. Any exception
 * from the controller ends the sweep at that point and is only logged.
 */
package com.sellador.android.service;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.model.MoveOut;
import com.sellador.android.utils.YLog;

import java.util.List;

public class CleanUpService extends JobService {
    private static final String TAG = "JobSchedulerService";
    private JobParameters parameters;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        YLog.d(TAG, "onStartJob:");
        parameters = jobParameters;
        deleteOldHistoryMoveOuts();
        // The sweep has finished, so the job has no work left.
        return false;

    }

    private void deleteOldHistoryMoveOuts() {
        MoveoutController controller = new MoveoutController(getApplicationContext());
        YLog.d(TAG, "Boot up cleaning");
        try {
            List<MoveOut> moveOuts = controller.getAllMoveouts();
            if (moveOuts != null) {
                // Age is measured in milliseconds: 60 days is 60 × 24 × 60 × 60 × 1000 =
                // 5,184,000,000 ms, which is larger than an int can hold, so the literal starts as
                // 60L.
                for (MoveOut moveOut : moveOuts) {
                    // Delete history move-outs transmitted more than 60 days ago
                    if (System.currentTimeMillis() - moveOut.transmittedDate >
                            (60L * 24 * 60 * 60 * 1000)) {
                        // Both conditions must hold, so a recent HISTORY move-out or an old
                        // move-out in any other state is kept.
                        if (moveOut.moveOutstate == MoveOutType.HISTORY) {
                            controller.deleteMoveOut(moveOut);
                        }
                    }
                }
            }
        } catch(Exception e){
            // A failure stops the loop, so move-outs after the failing one stay stored until the
            // next run.
            Log.e(TAG, "onHandleIntent():: " + e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        YLog.d(TAG, "onStopJob:");
        // Returning false means an interrupted sweep is not retried by the dispatcher.
        return false;
    }


}
