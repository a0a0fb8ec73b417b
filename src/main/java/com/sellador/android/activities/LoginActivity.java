/*
 * Collects an email and password, checks them locally and exchanges them for an access token
 * through a password-grant token request. On success, the token and user id go into preferences,
 * and a stored push token is posted in the background. The user profile is then fetched, and only
 * once it arrives is the logged-in flag set and the PIN screen opened. One non-cancelable progress
 * dialog spans both the token request and the profile request, so each finishing branch of either
 * request cancels it.
 */
package com.sellador.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.Error_Login;
import com.sellador.android.api.result.Login;
import com.sellador.android.api.result.LoginResult;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.model.DeviceTokenModel;
import com.sellador.android.model.Profile;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.PrefManager;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

	private EditText email, password;
	/**
	 * Sent as the "CREATE_PIN_ACTION" extra when opening PinSetupActivity.
	 */
	private final static int CREATE_OR_VALIDATE_PIN = 1;

	/**
	 * Shown in doLogin and cancelled by the response and failure handlers of the token and profile
	 * requests; being non-cancelable, it blocks input until one of them runs.
	 */
	private ProgressDialog pd;

	YottaApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.login_layout);

		app = (YottaApplication) getApplication();
		initUi();
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.loading));
	}

	private void initUi(){
		TextView loginBtn = findViewById(R.id.login_layout_login_btn);
		loginBtn.setOnClickListener(this);
		email = findViewById(R.id.login_layout_login_txt);
		password = findViewById(R.id.login_layout_password_txt);
		// Lets the keyboard's Done action or a hardware Enter key submit the form without tapping
		// the button; returning false leaves the event to default handling.
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
						|| (actionId == EditorInfo.IME_ACTION_DONE)){
					login();
				}
				return false;
			}
		});
		TextView terms = findViewById(R.id.terms_text);
		terms.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void login(){
		// A blank entry such as three spaces stops here; any other text must also fully match the
		// platform email pattern, and both failures show the same message.
		if(email.getText().toString().trim().length() == 0){
			shortToast(R.string.enter_valid_email);
			return;
		}
		if(!isValidEmail(email.getText())){
			shortToast(R.string.enter_valid_email);
			return;
		}
		// The password is only checked for being non-blank, and the untrimmed text is what gets
		// sent.
		if(password.getText().toString().trim().length() == 0){
			shortToast(R.string.enter_valid_password);
			return;
		}
		doLogin();
	}
	
	private boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
	}


	private void doLogin(){
		hideKeyboard();
		// When offline, the dialog is never shown and only a toast appears.
		if(NetworkConnection.isConnectedToNetwork(this)){
			pd.show();

			APIUtils.getAPIService()
					.generateToken(email.getText().toString(),
							password.getText().toString(),
							"password",
							"application/x-www-form-urlencoded",
							"utf-8")
					.enqueue(new Callback<Login>() {
						@Override public void onResponse(Call<Login> call, Response<Login> response) {
							if(response.isSuccessful() && response.body() != null){
								Login result = response.body();
								// The dialog stays up on this path; getProfile cancels it once the
								// profile call ends.
								app.setUserId(result.userId);
								saveCurrentSessionInfo(result);
								postGCMTokenToServer();
								getProfile();
							}  else if(response.errorBody() != null){
								pd.cancel();
								Gson gson = new Gson();
								try{
									Error_Login errorLogin =
											gson.fromJson(response.errorBody().charStream(), Error_Login.class);
									if(errorLogin != null){
										longToast(errorLogin.error_description);
									} else{
										longToast(R.string.try_later);
									}
								} catch(Exception e){
									e.printStackTrace();
								}
							} else{
								pd.cancel();
								longToast(R.string.try_later);
							}
						}

						@Override public void onFailure(Call<Login> call, Throwable t) {
							pd.cancel();
							longToast(R.string.try_later);
						}

					});
		} else{
			longToast(R.string.no_internet_connection);
		}
	}

	/**
	 * finish() drops this screen, so Back from the PIN screen does not return to login.
	 */
	private void navigateToPinScreen(){
		Intent intent = new Intent(this, PinSetupActivity.class);
		intent.putExtra("CREATE_PIN_ACTION", CREATE_OR_VALIDATE_PIN);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View view) {
		login();
	}
	@Override
	protected void onPause(){
		super.onPause();
	}

	private void hideKeyboard(){
		InputMethodManager imm =
				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(password.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * On success, the profile is marked first-time, given the app's logged-in user id, flagged
	 * "IS_LOGGED_IN", stored and followed by the PIN screen. On failure, the session saved earlier
	 * stays in preferences but the logged-in flag is not set.
	 */
	private void getProfile(){
		APIUtils.getAPIService()
				.getUserProfile(Utils.getTokenString(this))
				.enqueue(new Callback<LoginResult>() {
					@Override public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
						pd.cancel();
						if(response.isSuccessful() && response.body() != null){
							Profile profile = response.body().data;
							profile.isFirstTime = true;
							profile.userId = app.getLoggedInUserId();
							PrefManager.saveBool(LoginActivity.this, "IS_LOGGED_IN", true);
							app.setProfile(profile);
							new ProfileController(LoginActivity.this).updateProfile(profile);
							navigateToPinScreen();
						}else longToast(R.string.try_later);
					}

					@Override public void onFailure(Call<LoginResult> call, Throwable t) {
						pd.cancel();
						longToast(R.string.try_later);
					}
				});
	}

	/**
	 * Both "USERID" and "PROFILE_ID" receive the same user id; MainActivity later reads "USERID"
	 * and builds its bearer header from "TOKEN".
	 */
	private void saveCurrentSessionInfo(Login result){
		PrefManager.saveString(this, "USERID", result.userId);
		PrefManager.saveString(this, "PROFILE_ID", result.userId);
		PrefManager.saveString(this, "TOKEN", result.access_token);
		PrefManager.saveString(this, "EXPIRES", result.tokenExpires);
		PrefManager.saveBool(this, "IS_FIRST_TIME", false);
	}

	/**
	 * Runs only if a push token was earlier saved under "gcm_token". Login does not wait for it; a
	 * failure is ignored and leaves "sentTokenToServer" unset.
	 */
	public void postGCMTokenToServer(){
		String token = PrefManager.getString(this, "gcm_token", null);

		if(token != null){
			DeviceTokenModel tokenModel = new DeviceTokenModel();
			tokenModel.deviceToken = token;
			// Fixed platform id sent with every device registration from this screen.
			tokenModel.platformId = 7;

			APIUtils.getAPIService()
					.insertUserDevice(Utils.getTokenString(this),
							"application/json",
							tokenModel)
					.enqueue(new Callback<Void>() {
						@Override public void onResponse(Call<Void> call, Response<Void> response) {
							if(response.isSuccessful()){
								//mark that the token has been sent
								PrefManager.saveBool(getApplicationContext(), "sentTokenToServer",
										true);
								YLog.d("Login Screen", "Token stored in server");
							}
						}

						@Override public void onFailure(Call<Void> call, Throwable t) {

						}
					});
		}
	}
}
