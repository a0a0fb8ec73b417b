package com.sellador.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.commonsware.cwac.wakeful.WakefulIntentService;
import com.sellador.android.service.YottaHouseKeepingService;

/**
 * Daily alarm set by OnBootReceiver: runs the housekeeping pass under a wake lock.
 */
public class OnAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WakefulIntentService.sendWakefulWork(context, YottaHouseKeepingService.class);
    }
}
