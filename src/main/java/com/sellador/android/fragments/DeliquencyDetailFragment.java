/*
 * Shows the delinquency line items for one property in a grid. onCreateView reads the property id
 * from the DBA_ID argument, fills the header from the application's current delinquency and starts
 * the fetch; the Retrofit callback builds DetailedDeliquencyAdapter using the user's edit-notes
 * permission. The fragment stays registered on EventBus from attach to detach, and each
 * UpdateDeliquencyEvent, which DeliquencyNotesFragment posts after a successful save, clears the
 * grid and fetches again.
 */
package com.sellador.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.twotoasters.jazzylistview.JazzyGridView;
import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.adapters.DetailedDeliquencyAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.DeliquencyDetailsResult;
import com.sellador.android.events.UpdateDeliquencyEvent;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliquencyDetailFragment extends BaseFragment {

    protected static final int GET_DETAILED_DELIQUENCY = 100;

    private boolean areItemsEditable;

    private JazzyGridView deliquencyGrid;
    private ProgressBar progress;
    private DetailedDeliquencyAdapter adapter;
    private String propertyId;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.deliquency_details_layout, container, false);

        // The caller must supply a DBA_ID argument; it is sent with the token to
        // getDeliquencyDetails.
        propertyId =  getArguments().getString("DBA_ID");

        init(v);
        YottaApplication application = getApplication();
        if(application != null && application.getCurrentDeliquency() != null){
            getActionBar().setTitle(R.string.deliquency_details);
            // amount arrives as a string and must parse as a double: for example, "1234.5" becomes
            // 1234.5 before currency formatting, and a non-numeric value makes parseDouble throw.
            double tot = Double.parseDouble(application.getCurrentDeliquency().amount);

            ((TextView) v.findViewById(R.id.dba_name)).setText(application.getCurrentDeliquency().bdaName);
            ((TextView) v.findViewById(R.id.dba_total)).setText(Utils.getCurrencyString(tot));
        } else {
            // Without a current delinquency the header can't be filled, so the host activity is
            // closed; the view is still returned to satisfy the lifecycle.
            shortToast(getString(R.string.unknown_app_state));
            requireActivity().finish();
        }

        return v;
    }


    private void init(View v) {
        deliquencyGrid = v.findViewById(R.id.deliquency_grid_view);
        deliquencyGrid.setTransitionEffect(10);
        progress = v.findViewById(R.id.deliquency_progress);
        getDeliquency();
    }

    private void getDeliquency() {
        if (!NetworkConnection.isConnectedToNetwork(requireContext())) {
            shortToast(R.string.no_internet_connection);
            return;
        }
        deliquencyGrid.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        APIUtils.getAPIService().getDeliquencyDetails(Utils.getTokenString(requireContext()), propertyId)
                .enqueue(new Callback<DeliquencyDetailsResult>() {
                    @Override
                    public void onResponse(Call<DeliquencyDetailsResult> call, Response<DeliquencyDetailsResult> response) {
                        // Visibility is restored for every outcome. The isAdded check that follows
                        // stops further work once the fragment has left its activity, because
                        // getApplication and requireActivity need a host.
                        deliquencyGrid.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        if (!isAdded()) return;
                        // A usable body builds a fresh adapter. A 401 shows the re-login prompt
                        // only when the host BaseActivity confirms the token has expired, and any
                        // other status shows a try-later toast.
                        if (response.isSuccessful() && response.body() != null) {
                            // The user's editNotes permission decides whether the adapter lets
                            // items be edited.
                            areItemsEditable = getApplication().getProfile().profilePermissions.deliquencyPermissions.editNotes;
                            adapter = new DetailedDeliquencyAdapter(getActivity(), response.body().data, areItemsEditable);
                            deliquencyGrid.setAdapter(adapter);
                        } else if (response.code() == 401) {
                            // token expired
                            if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                                ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                            }
                        } else { // unknown error
                            shortToast(R.string.try_later);
                        }
                    }

                    @Override
                    public void onFailure(Call<DeliquencyDetailsResult> call, Throwable t) {
                        deliquencyGrid.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        shortToast(R.string.try_later);
                    }
                });
    }


    @Override
    public void onAttach(Context context) {
        // Registration is paired with unregister in onDetach, so events are delivered only while
        // the fragment is attached.
        EventBus.getDefault().register(this);
        super.onAttach(context);
    }


    /**
     * ThreadMode.MAIN delivers the event on the UI thread even when it is posted from another
     * thread, so the handler can touch the grid directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateDeliquencyEvent event) {
        // clear the grid before reloading the details
        deliquencyGrid.setAdapter(null);
        getDeliquency();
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
}
