/*
 * Stand-in for firebase-jobdispatcher's FirebaseJobDispatcher (the library is served by no registry).
 * A scheduled job waits in one app-wide list of pending jobs, one per tag (replaceCurrent decides
 * whether a new job replaces a pending one with its tag). A job runs - its JobService is started with
 * an Intent of action ACTION_EXECUTE carrying the tag - as soon as its constraints are met: at once,
 * or, for ON_ANY_NETWORK while offline, when a CONNECTIVITY_ACTION broadcast finds the network
 * connected again. Each job runs once.
 */
package com.firebase.jobdispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseJobDispatcher {

    static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    static final String EXTRA_TAG = "tag";

    // the application the pending jobs belong to; the network receiver is registered on it
    private static Context sApplication;
    private static final Map<String, Job> sPending = new LinkedHashMap<>();

    private final Context context;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        context = driver.context;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /**
     * Never fails in the stand-in.
     */
    public void mustSchedule(Job job) {
        synchronized (FirebaseJobDispatcher.class) {
            if (sApplication != context) {
                sApplication = context;
                sPending.clear();
                context.registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        runReadyJobs(context.getApplicationContext());
                    }
                }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
            if (job.replaceCurrent || !sPending.containsKey(job.tag)) {
                sPending.put(job.tag, job);
            }
        }
        runReadyJobs(context);
    }

    private static void runReadyJobs(Context context) {
        List<Job> ready = new ArrayList<>();
        synchronized (FirebaseJobDispatcher.class) {
            if (context != sApplication) {
                return;
            }
            boolean connected = isConnected(context);
            Iterator<Job> pending = sPending.values().iterator();
            while (pending.hasNext()) {
                Job job = pending.next();
                if (connected || !needsNetwork(job)) {
                    pending.remove();
                    ready.add(job);
                }
            }
        }
        for (Job job : ready) {
            Intent intent = new Intent(context, job.service);
            intent.setAction(ACTION_EXECUTE);
            intent.putExtra(EXTRA_TAG, job.tag);
            context.startService(intent);
        }
    }

    private static boolean needsNetwork(Job job) {
        for (int constraint : job.constraints) {
            if (constraint == Constraint.ON_ANY_NETWORK) {
                return true;
            }
        }
        return false;
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
