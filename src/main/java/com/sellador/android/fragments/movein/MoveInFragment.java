/*
 * Lists move-in checklists for the property picked in a spinner. The property list and default
 * property id come from the profile on the application object. getMoveIns fetches every checklist
 * into completeList, and updateMoveIns filters it by the selected property's dbaId into
 * currentMoveinList, so changing the spinner filters again without a network call. The fragment
 * stays registered on EventBus from onAttach to onDetach, and a MoveInApproved event fetches the
 * whole list again. Tapping a card opens the details activity with that checklist's tenant unit
 * id.
 */
package com.sellador.android.fragments.movein;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.twotoasters.jazzylistview.JazzyGridView;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.activities.movein.MoveInDetailsFragmentActivity;
import com.sellador.android.adapters.PropertyListAdapter;
import com.sellador.android.adapters.movein.MoveInListAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.MoveInResult;
import com.sellador.android.events.MoveInApproved;
import com.sellador.android.fragments.BaseFragment;
import com.sellador.android.model.Profile;
import com.sellador.android.model.Property;
import com.sellador.android.model.movein.MoveInMeta;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MoveInFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
        AdapterView.OnItemClickListener {

    protected static final String TAG = MoveInFragment.class.getSimpleName();

    private Spinner dbaList;
    private JazzyGridView moveinGrid;
    /**
     * Holds only the checklists for the selected property; the grid adapter is built over this
     * list.
     */
    private List<MoveInMeta> currentMoveinList;
    /**
     * The unfiltered server response; it stays null until the first successful fetch.
     */
    private List<MoveInMeta> completeList;
    private String currentDbaId;
    private MoveInListAdapter adapter;
    private TextView holder;
    private ProgressBar progressbar;
    private Profile profile;
    private PropertyListAdapter dbaListAdapter;

    /**
     * Registration here, paired with unregister in onDetach, keeps events coming while the
     * fragment is attached, even when its view is gone.
     */
    @Override
    public void onAttach(Context activity) {
        EventBus.getDefault().register(this);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.move_in_layout, container, false);
        profile = ((YottaApplication) requireActivity().getApplication()).getProfile();
        getActionBar().setTitle(R.string.move_in);
        dbaList = (Spinner) view.findViewById(R.id.dba_selector);
        setSpinner();
        // The list must exist before initUi, because initUi calls getMoveIns and showProgress
        // reads its size.
        currentMoveinList = new ArrayList<>();
        initUi(view);
        return view;
    }

    private void setSpinner() {

        // Any exception, such as a missing profile or property list, is only logged, leaving the
        // spinner without an adapter.
        try {
            currentDbaId = profile.defaultDBAId;
            dbaListAdapter = new PropertyListAdapter(getActivity(), profile.dbas);
            dbaList.setAdapter(dbaListAdapter);
            dbaList.setOnItemSelectedListener(this);
            // The selection is delivered to onItemSelected later; completeList is still null then,
            // so the first filtering waits for the fetch.
            dbaList.setSelection(getDefaultNavitaionItemIndex(currentDbaId, profile.dbas));
        } catch (Exception ex) {
            Log.e(TAG, "setSpinner() :: " + ex.getMessage());
        }

    }

    /**
     * The last property whose dbaId matches, ignoring case, wins; with no match a new Property is
     * used, and its dbaId is what gets looked up in the adapter.
     */
    private int getDefaultNavitaionItemIndex(String currentId,
                                             final List<Property> properties) {
        Property defaultProperty = new Property();

        for (Property p : properties) {
            if (p.dbaId.equalsIgnoreCase(currentId)) {
                defaultProperty = p;
            }
        }
        return dbaListAdapter.getPositionForId(defaultProperty.dbaId);
    }

    private void initUi(View v) {
        holder = (TextView) v.findViewById(R.id.move_out_fragment_holder);
        progressbar = (ProgressBar) v.findViewById(R.id.move_out_list_progress);
        progressbar.setVisibility(View.GONE);
        moveinGrid = (JazzyGridView) v.findViewById(R.id.move_out_grid_view);
        // Jazzy transition effect id
        moveinGrid.setTransitionEffect(10);
        moveinGrid.setOnItemClickListener(this);
        moveinGrid.setVisibility(View.VISIBLE);
        getMoveIns();
    }

    private void hideProgress() {
        progressbar.setVisibility(View.GONE);
        moveinGrid.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner is shown only while the grid is empty, so a refetch after an approval leaves the
     * current cards on screen.
     */
    private void showProgress() {
        if (NetworkConnection.isConnectedToNetwork(requireContext())) {
            if (currentMoveinList.size() == 0) {
                progressbar.setVisibility(View.VISIBLE);
                moveinGrid.setVisibility(View.INVISIBLE);
                holder.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MoveInMeta moveInMeta = adapter.getItem(position);
        if (moveInMeta != null) {
            Intent intent = new Intent(getActivity(), MoveInDetailsFragmentActivity.class);
            // The key matches the one MoveInCheckListFragment.getInstance uses for its argument.
            intent.putExtra("moveInTennantUnitId", moveInMeta.tenantUnitId);
            startActivity(intent);
        }
    }

    private void getMoveIns() {
        if (NetworkConnection.isConnectedToNetwork(requireContext())) {
            showProgress();
            APIUtils.getAPIService()
                    .getMoveInChecklists(Utils.getTokenString(requireContext())).enqueue(new Callback<MoveInResult>() {
                @Override
                public void onResponse(Call<MoveInResult> call, Response<MoveInResult> response) {
                    hideProgress();
                    if (response.isSuccessful() && response.body() != null) {
                        // Each fetch replaces the whole list, and it is filtered again for the
                        // property currently in the spinner.
                        completeList = response.body().data;
                        updateMoveIns(dbaList.getSelectedItemPosition());
                    } else if (response.code() == 401) {
                        // Unlike the other branches, this one checks for an activity first, since
                        // the response may arrive after the fragment has been detached.
                        if (getActivity() != null && ((BaseActivity) getActivity()).hasTokenExpired()) {
                            ((BaseActivity) getActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                        }
                    } else {
                        shortToast(R.string.unknown_error_retry);
                    }
                }

                @Override
                public void onFailure(Call<MoveInResult> call, Throwable t) {
                    hideProgress();
                    shortToast(R.string.unknown_error_retry);
                }
            });
        } else {
            shortToast(R.string.no_internet_connection);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                               long id) {
        // Selections made before the first response are skipped; the response applies whatever is
        // selected by then.
        if (completeList != null) {
            updateMoveIns(position);
        }
    }

    private void updateMoveIns(int position) {
        // Matching ignores case, so a move-in with dbaId "ab12" is listed under property "AB12".
        // With no property selected nothing is listed.
        currentDbaId = position == AdapterView.INVALID_POSITION ? null : dbaListAdapter.getItem(position).dbaId;
        // The list is cleared in place, so the old adapter still points at this same list until a
        // new one is set.
        currentMoveinList.clear();
        for (MoveInMeta item : completeList) {
            if (item.dbaId.equalsIgnoreCase(currentDbaId)) {
                currentMoveinList.add(item);
            }
        }
        if (currentMoveinList.size() > 0) {
            holder.setVisibility(View.GONE);
            moveinGrid.setVisibility(View.VISIBLE);
            // A new adapter is built on each filter rather than notifying the old one.
            adapter = new MoveInListAdapter(getActivity(), currentMoveinList);
            moveinGrid.setAdapter(adapter);
        } else {
            // With no matches the grid is hidden and the holder text takes its place.
            moveinGrid.setVisibility(View.GONE);
            holder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * The MAIN thread mode runs the refetch on the UI thread, whichever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MoveInApproved approved) {
        getMoveIns();
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

}
