/*
 * Runs the work-order home screen. onCreate sets up the action bar and the navigation drawer and
 * reads the profile from the application object. If the profile grants any work-order permission,
 * it fetches work-order and item categories from the API whenever the local store returns none.
 * Drawer selections swap a fragment into the container through navigateFragment. Choosing a pay
 * order or delinquency stores it on the shared application object before starting the matching
 * details activity.
 */
package com.sellador.android.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.ItemCategoryResult;
import com.sellador.android.api.result.WorkOrderCategoriesResult;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.fragments.NavigationDrawerFragment;
import com.sellador.android.fragments.WorkOrdersFragment;
import com.sellador.android.listeners.DeliquencyClickListener;
import com.sellador.android.listeners.PoClickListener;
import com.sellador.android.model.Deliquency;
import com.sellador.android.model.PayOrder;
import com.sellador.android.model.Profile;
import com.sellador.android.model.workorder.ItemCategory;
import com.sellador.android.model.workorder.WorkOrderCategories;
import com.sellador.android.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkOrderHomeActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,PoClickListener,DeliquencyClickListener{

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    public static final String TAG = WorkOrderHomeActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance of this activity; it is set in onCreate and read
     * by onPoSelected and onDeliquencySelected, which therefore rely on onCreate having run first.
     */
    private static YottaApplication application;
    private Profile profile;
    /**
     * Replaced by each check method; the async callbacks save through whichever controller is in
     * this field when the response arrives.
     */
    private WorkOrderController workOrderController;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs right after setContentView and dereferences getSupportActionBar directly, so the
        // layout or theme must supply an action bar by this point.
        restoreActionBar();
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        application = (YottaApplication)getApplication();

        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                findViewById(R.id.drawer_layout));
        // The profile may be null; workOrderEnabled treats a null profile as no permission, so no
        // category fetch happens.
        this.profile = ((YottaApplication) getApplication()).getProfile();
        if(workOrderEnabled()){
            checkWoCategories();
            checkItemCategories();
        }
    }

    /**
     * True only when the profile and its workOrderPermissions exist and at least one of
     * createWorkOrder, myWorkOrders or assignWorkOrders is set; for example, only assignWorkOrders
     * set gives true, and all three unset gives false.
     */
    private boolean workOrderEnabled(){
        if (this.profile != null && this.profile.profilePermissions.workOrderPermissions != null &&
                (this.profile.profilePermissions.workOrderPermissions.createWorkOrder || this.profile.profilePermissions.workOrderPermissions.myWorkOrders ||
                        this.profile.profilePermissions.workOrderPermissions.assignWorkOrders)){
            return true;
        }
        return false;
    }

    /**
     * Hits the network only when the stored list is null or empty, so a populated store skips the
     * request.
     */
    private void checkWoCategories() {
        workOrderController = new WorkOrderController(WorkOrderHomeActivity.this);
        List<WorkOrderCategories> workOrderCategories = workOrderController.getAllWorkOrderCategories();
        if (workOrderCategories == null || workOrderCategories.size() ==0) {
            getWorkOrderCategories();
        }
    }
    private void checkItemCategories() {
        workOrderController = new WorkOrderController(WorkOrderHomeActivity.this);
        List<ItemCategory> itemCategories = workOrderController.getAllItemCategories();
        if (itemCategories == null || itemCategories.size() ==0) {
            getItemCategories();
        }
    }

    /**
     * Saves only when the HTTP call succeeded, the body is present, its successful flag is set and
     * the list is non-empty. A 401 with an expired token prompts a re-login. Other errors and
     * transport failures in onFailure are ignored and nothing is stored, so the empty-store check
     * in checkItemCategories fetches again on the next onCreate.
     */
    private void getItemCategories() {
        APIUtils.getAPIService().getItemCategories(Utils.getTokenString(this)).enqueue(new Callback<ItemCategoryResult>() {
            @Override
            public void onResponse(Call<ItemCategoryResult> call, Response<ItemCategoryResult> response) {
                if (response.isSuccessful() && response.body() != null && response.body().successful) {
                    List<ItemCategory> itemCategories = response.body().data;
                    if (itemCategories != null && itemCategories.size() >0) {
                        workOrderController.saveItemCategories(itemCategories);
                    }
                } else {
                    if (response.code() == 401) {
                        if (hasTokenExpired()) {
                            showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ItemCategoryResult> call, Throwable t) {

            }
        });
    }

    /**
     * Same flow as getItemCategories, reading the workOrderCategories field of the result and
     * saving through saveWoCategories.
     */
    private void getWorkOrderCategories() {
        APIUtils.getAPIService().getWorkOrderCategories(Utils.getTokenString(this)).enqueue(new Callback<WorkOrderCategoriesResult>() {
            @Override
            public void onResponse(Call<WorkOrderCategoriesResult> call, Response<WorkOrderCategoriesResult> response) {
                if (response.isSuccessful() && response.body() != null && response.body().successful) {
                    List<WorkOrderCategories> workOrderCategories = response.body().workOrderCategories;
                    if (workOrderCategories != null && workOrderCategories.size() >0) {
                        workOrderController.saveWoCategories(workOrderCategories);
                    }
                } else {
                    if (response.code() == 401) {
                        if (hasTokenExpired()) {
                            showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<WorkOrderCategoriesResult> call, Throwable t) {

            }
        });
    }


    @Override
    public void onNavigationDrawerItemSelected(NavigationDrawerOptions options) {
        Fragment newFragment = null;
        String fragmentName = "";
        Bundle bundle = null;
        try {
            // Options are compared by index. The four work-order list options share
            // WorkOrdersFragment, which is given the index to choose its list. Any other option is
            // built reflectively from its fragment class, which needs an accessible no-argument
            // constructor. A reflection failure is only printed, and the current fragment stays.
            if(options.getIndex() == NavigationDrawerOptions.OPEN_WORKORDERS.getIndex() || options.getIndex() == NavigationDrawerOptions.MY_WORKORDERS.getIndex() ||
                    options.getIndex() == NavigationDrawerOptions.INP_WORKORDERS.getIndex() || options.getIndex() == NavigationDrawerOptions.COMPLETED_WORKORDERS.getIndex()){
                newFragment = WorkOrdersFragment.newInstance(options.getIndex());
            }else{
                newFragment = (Fragment) options.getFragmentClass().newInstance();
            }
            // Because navigation passes addtoBackStack as false, this tag is never used as a
            // back-stack name. The bundle is always null, so no arguments are attached.
            fragmentName = options.getFragmentClass().getSimpleName();
            navigateFragment(newFragment,fragmentName,bundle,false);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }


    /**
     * Replaces whatever is in R.id.container. The tag names the back-stack entry only when
     * addtoBackStack is true, and extras are set as arguments only when non-null.
     */
    @Override
    protected void navigateFragment(Fragment fragment, String tag, Bundle extras, boolean addtoBackStack) {
        if (extras != null) {
            fragment.setArguments(extras);
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        if (addtoBackStack) {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void onPoSelected(PayOrder selectedPayOrder) {
        application.setCurrentPo(selectedPayOrder);
        startActivity(new Intent(this,PoDetailsActivity.class));
    }

    @Override
    public void onDeliquencySelected(Deliquency selectedDeliquency) {
        application.setCurrentDeliquency(selectedDeliquency);
        Intent deliquencyDetailIntent = new Intent(this,DeliquencyDetailsActivity.class);
        // The dbaId also travels as an intent extra, alongside the delinquency stored on the
        // application object.
        deliquencyDetailIntent.putExtra("DBA_ID",selectedDeliquency.dbaId);
        startActivity(deliquencyDetailIntent);
    }

}
