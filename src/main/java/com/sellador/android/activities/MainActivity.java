/*
 * Hosts the navigation drawer and swaps the content fragment for the chosen option, then refreshes
 * server data when created. If "APP_UPDATED" is set and the device is online, the stored profile
 * is replaced by a fresh copy. If the profile grants any work-order permission, work-order
 * categories, item categories and DBA employees are each downloaded only when the local store has
 * none. Application essentials are then fetched to compare versions, or a sync job is scheduled
 * when offline. The profile and work-order requests answer a 401 with an expired token by opening
 * the re-login dialog.
 */
package com.sellador.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.DBAWOEmployeesResult;
import com.sellador.android.api.result.ItemCategoryResult;
import com.sellador.android.api.result.LoginResult;
import com.sellador.android.api.result.WorkOrderCategoriesResult;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.fragments.NavigationDrawerFragment;
import com.sellador.android.fragments.UpdateLogFragment;
import com.sellador.android.fragments.WorkOrdersFragment;
import com.sellador.android.listeners.DeliquencyClickListener;
import com.sellador.android.listeners.PoClickListener;
import com.sellador.android.model.ApplicationEssentials;
import com.sellador.android.model.ApplicationUpdate;
import com.sellador.android.model.Deliquency;
import com.sellador.android.model.PayOrder;
import com.sellador.android.model.Profile;
import com.sellador.android.model.workorder.DBAWOEmployee;
import com.sellador.android.model.workorder.ItemCategory;
import com.sellador.android.model.workorder.WorkOrderCategories;
import com.sellador.android.service.EssentialsSyncService;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.PrefManager;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Main Activity Which holds the navigation drawer and few fragments
 */
public class MainActivity extends BaseActivity
		implements NavigationDrawerFragment.NavigationDrawerCallbacks, PoClickListener,
		DeliquencyClickListener {


	public static final String TAG = MainActivity.class.getSimpleName();

	private NavigationDrawerFragment mNavigationDrawerFragment;
	/**
	 * Taken from the application in onCreate and replaced by a successful getProfile;
	 * workOrderEnabled reads it.
	 */
	private Profile profile;
	/**
	 * Static, so every instance shares it and the most recent onCreate sets it; the selection
	 * handlers store picked items on it.
	 */
	private static YottaApplication application;
	/**
	 * Each check method assigns a new controller before starting its fetch, and the fetch
	 * callbacks save through this field, so a fetch must not start before its check method has
	 * run.
	 */
	private WorkOrderController workOrderController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		restoreActionBar();


		// The drawer fragment comes from the layout, so this lookup only works after
		// setContentView.
		mNavigationDrawerFragment = (NavigationDrawerFragment)
				getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

		application = (YottaApplication) getApplication();
		// Set up the drawer.
		mNavigationDrawerFragment.setUp(
				R.id.navigation_drawer,
				findViewById(R.id.drawer_layout));

		// When null, workOrderEnabled returns false and no work-order data is requested.
		profile = ((YottaApplication)getApplication()).getProfile();

		// When offline, the refresh is skipped, and getApplicationEssentials' offline branch then
		// clears the flag. The profile is therefore not refreshed on a later launch either.
		if(PrefManager.getBool(this, "APP_UPDATED", false)){
			if(NetworkConnection.isConnectedToNetwork(this)){
				getProfile();
			}
		}
		if(workOrderEnabled()){
			checkWoCategories();
			checkItemCategories();
			checkDBAEmployees();
		}
		getApplicationEssentials();
	}

	private void showChangeLog(ApplicationUpdate essentials){
		UpdateLogFragment logFragment = UpdateLogFragment.newInstance();
		logFragment.setEssentials(essentials, false);
		logFragment.show(getSupportFragmentManager(), "LogFragment");
	}

	/**
	 * True when any one of the create, my-orders or assign permissions is granted; false when
	 * there is no profile or no work-order permission block.
	 */
	private boolean workOrderEnabled(){
		if(profile != null){
			if(profile.profilePermissions.workOrderPermissions != null){
				return profile.profilePermissions.workOrderPermissions.createWorkOrder
						|| profile.profilePermissions.workOrderPermissions.myWorkOrders
						|| profile.profilePermissions.workOrderPermissions.assignWorkOrders;
			}
		}
		return false;
	}

	/**
	 * A non-empty local list is never refreshed here; only an empty or null result triggers a
	 * download.
	 */
	private void checkWoCategories(){
		workOrderController = new WorkOrderController(this);
		List<WorkOrderCategories> categories = workOrderController.getAllWorkOrderCategories();
		if(categories == null || categories.size() == 0){
			getWorkOrderCategories();
		}
	}

	private void checkItemCategories(){
		workOrderController = new WorkOrderController(this);
		List<ItemCategory> items = workOrderController.getAllItemCategories();
		if(items == null || items.size() == 0){
			getItemCategories();
		}
	}

	private void checkDBAEmployees(){
		workOrderController = new WorkOrderController(this);
		List<DBAWOEmployee> employees = workOrderController.getDBAWithEmployees();
		if(employees == null || employees.size() == 0){
			getDBAWOEmployees();
		}
	}

	/**
	 * A body must also report successful, and an empty list is not saved. A network failure is
	 * ignored, so the next launch finds the store still empty and retries.
	 */
	private void getItemCategories(){
		APIUtils.getAPIService()
				.getItemCategories(Utils.getTokenString(this))
				.enqueue(new Callback<ItemCategoryResult>() {
					@Override public void onResponse(Call<ItemCategoryResult> call,
					                                 Response<ItemCategoryResult> response) {

						if(response.isSuccessful() && response.body() != null && response.body().successful){
							List<ItemCategory> categories = response.body().data;
							if(categories != null && categories.size() > 0){
								workOrderController.saveItemCategories(categories);
							}
						}else if(response.code() == 401 && hasTokenExpired()){
							showReLoginDialog(getString(R.string.authorization_expired));
						}
					}

					@Override public void onFailure(Call<ItemCategoryResult> call, Throwable t) {
					}
				});
	}

	/**
	 * Unlike the item and employee fetches, this one does not check a successful flag in the body.
	 */
	private void getWorkOrderCategories(){
		APIUtils.getAPIService()
				.getWorkOrderCategories(Utils.getTokenString(this))
				.enqueue(new Callback<WorkOrderCategoriesResult>() {
					@Override public void onResponse(Call<WorkOrderCategoriesResult> call,
					                                 Response<WorkOrderCategoriesResult> response) {

						if(response.isSuccessful() && response.body() != null){
							List<WorkOrderCategories> categories = response.body().workOrderCategories;
							if(categories != null && categories.size() > 0){
								workOrderController.saveWoCategories(categories);
							}
						}else if(response.code() == 401 && hasTokenExpired()){
							showReLoginDialog(getString(R.string.authorization_expired));
						}
					}

					@Override public void onFailure(Call<WorkOrderCategoriesResult> call, Throwable t) {
					}
				});
	}

	private void getDBAWOEmployees(){
		APIUtils.getAPIService()
				.getDBAEmployees(Utils.getTokenString(this))
				.enqueue(new Callback<DBAWOEmployeesResult>() {
					@Override public void onResponse(Call<DBAWOEmployeesResult> call,
					                                 Response<DBAWOEmployeesResult> response) {

						if(response.isSuccessful() && response.body() != null && response.body().successful){
							List<DBAWOEmployee> employees = response.body().dBAWOEmployees;
							if(employees != null && employees.size() > 0){
								workOrderController.saveDBAWithEmployees(employees);
							}
						}else if(response.code() == 401 && hasTokenExpired()){
							showReLoginDialog(getString(R.string.authorization_expired));
						}
					}

					@Override public void onFailure(Call<DBAWOEmployeesResult> call, Throwable t) {
					}
				});
	}

	/**
	 * Builds a one-off job that runs as soon as any network is available and lasts until the next
	 * reboot. Because setReplaceCurrent(false) is used, a job already scheduled under
	 * "SYNC_ESSENTIALS" is kept rather than replaced. mustSchedule throws if the dispatcher cannot
	 * schedule it.
	 */
	private void createJob(){
		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
		Job essentialsJob = dispatcher.newJobBuilder()
				.setService(EssentialsSyncService.class)
				.setTag("SYNC_ESSENTIALS")
				.setRecurring(false)
				.setTrigger(Trigger.executionWindow(0, 0))
				.setLifetime(Lifetime.UNTIL_NEXT_BOOT)
				.setReplaceCurrent(false)
				.setConstraints(Constraint.ON_ANY_NETWORK)
				.setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
				.build();

		dispatcher.mustSchedule(essentialsJob);
	}

	/**
	 * The bearer header is built straight from the stored "TOKEN", becoming "bearer " with an
	 * empty token if none was saved. Stored essentials are deleted before the new ones are saved,
	 * so only the latest copy remains.
	 */
	private void getApplicationEssentials(){
		if(NetworkConnection.isConnectedToNetwork(this)){
			String token = String.format("bearer %s", PrefManager
					.getString(MainActivity.this, "TOKEN", ""));

			APIUtils.getAPIService()
					.getApplicationEssentials(token)
					.enqueue(new Callback<ApplicationEssentials>() {
						@Override public void onResponse(Call<ApplicationEssentials> call,
						                                 Response<ApplicationEssentials> response) {
							if(response.isSuccessful() && response.body() != null){
								String versionName = "";
								try{
									versionName =
											getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
								} catch(Exception e){
									e.printStackTrace();
								}
								ApplicationEssentials essentials = response.body();
								ProfileController controller = new ProfileController(MainActivity.this);
								controller.deleteEssentials();
								controller.saveEssentials(essentials);

								// Any case-insensitive difference triggers the alert, not only a
								// newer server version. For example, "2.3" against "2.4" alerts,
								// while "2.4" against "2.4" does not. If the version lookup
								// failed, versionName stays "" and any non-null androidVersion
								// alerts.
								if(essentials.androidVersion != null){
									if(!versionName.equalsIgnoreCase(essentials.androidVersion)){
										showUpdateAlert(essentials);
									}
								}
								// "APP_UPDATED" is cleared only after a successful response; a
								// failed call leaves it set for the next launch.
								if(PrefManager.getBool(MainActivity.this, "APP_UPDATED", false)){
									PrefManager.saveBool(MainActivity.this, "APP_UPDATED", false);
								}
							}
						}

						@Override public void onFailure(Call<ApplicationEssentials> call, Throwable t) {

						}
					});
		}else{
			// When offline, the sync is deferred to the job.
			createJob();
			if(PrefManager.getBool(this, "APP_UPDATED", false)){
				PrefManager.saveBool(MainActivity.this, "APP_UPDATED", false);
			}
		}
	}

	/**
	 * With a forced update, the dialog cannot be dismissed with Back and has no ignore button, so
	 * Update is the only way out. Update opens the store and finishes this activity.
	 */
	private void showUpdateAlert(ApplicationEssentials essentials){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_update_title);
		builder.setMessage(R.string.app_update_message);
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {

			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				openAppUpdateDialog();
				finish();
			}
		});
		if(essentials.isAndroidForceUpdate){
			builder.setCancelable(false);
		}else{
			builder.setNegativeButton(R.string.ignore_download, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		builder.show();
	}

	private void openAppUpdateDialog(){
		final String appPackageName = getPackageName();
		try{
			// If no app handles the market scheme, ActivityNotFoundException is thrown and the
			// same listing opens as a web URL.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch(android.content.ActivityNotFoundException anfe){
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	@Override
	public void onNavigationDrawerItemSelected(NavigationDrawerOptions option) {
		// update the main content by replacing fragments
		try{
			// The five listed options create their own fragment class through its no-argument
			// constructor. Every other option becomes a WorkOrdersFragment keyed by its index. If
			// reflection fails, the exception is only logged and the current content stays.
			Fragment fragment = option.getIndex() == NavigationDrawerOptions.MOVE_OUTS.getIndex() ||
			             option.getIndex() == NavigationDrawerOptions.DELIQUENCY.getIndex() ||
					option.getIndex() == NavigationDrawerOptions.PO.getIndex() ||
					option.getIndex() == NavigationDrawerOptions.SETTINGS.getIndex() ||
					option.getIndex() == NavigationDrawerOptions.MOVE_IN.getIndex() ?
					(Fragment) option.getFragmentClass().newInstance() : WorkOrdersFragment.newInstance(option.getIndex());
			// The tag is still the option's fragment class name even for work-order fragments.
			// Nothing is added to the back stack, so Back leaves the activity instead of returning
			// to the previous fragment.
			navigateFragment(fragment, option.getFragmentClass().getSimpleName(), null, false);
		} catch(InstantiationException e){
			e.printStackTrace();
		} catch(IllegalAccessException e){
			e.printStackTrace();
		}
	}

	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void navigateFragment(Fragment fragment, String tag, Bundle args, boolean addToStack) {
		// Arguments are attached before the transaction commits; replace removes whatever fragment
		// the container held.
		if(args != null){
			fragment.setArguments(args);
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.container, fragment);
		if(addToStack){ft.addToBackStack(tag);}
		ft.commit();
	}

	/**
	 * The pay order is passed through the shared application object, not the intent.
	 */
	@Override public void onPoSelected(PayOrder payOrder) {
		application.setCurrentPo(payOrder);
		startActivity(new Intent(this, PoDetailsActivity.class));
	}

	@Override public void onDeliquencySelected(Deliquency deliquency) {
		application.setCurrentDeliquency(deliquency);
		Intent intent = new Intent(this, DeliquencyDetailsActivity.class);
		// The delinquency goes on the application object, and only its DBA id travels as an extra.
		intent.putExtra("DBA_ID", deliquency.dbaId);
		startActivity(intent);
	}

	//----------------------------------------------------------------------------------------------------------------------------------------------||
	//-------------------------------------------------------------------NETWORK CALLS--------------------------------------------------------||
	//----------------------------------------------------------------------------------------------------------------------------------------------||

	private void getProfile(){

		// The old profile comes from the field or, failing that, from the local store by the saved
		// "USERID". It is deleted, and its PIN is copied onto the fresh profile. The fresh profile
		// is marked not first-time, given the stored user id, set on the application and saved.
		// Success also clears "APP_UPDATED".
		APIUtils.getAPIService()
				.getUserProfile(Utils.getTokenString(this))
				.enqueue(new Callback<LoginResult>() {
					@Override public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
						if(response.isSuccessful() && response.body() != null){
							Profile oldProfile = profile;
							ProfileController controller = new ProfileController(MainActivity.this);
							if(oldProfile == null){
								oldProfile = controller.getProfile(PrefManager.getString(MainActivity.this, "USERID", ""));
							}
							controller.deleteProfile(oldProfile.userId);
							profile = response.body().data;
							profile.pin = oldProfile.pin;
							profile.isFirstTime = false;
							profile.userId = PrefManager.getString(MainActivity.this, "USERID", "");
							((YottaApplication)getApplication()).setProfile(profile);
							controller.updateProfile(profile);
							YLog.d("Got Latest profile and set", profile.defaultDBAId);
							PrefManager.saveBool(MainActivity.this, "APP_UPDATED", false);
						}else if(response.code() == 401 && hasTokenExpired()){
							showReLoginDialog(getString(R.string.authorization_expired));
						}
					}

					@Override public void onFailure(Call<LoginResult> call, Throwable t) {

					}
				});
	}

	public void updateOptions(){
		mNavigationDrawerFragment.updateOptions();
	}
}
