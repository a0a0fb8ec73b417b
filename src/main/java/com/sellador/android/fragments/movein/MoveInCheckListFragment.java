/*
 * Fetches one move-in by its tenant-unit id, puts it on the application object as the current
 * move-in and fills a header plus a list of its rooms. onCreateView starts the request before
 * initUi finds the views, so the response, which arrives later on the main thread, binds into
 * views that are already set. A room tap goes through navigateRoomTypeFragment, which either swaps
 * a detail fragment into this screen's own pane, when the layout has the detail container, or
 * starts a separate room details activity. currentPosition remembers the chosen room so onResume
 * can reopen it in the two-pane layout, and onDetach clears the shared move-in again.
 */
package com.sellador.android.fragments.movein;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.activities.movein.MoveInRoomDetailsActivity;
import com.sellador.android.adapters.movein.MoveInUnitAreaListAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.MoveInDetailsResult;
import com.sellador.android.fragments.BaseFragment;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveInCheckListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private View detailsContainer;
    private ListView unitAreaList;
    private MoveInUnitAreaListAdapter adapter;
    private String moveInTennantId;
    private TextView unitNo;
    private TextView tennentName;
    private TextView propertyName;
    private TextView moveInDate;
    private int currentPosition;
    private MoveIn currentMoveIn;
    private ProgressBar roomsProgress;
    private boolean isfirstTime = true;

    /**
     * The id is stored under "moveInTennantUnitId", the same key onCreateView reads back, so a
     * fragment built any other way has a null id for its request.
     */
    public static MoveInCheckListFragment getInstance(String moveInCheckListId) {
        MoveInCheckListFragment fragment = new MoveInCheckListFragment();
        Bundle args = new Bundle();
        args.putString("moveInTennantUnitId", moveInCheckListId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.move_in_inspection_details_layout, container, false);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            moveInTennantId = getArguments().getString("moveInTennantUnitId");
        }
        getMoveInEssentials();
        initUi(view);
        return view;
    }

    private void getMoveInEssentials() {
        getSubmittedMoveInData();
    }

    private void getSubmittedMoveInData() {
        // The null check is needed because onCreateView calls this before initUi has looked up the
        // progress bar.
        if (roomsProgress != null) {
            roomsProgress.setVisibility(View.VISIBLE);
        }
        APIUtils.getAPIService()
                .getMoveInDetails(Utils.getTokenString(requireActivity()), moveInTennantId).enqueue(
                new Callback<MoveInDetailsResult>() {
                    @Override
                    public void onResponse(Call<MoveInDetailsResult> call, Response<MoveInDetailsResult> response) {
                        // A screen already left shares nothing and shows nothing.
                        if (!isAdded()) return;
                        cancelRoomProgress();
                        if (response.isSuccessful() && response.body() != null) {
                            MoveInDetailsResult result = response.body();
                            if (result.data != null) {
                                currentMoveIn = result.data;
                                // The copy on the application object is marked non-editable, so
                                // screens that read it from there treat this checklist as already
                                // submitted.
                                currentMoveIn.isDataEditable = false;
                                // Room screens opened later read the move-in from the application
                                // object rather than getting it passed to them.
                                getApplication().setCurrentMoveIn(currentMoveIn);
                                updateUIwithAttributes();
                            }
                        } else if (response.code() == 401) {
                            // A 401 shows the re-login dialog only when the activity reports the
                            // token as expired; any other 401 ends silently.
                            if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                                ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                            }
                        } else {
                            shortToast(R.string.unknown_error_retry);
                        }
                    }

                    @Override
                    public void onFailure(Call<MoveInDetailsResult> call, Throwable t) {
                        // A network error or a body that cannot be parsed ends here, hiding the
                        // progress bar and showing the retry toast.
                        cancelRoomProgress();
                        shortToast(R.string.unknown_error_retry);
                    }
                });
    }

    private void initUi(View view) {
        unitAreaList = (ListView) view.findViewById(R.id.moveout_arealist);
        detailsContainer = view.findViewById(R.id.moveout_detail_container);
        roomsProgress = (ProgressBar) view.findViewById(R.id.rooms_progress);
        propertyName = (TextView) view.findViewById(R.id.move_out_inspection_property_name);
        unitNo = (TextView) view.findViewById(R.id.move_out_inspection_unit_no);
        tennentName = (TextView) view.findViewById(R.id.move_out_inspection_tennent_name);
        moveInDate = (TextView) view.findViewById(R.id.movein_date);
        if (currentMoveIn != null) {
            updateUIwithAttributes();
        }
    }


    private void updateUIwithAttributes() {
        adapter = new MoveInUnitAreaListAdapter(getActivity(), currentMoveIn.roomTypes);
        unitAreaList.setAdapter(adapter);
        unitAreaList.setOnItemClickListener(this);
        propertyName.setText(currentMoveIn.dbaName);
        // Formatting with "%s" makes a null unitDetails show as the text "null" rather than
        // throwing.
        unitNo.setText(String.format("%s", currentMoveIn.unitDetails));
        tennentName.setText(currentMoveIn.tenantName);
        moveInDate.setText(Utils.getDateFromTicks(currentMoveIn.moveInDate));
        // Only the first bind in the two-pane layout auto-clicks currentPosition (0 at start), so
        // the detail pane opens with a room, if there is one. Later binds only refresh the list and
        // header.
        if (isfirstTime) {
            if (detailsContainer != null && adapter.getCount() > 0) {
                // performItemClick goes through onItemClick, so the first room is opened by the
                // same path as a user tap; onItemClick ignores the id argument passed here.
                unitAreaList.performItemClick(unitAreaList.getChildAt(currentPosition), currentPosition, unitAreaList.getFirstVisiblePosition());
                unitAreaList.smoothScrollToPosition(currentPosition);
                unitAreaList.setSelection(currentPosition);
                isfirstTime = false;
                // Checking the row keeps the opened room highlighted in the list's choice state as
                // well as in the adapter.
                unitAreaList.setItemChecked(currentPosition, true);
            } else {

                isfirstTime = false;
            }
        } else {
            isfirstTime = false;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Stored so onResume, via updateAllContainers, can reopen the same room after the user
        // returns.
        currentPosition = position;
        adapter.setSelectedPosition(position);
        navigateRoomTypeFragment(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateAllContainers();
    }


    /**
     * In the two-pane layout the detail pane is rebuilt for currentPosition on each resume; in the
     * one-pane layout only the list is redrawn, since the room was shown in its own activity.
     */
    private void updateAllContainers() {
        if (detailsContainer != null) {
            // The adapter is null until the first response arrives, so an early resume does
            // nothing, as does one for a move-in without rooms.
            if (adapter != null && adapter.getCount() > 0) {

                adapter.setSelectedPosition(currentPosition);
                navigateRoomTypeFragment(currentPosition);
            }
        } else {

            refreshList();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The chosen room is set on the application object before either branch, so both the detail
     * fragment and the room activity can read it; both get the room's roomTypeId under
     * "moveInAreaUnitId".
     */
    private void navigateRoomTypeFragment(int position) {
        MoveInRoomType area = adapter.getItem(position);
        ((YottaApplication) requireActivity().getApplication()).setCurrentMoveInArea(area);
        if (detailsContainer != null) {
            Bundle bundle = new Bundle();
            bundle.putString("moveInAreaUnitId", area.roomTypeId);
            MoveInAreaDetailsFragment roomDetailsFragment = new MoveInAreaDetailsFragment();
            roomDetailsFragment.setArguments(bundle);
            navigateFragment(roomDetailsFragment, MoveInAreaDetailsFragment.class.getSimpleName(),
                    null, R.id.moveout_detail_container, false);
        } else {
            Intent intent = new Intent(getActivity(), MoveInRoomDetailsActivity.class);
            intent.putExtra("moveInAreaUnitId", area.roomTypeId);
            startActivity(intent);
        }

    }

    @Override
    public void onDetach() {
        // Clearing the shared move-in keeps a later screen from picking up this checklist once
        // this fragment is gone.
        super.onDetach();
        ((YottaApplication) requireActivity().getApplication()).setCurrentMoveIn(null);
    }


    /**
     * Before the first response there is no adapter, so a call here does nothing.
     */
    void refreshList() {
        if (adapter != null) {
            adapter.refreshList();
        }
    }

    private void cancelRoomProgress() {
        if (roomsProgress != null) {
            roomsProgress.setVisibility(View.GONE);
        }
    }


}
