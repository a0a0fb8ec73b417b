/*
 * Lists the move-outs of the property (DBA) picked in the spinner, filtered by the state chosen in
 * a radio group, always reading them from the local database through MoveoutController. The server
 * is queried whenever a DBA is picked, and on resume when more than an hour has passed since the
 * last request. If the DBA has no stored room types, they are fetched and saved first. Server
 * results are inserted into the database and the list is reread. EventBus registration lasts from
 * attach to detach, so a MoveOutTransmitted event reloads the list. Tapping a row opens a preview
 * dialog or the details activity, depending on its state.
 */
package com.sellador.android.fragments;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.twotoasters.jazzylistview.JazzyGridView;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.activities.MoveOutDetailsFragmentActivity;
import com.sellador.android.adapters.MoveOutListAdapter;
import com.sellador.android.adapters.PropertyListAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.MoveOutResult;
import com.sellador.android.api.result.RoomTypeResult;
import com.sellador.android.controllers.MoveoutController;
import com.sellador.android.controllers.PropertyController;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.events.MoveOutTransmitted;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.Profile;
import com.sellador.android.model.Property;
import com.sellador.android.receiver.MoveOutTransmitOnBootReceiver;
import com.sellador.android.receiver.OnBootReceiver;
import com.sellador.android.service.MoveOutSubmitJob;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;
import com.sellador.android.utils.YLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveOutFragment extends BaseFragment implements
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener {

	/**
	 * Static, so the last chosen state tab survives recreation of the fragment; it starts at OPEN.
	 */
	private static int currentType = MoveOutType.OPEN;
	protected static final String TAG = MoveOutFragment.class.getSimpleName();
	private Spinner dbaList;
	private ProgressBar progressbar;
	private MoveOutListAdapter adapter;
	private JazzyGridView moveoutGrid;
	private List<MoveOut> currentMoveoutList;
	private PropertyListAdapter dbaListAdapter;
	private String currentDbaId;
	private MoveoutController moController;
	private Profile profile;
	/**
	 * Time of the last server request. Setting it at attach means the first resume within the hour
	 * reads only the database.
	 */
	private long requestedTime;
	/**
	 * Message view shown in place of the grid when the filtered list is empty.
	 */
	private TextView holder;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Paired with the unregister in onDetach; the @Subscribe handler receives events only
		// while registered.
		EventBus.getDefault().register(this);
		requestedTime=System.currentTimeMillis();
	}

	public static MoveOutFragment newInstance() {
		MoveOutFragment moveout = new MoveOutFragment();
		moveout.setArguments(new Bundle());
		return moveout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.move_out_layout, container, false);
		YottaApplication application = (YottaApplication) requireActivity()
				.getApplication();
		profile = application.getProfile();
		// Explicit broadcasts go straight to these two receivers each time the view is created.
		requireActivity().sendBroadcast(
				new Intent(requireActivity(), OnBootReceiver.class));
		requireActivity().sendBroadcast(
				new Intent(requireActivity(),
						MoveOutTransmitOnBootReceiver.class));

		getActionBar().setTitle(R.string.move_out);
		dbaList = (Spinner) view.findViewById(R.id.dba_selector);
		setSpinner();

		FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(
				new GooglePlayDriver(requireActivity()));
		Job myJob = dispatcher.newJobBuilder().setService(MoveOutSubmitJob.class)
				.setTag("USER_DATA_SYNC").setRecurring(false)
				.build();

		dispatcher.mustSchedule(myJob);
		initUi(view);
		moController = new MoveoutController(getActivity());

		return view;
	}

	/**
	 * The profile's default DBA becomes current before the spinner is selected; any failure here
	 * is only logged.
	 */
	private void setSpinner() {
		try {
			currentDbaId = profile.defaultDBAId;
			dbaListAdapter = new PropertyListAdapter(getActivity(),
					profile.dbas);
			dbaList.setAdapter(dbaListAdapter);
			dbaList.setOnItemSelectedListener(this);

			int defaultIndex = getDefaultNavitaionItemIndex(currentDbaId,
					profile.dbas);
			dbaList.setSelection(defaultIndex);

		} catch (Exception e) {
			Log.e(TAG, "setSpinner() :: " + e.getMessage());
		}
	}

	/**
	 * Compares dbaId case-insensitively, and the last matching property wins because the loop does
	 * not break.
	 */
	private int getDefaultNavitaionItemIndex(String defaultItem,
											 List<Property> properties) {
		Property found = new Property();
		for (Property prop : properties) {
			if (prop.dbaId.equalsIgnoreCase(defaultItem)) {
				found = prop;
			}
		}
		return dbaListAdapter.getPositionForId(found.dbaId);
	}

	private void initUi(View view) {
		holder=(TextView)view.findViewById(R.id.move_out_fragment_holder);
		progressbar = (ProgressBar) view.findViewById(R.id.move_out_list_progress);
		progressbar.setVisibility(View.GONE);

		moveoutGrid = (JazzyGridView) view.findViewById(R.id.move_out_grid_view);
		moveoutGrid.setTransitionEffect(10);
		moveoutGrid.setOnItemClickListener(this);
		moveoutGrid.setVisibility(View.VISIBLE);

		RadioGroup group = (RadioGroup) view
				.findViewById(R.id.moveout_group_holder);
		group.setOnCheckedChangeListener(this);
	}

	private void hideProgress() {
		progressbar.setVisibility(View.GONE);
		moveoutGrid.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the progress bar only when online and the current list is empty. For example, an empty
	 * list on a connected device hides both the grid and the message view.
	 */
	private void showProgress() {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			if (currentMoveoutList.size() == 0) {
				progressbar.setVisibility(View.VISIBLE);
				moveoutGrid.setVisibility(View.INVISIBLE);
				holder.setVisibility(View.INVISIBLE);
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		hideProgress();
		// getting the latest db

		Log.i(TAG,System.currentTimeMillis()+" "+ requestedTime+" "+AlarmManager.INTERVAL_HOUR+" "+(System.currentTimeMillis()-requestedTime));

		// For example, a resume 30 minutes after the last request only reloads from the database,
		// while one after 61 minutes also fetches from the server and resets the timer.
		if ((System.currentTimeMillis()-requestedTime) >AlarmManager.INTERVAL_HOUR) {
			getMoveOuts();
			YLog.d(TAG,"getting latest move outs time");
			requestedTime=System.currentTimeMillis();
		}
		// Always rereads the database, so changes made on other screens appear.
		updateMoList(currentType, currentDbaId);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The progress shown here when the list is empty is hidden again by onResume.
		showProgress();
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> container, View v, int position,
							long id) {
		MoveOut moveOut = adapter.getItem(position);
		if (moveOut != null) {
			YottaApplication application = (YottaApplication) requireActivity().getApplication();
			// Set before either screen opens, so that both can read the chosen move-out from the
			// application.
			application.setCurrentMoveOut(moveOut);

			// History or already-transmitted move-outs open only the preview dialog; every other
			// move-out opens the details activity by moveOutId.
			if (moveOut.moveOutstate == MoveOutType.HISTORY || moveOut.isDataTransmited) {
				FragmentManager manager = getFragmentManager();

				if (manager != null) {
					FragmentTransaction transaction = manager.beginTransaction();
					PreviewFragment dialogFragment = PreviewFragment.newInstance();
					dialogFragment.show(transaction, "dialog");
				}
			} else {
				Intent intent = new Intent(getActivity(),
						MoveOutDetailsFragmentActivity.class);
				intent.putExtra("moveOutId", moveOut.moveOutId);
				startActivity(intent);
			}
		}
	}

	/**
	 * Filters the DBA's database rows by state and by a case-insensitive dbaId match. A null or
	 * empty result leaves an empty list, which hides the grid and shows the message view. A
	 * non-empty result gets a new adapter.
	 */
	private void updateMoList(int currentType, String currentDbaId) {
		// getting current units and list
		List<MoveOut> dbaMoveOuts = moController.getDbaMoveOuts(currentDbaId);
		List<MoveOut> currentMoList = new ArrayList<>();
		if (currentMoveoutList != null) {
			// Clearing the old list instance also empties the adapter still wrapping it before the
			// new list replaces it.
			currentMoveoutList.clear();
		}
		if (dbaMoveOuts != null) {
			if (dbaMoveOuts.size() > 0) {
				for (MoveOut moout : dbaMoveOuts) {
					if (moout.moveOutstate == currentType
							&& moout.dbaId.equalsIgnoreCase(currentDbaId)) {
						currentMoList.add(moout);
					}
				}
				Log.d(TAG, "Move outs available in DB ");
			}
		}

		this.currentMoveoutList = currentMoList;

		if (currentMoveoutList.size() > 0) {
			Log.d(TAG, "Size is " + currentMoveoutList.size());
			holder.setVisibility(View.INVISIBLE);
			adapter = new MoveOutListAdapter(getActivity(), currentMoveoutList,
					profile, currentType);

			if (moveoutGrid != null) {
				moveoutGrid.setVisibility(View.VISIBLE);
				moveoutGrid.setAdapter(adapter);
			}
		} else {
			Log.d(TAG, "Size less than zero");
			moveoutGrid.setVisibility(View.INVISIBLE);
			holder.setVisibility(View.VISIBLE);

		}
	}

	private void updateCompletedMoList() {
		updateMoList(MoveOutType.COMPLETED, currentDbaId);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab reloads the list first and then stores its state, so later reloads use the same
		// filter.
		switch (checkedId) {
			case R.id.move_out_completed_mo:
				updateCompletedMoList();
				currentType = MoveOutType.COMPLETED;

				break;
			case R.id.move_out_history_mo:
				updateMoList(MoveOutType.HISTORY, currentDbaId);
				currentType = MoveOutType.HISTORY;

				break;
			case R.id.move_out_open_mo:
				updateMoList(MoveOutType.OPEN, currentDbaId);
				currentType = MoveOutType.OPEN;

				break;

			case R.id.move_out_pending_mo:
				updateMoList(MoveOutType.PENDING, currentDbaId);
				currentType = MoveOutType.PENDING;

				break;

			default:
				break;
		}
	}

	/**
	 * Shows the cached list for the newly picked DBA at once, then refreshes it online. A DBA with
	 * stored room types fetches move-outs directly; otherwise room types are fetched, and their
	 * success callback fetches move-outs. Offline it only shows a toast.
	 */
	private void updateMoveOuts(int position) {
		Property prop = dbaListAdapter.getItem(position);
		currentDbaId = prop.dbaId;
		updateMoList(currentType, currentDbaId);

		final PropertyController propController = new PropertyController(
				getActivity());
		final boolean hasRoomTypes = propController
				.hasRoomTypesForDba(prop.dbaId);

		updateMoList(currentType, currentDbaId);

		if (hasRoomTypes) {
			if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
				showProgress();
				getMoveOuts();
				YLog.d(TAG,"Move outs with Room types");
				requestedTime=System.currentTimeMillis();
			} else {
				shortToast(R.string.no_internet_connection);
			}

		} else {
			if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
				showProgress();
				getRoomTypes(prop.dbaId);
			} else {
				shortToast(R.string.no_internet_connection);
			}
		}
	}

	private void getRoomTypes(final String dbaId) {
		if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
			Call<RoomTypeResult> call = APIUtils.getAPIService().getRoomTypeAttributes(
					Utils.getTokenString(requireActivity()), dbaId);
			call.enqueue(new Callback<RoomTypeResult>() {
				@Override
				public void onResponse(Call<RoomTypeResult> call,
									   Response<RoomTypeResult> response) {
					// The response can arrive after the fragment is detached, when
					// requireActivity() would throw.
					if (!isAdded()) return;
					if (response.isSuccessful() && response.body() != null) {

						PropertyController controller = new PropertyController(
								getActivity());
						controller.savePropertyAttributes(response.body().data,dbaId);
						getMoveOuts();
						requestedTime=System.currentTimeMillis();
					} else if (response.code() == 401) {
						hideProgress();
						if (((BaseActivity) requireActivity())
								.hasTokenExpired()) {
							((BaseActivity) requireActivity())
									.showReLoginDialog(getString(R.string.authorization_expired));
						}
					} else {
						hideProgress();
					}

				}

				@Override
				public void onFailure(Call<RoomTypeResult> call, Throwable t) {
					hideProgress();
				}
			});
		} else {
			hideProgress();
		}

	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MoveOutTransmitted event) { // use local Database instead of hitting update
		// completed by updating the db.
		updateMoList(currentType, currentDbaId);
	}

	private void getDbMoveOuts() {
		updateMoList(currentType, currentDbaId);
	}

	private void getMoveOuts() {
		// Captured at call time, so the response is stored for the DBA requested even if the user
		// picks another one meanwhile.
		final String dbaId = currentDbaId;
		Call<MoveOutResult> call = APIUtils.getAPIService().getMoveOutsForDBA(
				Utils.getTokenString(requireActivity()), dbaId);
		call.enqueue(new Callback<MoveOutResult>() {
			@Override
			public void onResponse(Call<MoveOutResult> call,
								   Response<MoveOutResult> response) {
				// Runs before the isAdded check; it touches only view fields held by the fragment.
				hideProgress();
				if (!isAdded()) return;
				if (response.isSuccessful() && response.body() != null) {
					List<MoveOut> moveOuts = response.body().data;

					// An empty server result drops this DBA's stored move-outs and shows the
					// message view.
					if (moveOuts.size() == 0) {
						moController.removeObsoleteDBAMoveouts(dbaId);
						moveoutGrid.setVisibility(View.GONE);
						holder.setVisibility(View.VISIBLE);
					}

					// The list is rereadfrom the database only when the open tab is current; other
					// tabs keep showing what they have.
					moController.insertMoveOutList(new ArrayList<>(moveOuts));
					if (currentType == MoveOutType.OPEN) {
						getDbMoveOuts();
					}
				} else if (response.code() == 401) {
					if (((BaseActivity) requireActivity()).hasTokenExpired()) {
						((BaseActivity) requireActivity())
								.showReLoginDialog(getString(R.string.authorization_expired));
					}
				} else {
					shortToast(R.string.try_later);
				}
			}

			@Override
			public void onFailure(Call<MoveOutResult> call, Throwable t) {
				hideProgress();
				shortToast(R.string.try_later);
			}
		});
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		updateMoveOuts(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) { }

}
