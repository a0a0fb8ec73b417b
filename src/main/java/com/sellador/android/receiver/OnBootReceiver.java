package com.sellador.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class OnBootReceiver extends BroadcastReceiver {

    // Delay before the first alarm, in milliseconds
    private static final long FIRST_ALARM_DELAY = 60000;
    /**
     * One day.
     */
    private static final long PERIOD = AlarmManager.INTERVAL_DAY;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Retrieve the alarm manager service
         AlarmManager alarmManager = (AlarmManager) context.
                getSystemService(Context.ALARM_SERVICE);

        // Start our service
        startHouseKeepingService(context, alarmManager);
    }

    private AlarmManager startHouseKeepingService(Context context, AlarmManager alarmManager) {
        // Create an intent, and start a pending intent with the alarm manager to run it
        Intent intent = new Intent(context, OnAlarmReceiver.class);
        // Request code 0 is also used by the move-out boot receiver. The target classes differ, so
        // the two PendingIntents stay distinct.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // First fire is 60 s after this call, then daily, waking the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + FIRST_ALARM_DELAY,
                PERIOD,
                pendingIntent);
        // Returns the manager it was given; onReceive ignores it.
        return alarmManager;
    }

}
