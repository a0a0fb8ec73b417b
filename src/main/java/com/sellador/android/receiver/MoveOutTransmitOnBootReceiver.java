package com.sellador.android.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class MoveOutTransmitOnBootReceiver extends BroadcastReceiver {

    // Delay before the first alarm, in milliseconds
    private static final long FIRST_ALARM_DELAY = 100000;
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
        startMoveoutTransmitService(context, alarmManager);
    }

    private void startMoveoutTransmitService(Context context, AlarmManager alarmManager) {
        // Create an intent, and start a pending intent with the alarm manager to run it
        Intent intent = new Intent(context, MoveOutTransmitReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        // The first broadcast fires 100 s after this call, then once a day. Elapsed-realtime time
        // counts from boot and wakes the device.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + FIRST_ALARM_DELAY,
                PERIOD,
                pendingIntent);
    }
}
