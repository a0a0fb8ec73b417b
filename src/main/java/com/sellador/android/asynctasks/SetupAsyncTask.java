/*
 * Runs an empty background step and then, on the UI thread, tells the splash activity to move on
 * to the next screen.
 */
package com.sellador.android.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.sellador.android.activities.SplashActivity;

public class SetupAsyncTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private SplashActivity mSplashScreen;

	public SetupAsyncTask(SplashActivity activity) {
		mSplashScreen = activity;
		mContext = activity.getApplicationContext();
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// onPostExecute runs on the UI thread after doInBackground returns, so goToNextScreen is
		// always called from there.
		mSplashScreen.goToNextScreen();
	}

	@Override
	protected Void doInBackground(Void... params) {
		return null;
	}

}
