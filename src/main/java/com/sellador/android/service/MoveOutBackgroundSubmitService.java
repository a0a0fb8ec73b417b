/*
 * Background worker that takes the first move-out returned as ready to transmit and starts
 * MoveOutTransmitService for it, passing its id under moveOutId. Nothing starts when the list is
 * null or empty, when the first entry is not flagged ready, or when the transmit service is
 * already running. At most one transmission is launched per intent.
 */
package com.sellador.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.model.MoveOut;

import java.util.List;

public class MoveOutBackgroundSubmitService extends IntentService {
    private static final String TAG = MoveOutBackgroundSubmitService.class.getSimpleName();

    public MoveOutBackgroundSubmitService() {
        super(MoveOutBackgroundSubmitService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MoveoutController moveoutController = new MoveoutController(MoveOutBackgroundSubmitService.this);
        Log.i(TAG, "onHandleIntent aMoveOut ");
            try {
                List<MoveOut> moveOuts = moveoutController.getTransmitReadyMoveouts();
                if (moveOuts != null && moveOuts.size() > 0) {
                    // Only the first entry is considered, and the rest wait for a later run.
                    MoveOut aMoveOut = moveOuts.get(0);
                    // The ready flag is checked again on the entry itself, and the running check
                    // keeps a second transmission from starting alongside the first.
                    if (aMoveOut != null &&
                            aMoveOut.isReadyToTransmit && !MoveOutTransmitService.isServiceRunning(this)) {
                        Intent transmitTaskIntent = new Intent(getApplicationContext(), MoveOutTransmitService.class);
                        transmitTaskIntent.putExtra("moveOutId", aMoveOut.moveOutId);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(transmitTaskIntent);
                        } else {
                            startService(transmitTaskIntent);
                        }
                    }
                }
            } catch (Exception e) {
                // Failures are logged and swallowed, so the intent completes without starting
                // anything.
                Log.e(TAG, "onHandleIntent():: " + e.toString());
            }
        }
}
