/*
 * Shows a full-screen splash with a progress bar that advances during a two-second countdown, and
 * then runs a setup task. While the screen is being built, it caches a Firebase instance-ID token
 * in preferences when none is stored. It also updates the first-run and version-code preference
 * flags, and on Android O and later it creates two notification channels. goToNextScreen sends the
 * user to PIN setup when the stored profile for the saved profile id has a non-"0" user id, and
 * otherwise to login. It always finishes the splash afterwards, and a back press only suppresses
 * the navigation step.
 */
package com.sellador.android.activities;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.LoginResult;
import com.sellador.android.asynctasks.SetupAsyncTask;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.model.Profile;
import com.sellador.android.utils.PrefManager;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity {

    private ProgressBar pb;
    /**
     * Tick counter fed to the progress bar. It is incremented once per timer tick and never reset.
     */
    private int progress = 0;
    /**
     * Set by a back key press so that goToNextScreen skips starting another screen but still
     * finishes.
     */
    private boolean isBackpressed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpScreen();
        // Runs for 2000 ms with a 1 ms interval. Ticks are delivered on the main thread and are
        // not guaranteed every millisecond, so progress only counts delivered ticks; onFinish
        // forces the bar to 100 before setup starts.
        CountDownTimer timer = new CountDownTimer(2000, 1) {

            @Override
            public void onFinish() {
                pb.setProgress(100);
                setUpApp();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                pb.setProgress(progress);
                ++progress;
            }
        };

        timer.start();

    }

    private void setUpScreen() {
        // The no-title feature must be requested before setContentView; requesting it afterwards
        // throws, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);
        pb = findViewById(R.id.splash_pb);


        // The token is fetched only when it has not been sent and none is cached; once gcm_token
        // is saved, later launches skip the Firebase call.
        boolean sentToken = PrefManager.getBool(this, "sentTokenToServer", false);
        String refreshedToken = PrefManager.getString(this, "gcm_token", null);

        if (checkPlayServices()) {
            if (!sentToken && refreshedToken == null) {
                // The listener is registered against this activity, so Firebase drops it if the
                // activity stops before the token arrives, and nothing is saved in that case.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                String newToken = instanceIdResult.getToken();
                                YLog.d("newToken", newToken);
                                PrefManager.saveString(SplashActivity.this, "gcm_token", newToken);
                            }
                        });
            }
        }
        // Any failure while reading package info or preferences is only printed, so the splash and
        // channel creation continue.
        try {
            checkAppVersionAndUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        createNotificationChannels();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; any other status (missing, outdated,
     * disabled) just skips the token fetch, with no user prompt.
     */
    public boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    private void setUpApp() {
        new SetupAsyncTask(SplashActivity.this).execute();
    }

    /**
     * Not called within this class. A profile counts as usable only when it exists, has a
     * non-empty userId, and that userId is not "0" (compared ignoring case); every other case goes
     * to login.
     */
    public void goToNextScreen() {
        if (!isBackpressed) {
            boolean isLoggedIn = PrefManager.getBool(this, "IS_LOGGED_IN", false);
            Intent intent;
            if (isLoggedIn) {
                ProfileController profileController = new ProfileController(this);
                String profileId = PrefManager.getString(this, "PROFILE_ID", null);
                if (!TextUtils.isEmpty(profileId)) {
                    Profile profile = profileController.getProfile(profileId);
                    if (profile != null && !TextUtils.isEmpty(profile.userId)) {
                        if (!profile.userId.equalsIgnoreCase("0")) {
                            ((YottaApplication) getApplication()).setProfile(profile);
                            YLog.d("Profile is ok splash", profile.defaultDBAId);
                            intent = new Intent(SplashActivity.this, PinSetupActivity.class);
                            intent.putExtra("CREATE_PIN_ACTION", PinSetupActivity.CREATE_OR_VALIDATE_PIN);
                            startActivity(intent);
                        } else {
                            gotoLogin();
                        }
                    } else {
                        gotoLogin();
                    }
                } else {
                    gotoLogin();
                }

            } else {
                gotoLogin();
            }
        }
        // Runs in every case, including after a back press, so the splash never stays on the back
        // stack.
        finish();
    }

    private void gotoLogin() {
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only records the back press; returning super keeps the normal back handling.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            isBackpressed = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Both channels use high importance and differ only in id, name, description and light colour.
     * Recreating an existing channel id leaves the user's chosen settings in place, so calling
     * this on every launch is harmless.
     */
    private void createNotificationChannels() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel
                NotificationManager mNotificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel submit_inspection = new NotificationChannel("submit_inspection", "SUBMISSION_CHANNEL", importance);
                    submit_inspection.setDescription("This channel is used for all notifications unders submissions");
                    submit_inspection.enableLights(true);
                    submit_inspection.setLightColor(Color.RED);
                    submit_inspection.enableVibration(true);
                    mNotificationManager.createNotificationChannel(submit_inspection);

                    NotificationChannel chat_messages = new NotificationChannel("message_inspection", "PUSH MESSAGE CHANNEL", importance);
                    chat_messages.setDescription("This channel is used for all notifications using push messages");
                    chat_messages.enableLights(true);
                    chat_messages.setLightColor(Color.GREEN);
                    chat_messages.enableVibration(true);
                    mNotificationManager.createNotificationChannel(chat_messages);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Compares the stored version code (default 2 when unset) with the installed one. For example,
     * on a non-first run with stored 5 and installed 7, APP_UPDATED is set and 7 is saved.
     * IS_FIRST_TIME is cleared only in the logged-in branch, so it stays true across launches
     * until a first-time run happens while logged in.
     */
    private void checkAppVersionAndUpdate() throws Exception {
        boolean isFirstTime = PrefManager.getBool(this, "IS_FIRST_TIME", true);
        boolean isLogin = PrefManager.getBool(this, "IS_LOGGED_IN", false);
        PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        int versionCode = 0;
        int oldVersionCode = PrefManager.getInt(this, "VERSION_CODE", 2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            versionCode = pInfo.versionCode;
        } else {
            versionCode = pInfo.versionCode;
        }
        if (!isFirstTime && oldVersionCode < versionCode) {
            PrefManager.saveBool(this, "APP_UPDATED", true);
            PrefManager.saveInt(this, "VERSION_CODE", versionCode);
        } else if (isFirstTime && isLogin) {
            PrefManager.saveBool(this, "IS_FIRST_TIME", false);
            PrefManager.saveBool(this, "APP_UPDATED", true);
            PrefManager.saveInt(this, "VERSION_CODE", versionCode);
        } else if (isFirstTime) {
            PrefManager.saveInt(this, "VERSION_CODE", versionCode);
        }
    }

    /**
     * Fetches the server profile with the token string and keeps the locally stored PIN (looked up
     * by USERID, default ""). It marks the profile as not first-time, sets its userId from
     * preferences and saves it. A failed call or unsuccessful response changes nothing.
     */
    private void getUserProfile() {
        APIUtils.getAPIService().getUserProfile(Utils.getTokenString(SplashActivity.this)).enqueue(new Callback<LoginResult>() {

            @Override
            public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Profile profile = response.body().data;
                    ProfileController profileController = new ProfileController(SplashActivity.this);
                    Profile storedProfile = profileController.getProfile(PrefManager.getString(SplashActivity.this, "USERID", ""));
                    // storedProfile is dereferenced directly, so this step needs a stored profile
                    // for USERID.
                    profile.pin = storedProfile.pin;
                    profile.isFirstTime = false;
                    profile.userId = PrefManager.getString(SplashActivity.this, "USERID", "");
                    profileController.updateProfile(profile);
                }
            }

            @Override
            public void onFailure(Call<LoginResult> call, Throwable t) {
            }
        });
    }

}
