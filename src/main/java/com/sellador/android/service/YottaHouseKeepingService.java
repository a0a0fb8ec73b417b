/*
 * Each intent runs doWakefulWork on the WakefulIntentService worker thread. It loads every
 * move-out, checks each one's transmittedDate against the current time, and deletes only those
 * older than the limit that are in HISTORY state. An exception ends the whole pass and is only
 * logged.
 */
package com.sellador.android.service;

import android.content.Intent;
import android.util.Log;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.model.MoveOut;
import com.sellador.android.utils.YLog;

import java.util.List;

/**
 * Housekeeping task: removes history move-outs transmitted more than 60 days ago.
 */
public class YottaHouseKeepingService extends WakefulIntentService {
    private static final String TAG = YottaHouseKeepingService.class.getSimpleName();
    public YottaHouseKeepingService() {
        // The class's simple name is passed to the superclass constructor as the worker's name.
        super(YottaHouseKeepingService.class.getSimpleName());
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        MoveoutController moveoutController = new MoveoutController(getApplicationContext());
        YLog.d(TAG, "Boot up cleaning");
        try {
            List<MoveOut> moveOuts = moveoutController.getAllMoveouts();
            // A null list means there is nothing to check, and the pass ends without deleting.
            if(moveOuts != null) {
                for (MoveOut moveOut : moveOuts) {
                    // check if the move-out was transmitted more than 60 days ago
                    long timeSinceTransmit = System.currentTimeMillis() - moveOut.transmittedDate;
                    // 60 days × 86,400,000 ms per day = 5,184,000,000 ms, written as a long
                    // literal.
                    long sixtyDays = 5184000000L;
                    if (timeSinceTransmit > sixtyDays) {
                        // only move-outs in history state are removed
                        if(moveOut.moveOutstate == MoveOutType.HISTORY) {
                            moveoutController.deleteMoveOut(moveOut);
                        }
                    }
                }
            }
        } catch(Exception e) {
            // One failing move-out stops the loop, so later entries wait for the next run.
            Log.e(TAG, "onHandleIntent():: " + e.toString());
            e.printStackTrace();
        }
    }
}
