/*
 * Stand-in for firebase-jobdispatcher's JobService (the library is served by no registry): a started
 * Service. The stand-in FirebaseJobDispatcher starts it with the job's Intent and each start runs
 * onStartJob on the main thread; a job that returns false (no work left) stops the service, one that
 * returns true stops it when it calls jobFinished.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    /**
     * needsReschedule is not kept: the stand-in runs each job once.
     */
    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        stopSelf();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        if (!onStartJob(new JobParameters())) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
