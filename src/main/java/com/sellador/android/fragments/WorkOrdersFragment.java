/*
 * Shows a grid of work orders of one kind, picked by the int argument given to newInstance and
 * narrowed to the DBA chosen in a spinner. onCreateView loads the profile and fetches orders. When
 * online it asks the server; when offline it reads locally stored assigned or in-progress orders.
 * For the "my" and "in-progress" kinds, the server response is first merged into local storage by
 * checkToUpdateEntries and then shown from storage; other kinds are shown straight from the
 * response. workOrderslist holds the unfiltered list, and selected holds the DBA-filtered subset
 * bound to the adapter. The fragment is registered on EventBus between onAttach and onDetach so
 * that list-update events trigger a reload.
 */
package com.sellador.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.twotoasters.jazzylistview.JazzyGridView;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.activities.WorkOrderActivity;
import com.sellador.android.adapters.PropertyListAdapter;
import com.sellador.android.adapters.WorkOrderListAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.WorkOrderResult;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.enums.NavigationDrawerOptions;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.events.WOListUpdateEvent;
import com.sellador.android.model.Profile;
import com.sellador.android.model.Property;
import com.sellador.android.model.workorder.WorkOrder;
import com.sellador.android.model.workorder.WorkOrderMedia;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Work orders fragment that shows list of work orders, which a tech can either view or perform the action.
 */
public class WorkOrdersFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener {

	/** The Constant TAG. */
	private static String TAG = WorkOrdersFragment.class.getSimpleName(); 
    
	/** The adapter. */
	private WorkOrderListAdapter adapter;
	
	/** The workorderslist. */
	private ArrayList<WorkOrder> workOrderslist;
	
	/** The selected. */
	private ArrayList<WorkOrder> selected = new ArrayList<WorkOrder>();
	
	/** The workorders. */
	private JazzyGridView workOrders;
	
	/** The no data view. */
	private TextView noDataView;
	
	/** The wo controller. */
	private WorkOrderController workOrderController;
	
	/** The profile. */
	private Profile profile;

	/** The application. */
	private YottaApplication application, app;
	
	/** The progress bar. */
	private ProgressBar progressBar;
	
	/** The current dba id. */
	private String currentDbaId;

	/** The type. */
	private int type;
	
	/** The dba list. */
	private Spinner dbaList;
	
	/** The dba list adapter. */
	private PropertyListAdapter dbaListAdapter;
	
	/**
	 * Instantiates a new work orders fragment.
	 *
	 * @param desiredFragment the desired fragment
	 * @return the work orders fragment
	 */
	public static WorkOrdersFragment newInstance(int desiredFragment) {
		// The kind is stored under "WORKORDER_FRAGMENTYPE" and read back in onCreateView; it
		// should equal one of the NavigationDrawerOptions indices tested in getWorkOrders, or no
		// request is sent.
		Bundle bundle = new Bundle();
		bundle.putInt("WORKORDER_FRAGMENTYPE", desiredFragment);

		WorkOrdersFragment fragment = new WorkOrdersFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {

		// Paired with the unregister call in onDetach. onMessageEvent uses workOrders, which is
		// only assigned in onCreateView.
		EventBus.getDefault().register(this);

		// The controller is the local store that the offline path and checkToUpdateEntries read,
		// save to and delete from.
		workOrderController = new WorkOrderController(requireActivity());
		app = getApplication();
		super.onAttach(context);
	}

	/**
	 * Sets the spinner.
	 */
	private void setSpinner() {
		// Any exception, such as a null profile or null dbas, is logged and swallowed. If profile
		// is null, currentDbaId stays null, so getWorkOrdersForDBA applies no DBA filter.
		try {
			currentDbaId = profile.defaultDBAId;
			dbaListAdapter = new PropertyListAdapter(requireActivity(), profile.dbas);
			dbaList.setAdapter(dbaListAdapter);
			dbaList.setOnItemSelectedListener(this);
			// Choosing a spinner item reaches onItemSelected, which updates currentDbaId and
			// refilters once a list is loaded.
			dbaList.setSelection(getDefaultNavitaionItemIndex(
					currentDbaId, profile.dbas));

		} catch (Exception e) {
			Log.e(TAG, "setSpinner() :: " + e.getMessage());
		}
	}
	
	/**
	 * Gets the default navitaion item index.
	 *
	 * @param dbaId the dba id
	 * @param entries the entries
	 * @return the default navitaion item index
	 */
	private int getDefaultNavitaionItemIndex(String dbaId,
			List<Property> entries) {

		// Starts from an empty Property, so when no entry matches, the adapter is asked for that
		// placeholder's dbaId. The match is case-insensitive and the last match wins; for example,
		// dbaId "a" against entries [A, B] picks A.
		Property selectedEntry = new Property();

		for (Property e : entries) {
			if (e.dbaId.equalsIgnoreCase(dbaId)) {
				selectedEntry = e;
			}
		}

		return dbaListAdapter.getPositionForId(selectedEntry.dbaId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View workOrderView = inflater
				.inflate(R.layout.work_order_layout, container, false);

		// application and app both hold the application object; getUserWorkOrders falls back to
		// application when profile is still null.
		application = (YottaApplication) requireActivity().getApplication();
		progressBar = workOrderView
				.findViewById(R.id.work_order_progress);
		noDataView = workOrderView.findViewById(R.id.no_data_view);
		setHasOptionsMenu(true);

		dbaList = workOrderView.findViewById(R.id.dba_selector);

		workOrders = workOrderView
				.findViewById(R.id.work_orders);
		workOrders.setOnItemClickListener(this);

		// Without arguments, type keeps its default of 0.
		if (getArguments() != null) {
			type = getArguments().getInt("WORKORDER_FRAGMENTYPE");
		}

		getActionBar().setDisplayShowTitleEnabled(true);

		// Order matters: the offline path shows local orders synchronously before setSpinner runs,
		// so on first load currentDbaId is still null and every DBA is shown until a spinner
		// selection refilters.
		profile = app.getProfile();
		getUserWorkOrders();
		setSpinner();

		return workOrderView;
	}

	/**
	 * Creates the work order.
	 */
	private void createWorkOrder() {
		// The new order becomes the application's current work order before WorkOrderActivity is
		// opened.
		app.setCurrentWorkOrder(app.createWorkOrder());
		startActivity(new Intent(requireActivity(), WorkOrderActivity.class));
	}

	/**
	 * Gets the user work orders. Calls depending on the type.
	 */
	private void getUserWorkOrders() {

		// With no profile from either source, nothing is loaded and the views are left unchanged.
		if(profile == null){
			profile = application.getProfile();
		}
		if (profile != null) {
			// Offline, only the local store is used, so kinds other than "my" and "in-progress"
			// end up showing the no-data view.
			if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
				getWorkOrders();
			} else {
				showLocalWorkOrders();
			}
		}
	}
	
	/**
	 * Show local work orders.
	 */
	private void showLocalWorkOrders() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.work_orders);
		}

		workOrderslist = new ArrayList<>();

		// "My" maps to the ASSIGNED state and "in-progress" to INPROGRESS; any other type leaves
		// the list empty.
		if (type == NavigationDrawerOptions.MY_WORKORDERS.getIndex()) {
			workOrderslist.addAll(workOrderController.getAllWorkOrders(WorkOrderState.ASSIGNED.getIndex()));
		} else if (type == NavigationDrawerOptions.INP_WORKORDERS.getIndex()) {
			workOrderslist.addAll(workOrderController.getAllWorkOrders(WorkOrderState.INPROGRESS.getIndex()));
		}

		// A non-empty list can still become empty after DBA filtering; updateWorkOrderList then
		// shows the no-data view. The progress bar is hidden only in the empty branch here.
		if (workOrderslist.size() > 0) {
			updateWorkOrderList();
		}else{
			noDataView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			workOrders.setVisibility(View.GONE);
		}
	}

	/**
	 * Update work order list.
	 */
	private void updateWorkOrderList() {
		// selected is rebuilt from workOrderslist and a new adapter is created on every call, so
		// the grid always reflects the current DBA.
		getWorkOrdersForDBA();

		if (selected.size() > 0) {
			noDataView.setVisibility(View.GONE);
			workOrders.setVisibility(View.VISIBLE);
			adapter = new WorkOrderListAdapter(
					requireActivity(), selected);
			workOrders.setAdapter(adapter);
		} else {
			noDataView.setVisibility(View.VISIBLE);
			workOrders.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Gets the work orders from the server for the current type.
	 */
	private void getWorkOrders() {
		// The progress bar shown here is hidden again by either callback method.
		noDataView.setVisibility(View.GONE);
		manageProgressBar(View.VISIBLE);

		String tokenString;
		// Each branch sets the title and calls a different endpoint with the same token and
		// callback. A type matching no branch leaves the progress bar visible with no request in
		// flight.
		if (type == NavigationDrawerOptions.OPEN_WORKORDERS.getIndex()) {
			getActionBar().setTitle(
					NavigationDrawerOptions.OPEN_WORKORDERS.getStringId());
			tokenString = Utils.getTokenString(requireContext());
			APIUtils.getAPIService().getOpenWorkOrders(tokenString)
					.enqueue(callBackForWorkOrders());
		} else if (type == NavigationDrawerOptions.MY_WORKORDERS.getIndex()) {
			getActionBar().setTitle(
					NavigationDrawerOptions.MY_WORKORDERS.getStringId());
			tokenString = Utils.getTokenString(requireContext());
			APIUtils.getAPIService().getMyWorkOrders(tokenString)
					.enqueue(callBackForWorkOrders());
		} else if (type == NavigationDrawerOptions.INP_WORKORDERS.getIndex()) {
			getActionBar().setTitle(
					NavigationDrawerOptions.INP_WORKORDERS.getStringId());
			tokenString = Utils.getTokenString(requireContext());
			APIUtils.getAPIService().getInprogressWorkOrders(tokenString)
					.enqueue(callBackForWorkOrders());
		} else if (type == NavigationDrawerOptions.COMPLETED_WORKORDERS.getIndex()) {
			getActionBar().setTitle(
					NavigationDrawerOptions.COMPLETED_WORKORDERS.getStringId());
			tokenString = Utils.getTokenString(requireContext());
			APIUtils.getAPIService().getCompletedWorkOrders(tokenString)
					.enqueue(callBackForWorkOrders());
		} else if (type == NavigationDrawerOptions.ALL_COMPLETED_WORKORDERS.getIndex()) {
			getActionBar().setTitle(
					NavigationDrawerOptions.ALL_COMPLETED_WORKORDERS.getStringId());
			tokenString = Utils.getTokenString(requireContext());
			APIUtils.getAPIService().getAllCompletedWorkOrders(tokenString)
					.enqueue(callBackForWorkOrders());
		} else if (type == NavigationDrawerOptions.CLOSED_WORKORDERS.getIndex()) {
			getActionBar().setTitle(
					NavigationDrawerOptions.CLOSED_WORKORDERS.getStringId());
			tokenString = Utils.getTokenString(requireContext());
			APIUtils.getAPIService().getClosedWorkOrders(tokenString)
					.enqueue(callBackForWorkOrders());
		} else if (type == NavigationDrawerOptions.ASSIGNED_WORKORDERS.getIndex()) {
			getActionBar().setTitle(
					NavigationDrawerOptions.ASSIGNED_WORKORDERS.getStringId());
			tokenString = Utils.getTokenString(requireContext());
			APIUtils.getAPIService().getAssignedWorkOrders(tokenString)
					.enqueue(callBackForWorkOrders());
		}

	}
	
	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos,
			long id) {
		// The adapter is built over selected, so the position indexes the DBA-filtered list.
		WorkOrder workOrder = adapter.getItem(pos);
		// Work orders that are not in progress are opened for viewing only
		if (workOrder.state != WorkOrderState.INPROGRESS
				&& workOrder.workOrderStatusId != WorkOrderState.INPROGRESS.getIndex()) {
			// An order is opened read-only only when neither its state nor its status id says
			// in-progress. It gets a fresh media object, and the same instance held by the adapter
			// is changed.
			workOrder.state = WorkOrderState.VIEW;
			workOrder.media = new WorkOrderMedia();
		}

		// The order reaches WorkOrderActivity through the application's current work order, so it
		// must be set before the activity starts.
		getApplication().setCurrentWorkOrder(workOrder);
		startWorkOrder();
	}
	
	/**
	 * Start work order.
	 */
	private void startWorkOrder() {
		startActivity(new Intent(requireActivity(), WorkOrderActivity.class));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_wo, menu);

		// The create item is visible only when the permission chain is complete and
		// createWorkOrder is true.
		if (profile != null && profile.profilePermissions != null
				&& profile.profilePermissions.workOrderPermissions != null) {
			if (profile.profilePermissions.workOrderPermissions.createWorkOrder) {
				menu.findItem(R.id.action_create_wo).setVisible(true);
			} else {
				menu.findItem(R.id.action_create_wo).setVisible(false);
			}
		} else {
			menu.findItem(R.id.action_create_wo).setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The result of the super call is always returned, even after a work order is created.
		if (item.getItemId() == R.id.action_create_wo) {
			createWorkOrder();
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Call back for work orders.
	 *
	 * @return the callback<work order result>
	 */
	private Callback<WorkOrderResult> callBackForWorkOrders() {
		return new Callback<WorkOrderResult>() {
			public void onResponse(Call<WorkOrderResult> call, Response<WorkOrderResult> response) {
				// The progress bar is hidden before the early return. Returning when detached or
				// hidden keeps the later requireActivity and view updates from running on a gone
				// screen.
				manageProgressBar(View.GONE);
				if (getActivity() == null
						|| !WorkOrdersFragment.this.isVisible()) {
					return;
				}

				if (response.isSuccessful() && response.body() != null) {
					WorkOrderResult result = response.body();

					if (result.successful) {
						workOrderslist = new ArrayList<>(result.data);

						if (workOrderslist.size() > 0) {

							// These five kinds come only from the server. "My" and "in-progress"
							// are merged into local storage first, so the grid shows the stored
							// copies, including state changed on the device.
							if ((type == NavigationDrawerOptions.OPEN_WORKORDERS.getIndex())
									|| (type == NavigationDrawerOptions.COMPLETED_WORKORDERS.getIndex())
									|| (type == NavigationDrawerOptions.ALL_COMPLETED_WORKORDERS.getIndex())
									|| (type == NavigationDrawerOptions.ASSIGNED_WORKORDERS.getIndex())
									|| (type == NavigationDrawerOptions.CLOSED_WORKORDERS.getIndex())) {
								updateWorkOrderList();
							} else {// My WOs and InProgress WOs
								checkToUpdateEntries(workOrderslist);
								showLocalWorkOrders();
							}

						} else {// No data from the api

							// An empty response leaves local storage untouched; "my" and
							// "in-progress" still show what is stored locally.
							if (type == NavigationDrawerOptions.MY_WORKORDERS.getIndex()
									|| type == NavigationDrawerOptions.INP_WORKORDERS.getIndex()) {
								showLocalWorkOrders();
							} else {
								noDataView.setVisibility(View.VISIBLE);
								workOrders.setVisibility(View.GONE);
							}
						}
					} else {
						// On a server-reported failure, the message is shown and the local list is
						// used; for server-only kinds that yields the no-data view.
						shortToast(result.message);
						showLocalWorkOrders();
					}

				} else {
					// A 401 shows the re-login dialog only when hasTokenExpired agrees; any other
					// unsuccessful code shows a retry toast.
					if(response.code() == 401 /*Unauthorized*/) {
						if (((BaseActivity) requireActivity()).hasTokenExpired()) {
							((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
						}
					} else {
						shortToast(R.string.unknown_error_retry);
					}
				}
			}
			
			
			// On a network failure there is no local fallback, and the grid keeps whatever it
			// showed.
			public void onFailure(Call<WorkOrderResult> call, Throwable t) {
				manageProgressBar(View.GONE);
				shortToast(R.string.unknown_error_retry);
			}
		};
	}
	
	/**
	 * Manage progress bar.
	 *
	 * @param visibility the visibility
	 */
	private void manageProgressBar(int visibility) {
		progressBar.setVisibility(visibility);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {

		EventBus.getDefault().unregister(this);

		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Check to update entries.
	 *
	 * @param workOrderListFromApi the work order list from api
	 */
	private void checkToUpdateEntries(List<WorkOrder> workOrderListFromApi) {

		// Locally stored assigned plus in-progress orders, built by getTechnicianWOList.
		ArrayList<WorkOrder> workOrdersFromTechnician = getTechnicianWOList();
		
		// Deleting work orders Locally, which were assigned/inprogress to technician but now not;
		// the in-progress list from the api holds only in-progress orders, so only those are checked
		for(WorkOrder localWorkOrder : type == NavigationDrawerOptions.INP_WORKORDERS.getIndex()
				? workOrderController.getAllWorkOrders(WorkOrderState.INPROGRESS.getIndex()) : workOrdersFromTechnician) {
			// First pass: each local order whose id, compared case-insensitively, is absent from
			// the response is deleted. For example, with local {W1, W2} and response {W2, W3}, W1
			// is deleted.
			boolean isFoundInWebServer = false;
			for(int index = 0; index < workOrderListFromApi.size() && !isFoundInWebServer; index++) {
				WorkOrder apiWorkOrder = workOrderListFromApi.get(index);
				if (localWorkOrder.workOrderId.equalsIgnoreCase(apiWorkOrder.workOrderId)) {
					isFoundInWebServer = true;
				}
			}
			
			if(!isFoundInWebServer) {
				workOrderController.deleteWorkOrder(localWorkOrder);
			}
		}		 

		
		// The list is re-read so that the second pass does not match orders just deleted.
		workOrdersFromTechnician = getTechnicianWOList();

		for (WorkOrder apiWorkOrder : workOrderListFromApi) {

			boolean isFoundInTechnicianLocal = false;
			int count;
			WorkOrder localWorkOrder = null;
			// localWorkOrder keeps the last element checked. The break on the iteration after a
			// match, or the loop ending after the last element, leaves it as the matching order.
			for (count = 0; count < workOrdersFromTechnician.size(); count++) {
				if (isFoundInTechnicianLocal) {
					break;
				} else {
					localWorkOrder = workOrdersFromTechnician.get(count);
					if (apiWorkOrder.workOrderId.equalsIgnoreCase(localWorkOrder.workOrderId)) {
						isFoundInTechnicianLocal = true;
					}
				}
			}

			// Continuing the example, W3 is new: its state is set from its status id and it is
			// saved. A status other than ASSIGNED or INPROGRESS is saved with its state unchanged.
			if (!isFoundInTechnicianLocal) { // Save new work order to Technician or In Progress
				if (apiWorkOrder.workOrderStatusId == WorkOrderState.ASSIGNED.getIndex()) {
					apiWorkOrder.state = WorkOrderState.ASSIGNED;
				} else if (apiWorkOrder.workOrderStatusId == WorkOrderState.INPROGRESS.getIndex()) {
					apiWorkOrder.state = WorkOrderState.INPROGRESS;
					apiWorkOrder.isUpdatedToProgress = true;
				}
				workOrderController.saveWorkOrder(apiWorkOrder);
			} else {

				// A local assigned order whose server status differs is saved. It is first
				// promoted to in-progress only when the server says INPROGRESS. For example, local
				// ASSIGNED against server INPROGRESS becomes INPROGRESS with isUpdatedToProgress
				// set.
				if (localWorkOrder.workOrderStatusId == WorkOrderState.ASSIGNED.getIndex()) {

					if(localWorkOrder.workOrderStatusId != apiWorkOrder.workOrderStatusId) {

						if ((apiWorkOrder.workOrderStatusId == WorkOrderState.INPROGRESS.getIndex())) {// Re-assign a Technician WorkOrder to In Progress WorkOrder
							localWorkOrder.workOrderStatusId = WorkOrderState.INPROGRESS.getIndex();
							localWorkOrder.state = WorkOrderState.INPROGRESS;
							localWorkOrder.isUpdatedToProgress = true;					
						}
						workOrderController.saveWorkOrder(localWorkOrder);
					}
					
					
				}else if(localWorkOrder.workOrderStatusId == WorkOrderState.CLOSED.getIndex()) {
					// A local closed order is replaced by the server copy when the statuses
					// differ. Local in-progress orders are never overwritten by server data in
					// this method.
					if(localWorkOrder.workOrderStatusId != apiWorkOrder.workOrderStatusId) {
						workOrderController.deleteWorkOrder(localWorkOrder);
						workOrderController.saveWorkOrder(apiWorkOrder);
					}
				}
			}
		} // for

	}


	/**
	 * Gets the technician wo list.
	 *
	 * @return the technician wo list
	 */
	private ArrayList<WorkOrder> getTechnicianWOList() {
		// The cast relies on the controller returning an ArrayList; the in-progress orders are
		// appended to that returned list.
		ArrayList<WorkOrder> workOrders = (ArrayList<WorkOrder>) workOrderController
				.getAllWorkOrders(WorkOrderState.ASSIGNED.getIndex());
		workOrders.addAll(workOrderController
				.getAllWorkOrders(WorkOrderState.INPROGRESS.getIndex()));
		return workOrders;
	}	

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// The filter changes immediately, but the list is refiltered only if data is already
		// loaded; otherwise the new id is applied when data arrives.
		Property dba = dbaListAdapter.getItem(position);
		currentDbaId = dba.dbaId;

		if (workOrderslist != null && workOrderslist.size() > 0) {
			updateWorkOrderList();
		}
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Gets the work orders for dba. Helps on selecting the work order list for a particular dba
	 */
	private void getWorkOrdersForDBA() {
		
		// selected is created at construction, so it is cleared each call. A null currentDbaId
		// means no filter; otherwise the dBAId match is case-insensitive.
		if(selected != null) {
			selected.clear();
			if (currentDbaId != null) {
				for (WorkOrder wo : workOrderslist) {
					
					if (wo.dBAId.equalsIgnoreCase(currentDbaId)) {
						selected.add(wo);
					}
				}
			} else {
				selected.addAll(workOrderslist);
			}
		}
	}
	
	/**
	 * On message event.
	 *
	 * @param event the event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(final WOListUpdateEvent event) {
		// The adapter is removed first so that stale orders are not shown during the reload. A
		// soft update for "my" and "in-progress" only re-reads local storage; every other case
		// reloads from the network, or from local storage when offline.
		workOrders.setAdapter(null); 

		if (event.isSoftUpdate && (type == NavigationDrawerOptions.MY_WORKORDERS.getIndex()
				|| type == NavigationDrawerOptions.INP_WORKORDERS.getIndex())) {
			showLocalWorkOrders();
		} else {
			getUserWorkOrders();		
		}
	}

}
