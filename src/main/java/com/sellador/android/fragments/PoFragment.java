/*
 * Shows the purchase orders pending approval in a grid and passes the tapped one to the host
 * activity through PoClickListener. onResume calls getPayOrders, which checks the network, shows
 * the progress bar and requests the list with the stored token. The Retrofit callback then shows
 * the grid, the empty view, a re-login dialog or a toast. The adapter is replaced on each
 * non-empty successful response, and onItemClick reads the tapped row from it.
 */
package com.sellador.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.twotoasters.jazzylistview.JazzyGridView;
import com.sellador.android.R;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.adapters.PoListAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.PayOrderResult;
import com.sellador.android.listeners.PoClickListener;
import com.sellador.android.model.PayOrder;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the purchase orders pending approval and passes the tapped one to the host activity. The
 * list is fetched again each time the screen resumes, so a PO decided on the details screen is
 * gone on return.
 */
public class PoFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private JazzyGridView poGrid;
    private ProgressBar progress;
    private TextView emptyView;
    private PoListAdapter adapter;
    /**
     * Set in onAttach, which throws unless the host implements PoClickListener, so it is non-null
     * once the fragment is attached.
     */
    private PoClickListener listener;

    /**
     * The host activity must implement PoClickListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PoClickListener) {
            listener = (PoClickListener) context;
        } else {
            throw new IllegalStateException("Activity must implement fragment's PoClickListener.");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.po_layout, container, false);
        getActionBar().setDisplayShowTitleEnabled(true);
        getActionBar().setTitle(R.string.pos);
        // The grid has no adapter until the first non-empty response arrives.
        poGrid = v.findViewById(R.id.po_grid_view);
        poGrid.setTransitionEffect(10);
        poGrid.setOnItemClickListener(this);
        progress = v.findViewById(R.id.po_progress);
        emptyView = v.findViewById(R.id.po_empty_view);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so the views that getPayOrders touches are already bound.
        getPayOrders();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // pos indexes the adapter built from the last non-empty response, the list the visible
        // grid shows.
        listener.onPoSelected(adapter.getItem(pos));
    }

    /**
     * Offline gives only a toast and keeps what is shown; a 401 offers re-login when the token has
     * expired, and other errors show try_later.
     */
    private void getPayOrders() {
        // Checked before any view is touched, so an offline resume makes no request at all.
        if (!NetworkConnection.isConnectedToNetwork(requireContext())) {
            shortToast(R.string.no_internet_connection);
            return;
        }
        // Both result views are hidden while loading; on a 401 or another error neither is shown
        // again, leaving only the dialog or the toast.
        poGrid.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        // The token is read afresh on each call, so a token renewed by a re-login is used on the
        // next resume.
        APIUtils.getAPIService().getPayOrders(Utils.getTokenString(requireContext()))
                .enqueue(new Callback<PayOrderResult>() {
                    @Override
                    public void onResponse(Call<PayOrderResult> call, Response<PayOrderResult> response) {
                        // A response arriving after the fragment left its activity is ignored.
                        if (getActivity() == null) {
                            return;
                        }
                        // Hidden first on every response, whatever its outcome.
                        progress.setVisibility(View.GONE);
                        if (response.isSuccessful() && response.body() != null) {
                            List<PayOrder> payOrders = response.body().data;
                            // A missing or empty data list shows the empty view instead of a grid
                            // with no cells; the previous adapter then stays on the hidden grid.
                            if (payOrders != null && payOrders.size() > 0) {
                                adapter = new PoListAdapter(getActivity(), payOrders);
                                poGrid.setAdapter(adapter);
                                poGrid.setVisibility(View.VISIBLE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } else if (response.code() == 401) {
                            // token expired
                            if (((BaseActivity) requireActivity()).hasTokenExpired()) {
                                ((BaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                            }
                        } else { // unknown error
                            // Reached for status codes other than 401 that are not successful, and
                            // for a successful response with no body; a 401 with an unexpired
                            // token shows nothing at all.
                            shortToast(R.string.try_later);
                        }
                    }

                    @Override
                    public void onFailure(Call<PayOrderResult> call, Throwable t) {
                        // Same guard as in onResponse, for a failure that arrives after the
                        // fragment has left its activity.
                        if (getActivity() == null) {
                            return;
                        }
                        progress.setVisibility(View.GONE);
                        // A call that fails outright, for example on a lost connection, a timeout
                        // or a body that cannot be parsed, shows try_later and leaves both result
                        // views hidden.
                        shortToast(R.string.try_later);
                    }
                });
    }
}
