/*
 * Runs when the daily move-out alarm broadcast arrives and hands the upload over to a one-shot
 * MoveOutSubmitJob scheduled through the Google Play driver, so the receiver does no work of its
 * own.
 */
package com.sellador.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.sellador.android.service.MoveOutSubmitJob;
import com.sellador.android.utils.YLog;

public class MoveOutTransmitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Do something when the alarm goes off
        // we run our background task when the alarm fires

         YLog.d("MOTransmitter", "Starting background");
            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
            // The job does not recur, so each alarm firing schedules exactly one run; the daily
            // repeat comes from the alarm.
            Job myJob = dispatcher.newJobBuilder()
                    .setService(MoveOutSubmitJob.class)
                    .setTag("USER_DATA_SYNC")
                    .setRecurring(false)
                    .build();
            // mustSchedule throws when scheduling fails instead of returning a result code, and
            // nothing here catches that exception.
            dispatcher.mustSchedule(myJob);

    }


}
