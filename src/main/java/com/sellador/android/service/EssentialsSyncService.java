/*
 * Job that refreshes the locally stored application essentials from the backend. onStartJob
 * launches an asynchronous Retrofit call authorised with the saved TOKEN preference and returns
 * true. The job stays open until a callback or the offline branch calls jobFinished with the saved
 * parameters. A successful response replaces the stored essentials and clears the APP_UPDATED
 * flag.
 */
package com.sellador.android.service;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sellador.android.api.APIUtils;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.model.ApplicationEssentials;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.PrefManager;
import com.sellador.android.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EssentialsSyncService extends JobService {
    private static final String TAG = "Essential Service";
    private JobParameters parameters;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        YLog.d(TAG, "onStartJob:");
        // Kept so that the asynchronous callbacks can end this job later.
        parameters = jobParameters;
        syncEssentials();
        // Returning true tells the dispatcher that work continues after this method returns, so
        // jobFinished has to be called on every path, and each branch of syncEssentials does so.
        return true;

    }

    private void syncEssentials() {
        if (NetworkConnection.isConnectedToNetwork(EssentialsSyncService.this)) {
            // The token stored under TOKEN is sent with a lowercase bearer prefix.
            Call<ApplicationEssentials> call = APIUtils.getAPIService().getApplicationEssentials(
                    String.format("bearer %s", PrefManager.getString(EssentialsSyncService.this, "TOKEN", "")));

            call.enqueue(new Callback<ApplicationEssentials>() {
                @Override
                public void onResponse(Call<ApplicationEssentials> call, Response<ApplicationEssentials> response) {
                    // Tells the dispatcher that the job ended.
                    jobFinished(parameters, false);
                    // The job has already been reported finished above, so the saving below runs
                    // after the dispatcher considers the job done. A non-2xx response or an empty
                    // body leaves the stored essentials untouched.
                    if (response.isSuccessful() && response.body() != null) {
                        ApplicationEssentials appEssential = response.body();
                        ProfileController controller = new ProfileController(EssentialsSyncService.this);
                        // Deleting before saving replaces the previous essentials instead of
                        // merging them.
                        controller.deleteEssentials();
                        controller.saveEssentials(appEssential);
                        // A successful sync clears APP_UPDATED, and the check only avoids a
                        // redundant write.
                        if (PrefManager.getBool(EssentialsSyncService.this, "APP_UPDATED", false)){
                            PrefManager.saveBool(EssentialsSyncService.this, "APP_UPDATED", false);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ApplicationEssentials> call, Throwable t) {
                    jobFinished(parameters, false);
                }
            });
        } else {
            // Without a network the job ends at once and asks for no retry.
            jobFinished(parameters, false);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        YLog.d(TAG, "onStopJob:");
        // No reschedule is requested if the system stops the job, and an enqueued call is not
        // cancelled here.
        return false;
    }
}
