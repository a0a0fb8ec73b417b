/*
 * Shows the signed-in user's name, the last profile update time and a table of move-out and
 * work-order permission rows. Its options menu can change the PIN, refresh the profile or show the
 * change log. The profile comes from the application object or, failing that, from local storage
 * by the saved user id, and is held in userProfile, which every permission lookup reads. A refresh
 * either fetches the profile alone or first runs a chain of network calls (work order categories,
 * then item categories, then employees), each started from the previous one's success callback and
 * ending in the profile fetch. The progress dialog field is shared along that chain, and a
 * successful profile fetch stores the new profile, then clears and rebuilds the permission rows.
 */
package com.sellador.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.activities.MainActivity;
import com.sellador.android.activities.PinSetupActivity;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.DBAWOEmployeesResult;
import com.sellador.android.api.result.ItemCategoryResult;
import com.sellador.android.api.result.LoginResult;
import com.sellador.android.api.result.WorkOrderCategoriesResult;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.controllers.ProfileController;
import com.sellador.android.controllers.PropertyController;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.model.ApplicationUpdate;
import com.sellador.android.model.Profile;
import com.sellador.android.model.workorder.DBAWOEmployee;
import com.sellador.android.model.workorder.ItemCategory;
import com.sellador.android.model.workorder.WorkOrderCategories;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.PrefManager;
import com.sellador.android.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsFragment extends BaseFragment {

    /**
     * Value sent to PinSetupActivity under the "CREATE_PIN_ACTION" extra when the user picks
     * change PIN from the menu.
     */
    private static final int CHANGE_PIN = 2;

    private View rootView;
    private LinearLayout permissionHolder;
    /**
     * Profile whose flags drive every row in the permission table; it is replaced after a
     * successful refresh.
     */
    private Profile userProfile;
    /**
     * Progress dialog shared by the refresh calls; each new show overwrites this field, so
     * cancelProgress dismisses only the latest one.
     */
    private ProgressDialog pd;
    private ProfileController controller;
    private WorkOrderController workOrderController;
    /**
     * Inflater taken from the activity in onAttach; setPermissionsUi uses this field, not the
     * inflater passed to onCreateView.
     */
    private LayoutInflater inflater;
    private String currentPin;
    /**
     * User id read when the fragment is created, then written back onto every profile returned by
     * a refresh.
     */
    private String currentUserId;
    /**
     * Application object, set by getYottaProfile; the profile refresh reads the session PIN from
     * its profile.
     */
    private YottaApplication app;

    /**
     * Creates the fragment with an empty arguments bundle; the fragment reads no arguments.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is needed by getYottaProfile when the application has no profile yet
        controller = new ProfileController(getActivity());
        // Reading pin and userId on the next lines requires getYottaProfile to return a non-null
        // profile.
        userProfile = getYottaProfile();
        currentPin = userProfile.pin;
        currentUserId = userProfile.userId;
        workOrderController = new WorkOrderController(getActivity());
    }

    /**
     * Returns the profile cached on the application; if there is none, it loads one from local
     * storage by the USERID preference (empty string when unset) and caches it on the application
     * so later calls skip the lookup.
     */
    private Profile getYottaProfile() {
        app = (YottaApplication) requireActivity().getApplication();
        Profile profile = app.getProfile();
        if (profile == null) {
            profile = controller.getProfile(PrefManager.getString(requireActivity(), "USERID", ""));
            app.setProfile(profile);
        }
        return profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.settings_layout, container, false);
        getActionBar().setDisplayShowHomeEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.settings);
        // Needed so onCreateOptionsMenu runs and the settings menu appears in the action bar.
        setHasOptionsMenu(true);
        updateSettingsUI();
        return rootView;
    }

    /**
     * Fills the name, last-updated date and permission rows from userProfile; rows are appended to
     * the holder, so any caller that reruns this must clear the holder first, as the refresh path
     * does.
     */
    private void updateSettingsUI() {
        permissionHolder = rootView.findViewById(R.id.profile_permission_holder);
        setPermissionsUi();
        TextView lastUpdated = rootView.findViewById(R.id.last_updated_on);
        TextView userName = rootView.findViewById(R.id.settings_user_name);
        userName.setText(userProfile.name);
        // lastUpdatedDate is a tick count that Utils.getCompleteDateFromTicks turns into display
        // text.
        lastUpdated.setText(Utils.getCompleteDateFromTicks(userProfile.lastUpdatedDate));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the table by appending rows to permissionHolder: a move-out header, one row each for
     * POs and delinquency, then a work-orders header and, if any work-order flag is set, four
     * single-tick rows. Every tick uses tick_mark when its flag is true and ic_tick_no otherwise.
     */
    private void setPermissionsUi() {

        /*
         * MOVE OUT PERMISSION SECTION STARTS HERE
         */

        //Header Permission
        View moveOutView = inflater.inflate(R.layout.profile_permission_item, permissionHolder, false);
        moveOutView.setBackgroundResource(R.drawable.settings_details_white_background);
        TextView viewPermission = moveOutView.findViewById(R.id.attribute_view_permission);
        TextView approveUpdatePermission = moveOutView.findViewById(R.id.attribute_approve_permission);

        int viewDrawable = userProfile.profilePermissions.moveOutPermissions.view ? R.drawable.tick_mark : R.drawable.ic_tick_no;
        int approveDrawable = userProfile.profilePermissions.moveOutPermissions.process ? R.drawable.tick_mark : R.drawable.ic_tick_no;
        viewPermission.setCompoundDrawablesWithIntrinsicBounds(0, 0, viewDrawable, 0);

        // The header's second column is relabelled as submit and shows the move-out process flag.
        approveUpdatePermission.setText(R.string.submit);
        approveUpdatePermission.setCompoundDrawablesWithIntrinsicBounds(0, 0, approveDrawable, 0);

        permissionHolder.addView(moveOutView);
        TextView moveOutTxt = moveOutView.findViewById(R.id.permission_name_txt);
        moveOutTxt.setText(R.string.move_out);

        int[] movePermissions = {R.string.pos, R.string.deliquency};
        // Starts at 1 so the rows alternate from the white header: POs (1) get grey, delinquency
        // (2) gets white.
        int index = 1;
        for (int permission : movePermissions) {

            View permissionView = inflater.inflate(R.layout.profile_permission_item, permissionHolder, false);
            TextView view = permissionView.findViewById(R.id.attribute_view_permission);
            TextView approveUpdate = permissionView.findViewById(R.id.attribute_approve_permission);

            // Both lookups switch on the string resource id, so one id serves as the row label and
            // as the permission key.
            int drawable = getViewPermission(permission) ? R.drawable.tick_mark : R.drawable.ic_tick_no;
            int approveDraw = getProcessPermission(permission) ? R.drawable.tick_mark : R.drawable.ic_tick_no;
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
            approveUpdate.setCompoundDrawablesWithIntrinsicBounds(0, 0, approveDraw, 0);
            // Only the delinquency row relabels its second column as update; the POs row keeps the
            // layout's default label.
            if (permission == R.string.deliquency) {
                approveUpdate.setText(R.string.update);
            }
            permissionHolder.addView(permissionView);
            TextView permissionName = permissionView.findViewById(R.id.permission_name_txt);
            permissionName.setText(permission);

            if (index % 2 == 0) {
                permissionView.setBackgroundResource(R.drawable.settings_details_white_background);
            } else {
                permissionView.setBackgroundResource(R.drawable.settings_details_grey_background);
            }
            index++;
        }
        /*
         * MOVE OUT PERMISSION SECTION ENDS HERE
         */
        
        //Work Order Sections here
        //Header First for view permission & approve-update
        
        View workOrderView = inflater.inflate(R.layout.profile_permission_item, permissionHolder, false);
        TextView workOrderViewPermission = workOrderView.findViewById(R.id.attribute_view_permission);

        View workOrderHeadingApproveUpdateView = workOrderView.findViewById(R.id.attribute_approve_permission);
        // The work-orders header shows a single tick, so its second column is hidden.
        workOrderHeadingApproveUpdateView.setVisibility(View.GONE);
        // The header tick is set when any of the four work-order flags is true, the same test that
        // decides whether the rows below are built.
        int workOrderModuleViewDrawable = isWorkOrderEnabled() ? R.drawable.tick_mark : R.drawable.ic_tick_no;
        workOrderViewPermission.setCompoundDrawablesWithIntrinsicBounds(0, 0, workOrderModuleViewDrawable, 0);
        TextView workOrderHeaderTextView = workOrderView.findViewById(R.id.permission_name_txt);
        workOrderHeaderTextView.setText(R.string.work_orders);
        workOrderView.setBackgroundResource(R.drawable.settings_details_grey_background);
        permissionHolder.addView(workOrderView);

        if (isWorkOrderEnabled()) {
            int[] workOrderPermissions = {R.string.create, R.string.assign, R.string.work_complete, R.string.close};
            // Starts at 1 with odd positions white, so after the grey header the rows go: create
            // white, assign grey, work complete white, close grey.
            int pos = 1;
            for (int permission : workOrderPermissions) {
                // These rows use a different layout with only one tick column.
                View permissionView = inflater.inflate(R.layout.moveout_permission_item, permissionHolder, false);
                TextView moveOutPermissionItemLabel = permissionView.findViewById(R.id.moveout_permission_item_name);
                TextView autoDrawable = permissionView.findViewById(R.id.move_out_permission_auto);

                moveOutPermissionItemLabel.setText(permission);
                autoDrawable.setCompoundDrawablesWithIntrinsicBounds(0, 0, getWorkOrderPermissions(permission) ? R.drawable.tick_mark : R.drawable.ic_tick_no, 0);
                permissionHolder.addView(permissionView);
                
                if (pos % 2 > 0) {
                    permissionView.setBackgroundResource(R.drawable.settings_details_white_background);
                } else {
                    permissionView.setBackgroundResource(R.drawable.settings_details_grey_background);
                }
                pos++;
            }
        }

    }

    /**
     * Maps a row's string id to the matching view flag on the profile; ids not listed return
     * false.
     */
    private boolean getViewPermission(int permission) {
        switch (permission) {
            case R.string.deliquency:
                return userProfile.profilePermissions.deliquencyPermissions.view;
            case R.string.pos:
                return userProfile.profilePermissions.pOPermissions.view;
            case R.string.time_sheets:
                return userProfile.profilePermissions.timeSheetPermissions.view;
            case R.string.work_orders:
                return userProfile.profilePermissions.workOrderPermissions.myWorkOrders;
            default:
                return false;
        }
    }

    /**
     * Maps a row's string id to the flag for its second column: edit notes for delinquency,
     * approve for POs and time sheets, assign or create for the work-order ids. Other ids return
     * false.
     */
    private boolean getProcessPermission(int permission) {
        switch (permission) {
            case R.string.deliquency:
                return userProfile.profilePermissions.deliquencyPermissions.editNotes;
            case R.string.pos:
                return userProfile.profilePermissions.pOPermissions.approve;
            case R.string.time_sheets:
                return userProfile.profilePermissions.timeSheetPermissions.approve;
            case R.string.work_orders:
                return userProfile.profilePermissions.workOrderPermissions.assignWorkOrders;
            case R.string.work_order:
                return userProfile.profilePermissions.workOrderPermissions.createWorkOrder;
            default:
                return false;
        }
    }

    /**
     * Maps each work-order row label to one flag; the work complete row reads myWorkOrders.
     */
    private boolean getWorkOrderPermissions(int permission) {
        switch (permission) {
            case R.string.create:
                return userProfile.profilePermissions.workOrderPermissions.createWorkOrder;
            case R.string.assign:
                return userProfile.profilePermissions.workOrderPermissions.assignWorkOrders;
            case R.string.work_complete:
                return userProfile.profilePermissions.workOrderPermissions.myWorkOrders;
            case R.string.close:
                return userProfile.profilePermissions.workOrderPermissions.closeWorkOrder;
            default:
                return false;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every handled item still falls through to super, and super's result is returned.
        if (item.getItemId() == R.id.settings_chane_pin) {
            changePin();
        } else if (item.getItemId() == R.id.refresh_profile) {
            updateProfile();
        } else if (item.getItemId() == R.id.change_log) {
            showChangeLog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void changePin() {
        Intent intent = new Intent(getActivity(), PinSetupActivity.class);
        intent.putExtra("CREATE_PIN_ACTION", CHANGE_PIN);
        startActivity(intent);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set here so the field is ready before onCreateView builds the permission rows.
        inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Chooses the refresh path. With no work order permissions object, or with none of create, my
     * and assign work orders set, only the profile is fetched; otherwise reference data is
     * refreshed first and the chain ends in the profile fetch. A user whose only work-order flag
     * is closeWorkOrder takes the profile-only path.
     */
    private void updateProfile() {
        if (userProfile == null || userProfile.profilePermissions.workOrderPermissions == null
                || (!userProfile.profilePermissions.workOrderPermissions.createWorkOrder
                && !userProfile.profilePermissions.workOrderPermissions.myWorkOrders
                && !userProfile.profilePermissions.workOrderPermissions.assignWorkOrders)) {
            getUserProfile();
            return;
        }
        getWorkOrderCategories();
    }

    /**
     * Fetches the profile with the stored token and, on success, replaces the stored and cached
     * profile and redraws the screen; an unsuccessful or empty response or a failed call only
     * shows a try-later toast. Without a network it shows a no-connection toast and makes no call.
     */
    private void getUserProfile() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = ProgressDialog.show(getActivity(), "", getString(R.string.loading));
            APIUtils.getAPIService().getUserProfile(Utils.getTokenString(requireActivity())).enqueue(new Callback<LoginResult>() {
                @Override
                public void onResponse(Call<LoginResult> call, Response<LoginResult> response) {
                    // Dismissed before the isAdded check so the dialog does not stay up when the
                    // fragment has been detached.
                    cancelProgress();
                    if (!isAdded()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        Profile profile = response.body().data;
                        /*
                          Keep the pin and user id of the current session on the refreshed profile.
                         */
                        profile.pin = app.getProfile().pin;
                        profile.isFirstTime = false;
                        profile.userId= currentUserId;
                        // Saved locally, then set on the application, so both hold the same
                        // refreshed profile.
                        controller.updateProfile(profile);
                        app.setProfile(profile);
                        rootView.invalidate();
                        // Clears the old rows, because updateSettingsUI appends and would
                        // otherwise duplicate them.
                        permissionHolder.removeAllViews();
                        userProfile = profile;
                        getApplication().setProfileUpdated(true);
                        ((MainActivity) requireActivity()).updateOptions();
                        updateSettingsUI();
                    } else {
                        shortToast(R.string.try_later);
                    }
                }

                @Override
                public void onFailure(Call<LoginResult> call, Throwable t) {
                    cancelProgress();
                    shortToast(R.string.try_later);
                }
            });
        } else {
            shortToast(R.string.no_internet_connection);
        }
    }

    /**
     * Does nothing when no dialog has been shown yet.
     */
    private void cancelProgress() {
        if (pd != null) {
            pd.cancel();
        }
    }

    /**
     * Second step of the refresh chain. On success it replaces stored item categories only when
     * the list is non-empty, then moves on to employees; a null or empty list leaves the stored
     * categories as they were, but the chain still continues.
     */
    private void getItemCategories() {
        APIUtils.getAPIService().getItemCategories(Utils.getTokenString(requireActivity())).enqueue(new Callback<ItemCategoryResult>() {
            @Override
            public void onResponse(Call<ItemCategoryResult> call, Response<ItemCategoryResult> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().successful) {
                    List<ItemCategory> itemCategoryList = response.body().data;
                    if (itemCategoryList != null && itemCategoryList.size() > 0) {
                        workOrderController.deleteAllItemCategories();
                        workOrderController.saveItemCategories(itemCategoryList);
                    }
                    getDBAWOEmployees();
                } else if (response.code() == 401) { //Unauthorized
                    cancelProgress();
                    if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                        ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                    }
                } else {
                    // Any other unsuccessful response also ends the chain, dismissing the dialog
                    // without a message.
                    cancelProgress();
                }
            }

            @Override
            public void onFailure(Call<ItemCategoryResult> call, Throwable t) {
                cancelProgress();
            }
        });
    }

    /**
     * First step of the refresh chain; only this step checks connectivity, and the progress dialog
     * it shows stays open through the next two steps.
     */
    private void getWorkOrderCategories() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            pd = ProgressDialog.show(getActivity(), "", getString(R.string.loading));
            APIUtils.getAPIService().getWorkOrderCategories(Utils.getTokenString(requireActivity())).enqueue(new Callback<WorkOrderCategoriesResult>() {
                @Override
                public void onResponse(Call<WorkOrderCategoriesResult> call, Response<WorkOrderCategoriesResult> response) {
                    if (!isAdded()) return;

                    if (response.isSuccessful() && response.body() != null) {
                        List<WorkOrderCategories> workOrderCategories = response.body().workOrderCategories;
                        // Categories are saved only when the list is non-empty; either way the
                        // chain moves on to item categories.
                        if (workOrderCategories != null && workOrderCategories.size() > 0) {
                            workOrderController.saveWoCategories(workOrderCategories);
                        }
                        getItemCategories();
                    } else if (response.code() == 401) { //Unauthorized
                        cancelProgress();
                        if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                            ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    } else {
                        cancelProgress();
                    }
                }

                @Override
                public void onFailure(Call<WorkOrderCategoriesResult> call, Throwable t) {
                    cancelProgress();
                }
            });
        } else {
            shortToast(R.string.no_internet_connection);
        }
    }

    /**
     * Last reference-data step: it saves employees when the list is non-empty, then calls
     * getUserProfile. A 401 with an expired token shows the re-login dialog, and any other
     * unsuccessful response ends the chain silently.
     */
    private void getDBAWOEmployees() {
        APIUtils.getAPIService().getDBAEmployees(Utils.getTokenString(requireActivity())).enqueue(new Callback<DBAWOEmployeesResult>() {
            @Override
            public void onResponse(Call<DBAWOEmployeesResult> call, Response<DBAWOEmployeesResult> response) {
                // Cancelled first because getUserProfile shows a new dialog of its own.
                cancelProgress();
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().successful) {
                    List<DBAWOEmployee> employeeList = response.body().dBAWOEmployees;
                    if (employeeList != null && employeeList.size() > 0) {
                        workOrderController.saveDBAWithEmployees(employeeList);
                    }
                    getUserProfile();
                } else if (response.code() == 401 && ((BaseActivity) requireActivity()).hasTokenExpired()) { //Unauthorized
                    ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                }
            }

            @Override
            public void onFailure(Call<DBAWOEmployeesResult> call, Throwable t) {
                cancelProgress();
            }
        });
    }

    /**
     * True when any of the create, assign, my or close work order flags is set.
     */
    private boolean isWorkOrderEnabled() {
        return userProfile.profilePermissions.workOrderPermissions.createWorkOrder
                || userProfile.profilePermissions.workOrderPermissions.assignWorkOrders
                || userProfile.profilePermissions.workOrderPermissions.myWorkOrders
                || userProfile.profilePermissions.workOrderPermissions.closeWorkOrder;
    }

    private void clearLocalData() {
        new MoveoutController(getActivity()).deleteAllMoveOuts();
        new PropertyController(getActivity()).deleteAllRooms();
        new WorkOrderController(getActivity()).deleteAllWorkOrders();
    }

    /**
     * Parses the bundled change-log JSON from assets with Gson and shows the full history in
     * UpdateLogFragment, hosted by this fragment's child fragment manager.
     */
    private void showChangeLog() {
        String jsonData = Utils.loadJSONFromAsset(requireActivity());
        ApplicationUpdate applicationUpdate = new Gson().fromJson(jsonData, ApplicationUpdate.class);
        UpdateLogFragment dialog = UpdateLogFragment.newInstance();
        dialog.setEssentials(applicationUpdate, true);
        dialog.show(getChildFragmentManager(), "LogFragment");
    }
}
