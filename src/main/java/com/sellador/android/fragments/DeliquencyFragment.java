/*
 * Lists the delinquencies returned for the current token in a grid and hands a tapped entry to the
 * host activity. onAttach requires the host to implement DeliquencyClickListener, and onCreateView
 * titles the action bar and calls init, which wires the click handler and starts the fetch. The
 * Retrofit callback fills DeliquencyAdapter from the dataByUserId list, and onItemClick reads
 * items back from that adapter.
 */
package com.sellador.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.twotoasters.jazzylistview.JazzyGridView;
import com.sellador.android.R;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.adapters.DeliquencyAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.DeliquencyResult;
import com.sellador.android.listeners.DeliquencyClickListener;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeliquencyFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    private JazzyGridView deliquencyGrid;
    private DeliquencyAdapter adapter;
    private ProgressBar progress;
    private DeliquencyClickListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        if (context instanceof DeliquencyClickListener) {
            // The listener is the host activity itself, kept for as long as the fragment is
            // attached; onItemClick forwards selections through it.
            listener = (DeliquencyClickListener) context;
        } else {
            // the context doesn't implement the interface, throw exception
            throw new IllegalStateException("Activity must implement fragment's DeliquencyClickListener.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.deliquency_layout, container, false);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.deliquency);
        init(v);
        return v;
    }

    private void init(View v) {
        deliquencyGrid = v.findViewById(R.id.deliquency_grid_view);
        deliquencyGrid.setTransitionEffect(10);
        progress = v.findViewById(R.id.deliquency_progress);
        deliquencyGrid.setOnItemClickListener(this);
        deliquencyGrid.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        getDeliquency();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
        // pos indexes the adapter's list, so a tap can only arrive after a successful response has
        // installed the adapter.
        listener.onDeliquencySelected(adapter.getItem(pos));
    }


    private void getDeliquency() {
        // When offline, the method shows a toast and returns without touching visibility or
        // issuing a request.
        if (!NetworkConnection.isConnectedToNetwork(requireContext())) {
            shortToast(R.string.no_internet_connection);
            return;
        }
        deliquencyGrid.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        APIUtils.getAPIService().getDeliquencies(Utils.getTokenString(requireContext()))
                .enqueue(new Callback<DeliquencyResult>() {
                    @Override
                    public void onResponse(Call<DeliquencyResult> call, Response<DeliquencyResult> response) {
                        // Visibility is restored for every outcome, so the grid reappears even
                        // when no adapter was set.
                        deliquencyGrid.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        // A usable body replaces the adapter. A 401 opens the host BaseActivity's
                        // re-login dialog only when that activity reports the token as expired,
                        // and any other status gets a try-later toast.
                        if (response.isSuccessful() && response.body() != null) {
                            adapter = new DeliquencyAdapter(getActivity(), response.body().dataByUserId);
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
                    public void onFailure(Call<DeliquencyResult> call, Throwable t) {
                        // Network and response-conversion failures end here with the same
                        // try-later toast as an unexpected status.
                        deliquencyGrid.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        shortToast(R.string.try_later);
                    }
                });
    }
}
