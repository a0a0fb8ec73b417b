/*
 * Shows one purchase order held by the application object, loads its line items from the server,
 * and lets a user with approve permission give the order a new status with a comment. onCreateView
 * reads the current order and profile, init binds the views, and setUidetails fills the header
 * fields and then starts getPayOrder, which fills the grid and stores the status history on the
 * order. A status menu item opens POCommentsFragment with a status id. That dialog calls back
 * onPoActivity, which sends the change through updatePurchaseData and closes the activity on
 * success. Both requests share the one progress dialog field.
 */
package com.sellador.android.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.adapters.PurchaceOrderItemsListAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.PurchaseDetailsResult;
import com.sellador.android.model.PayOrder;
import com.sellador.android.model.PoDetails;
import com.sellador.android.model.Profile;
import com.sellador.android.model.PurchaseOrderStatusHistory;
import com.sellador.android.utils.NetworkConnection;
import com.sellador.android.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PodetailsFragment extends BaseFragment implements POCommentsFragment.POActivityListener {

    /**
     * Status ids sent as StatusId in the update request; the same value goes to the comment dialog
     * and comes back unchanged in onPoActivity.
     */
    static final int APPROVED = 3, REVIEW = 4, REJECTED = 5;
    /**
     * Shared with the application object, so the status history written here by getPayOrder is
     * also seen through that object.
     */
    private PayOrder currentPo;

    private GridView payorderItems;
    private TextView propertyName, vendor, description, requestedBy, createdDate, requiredDate, amount;
    /**
     * Holds the loading dialog shown most recently; each request callback cancels it when its
     * request ends.
     */
    private ProgressDialog poProgress;
    private Profile profile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.po_details_layout, container, false);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
        setHasOptionsMenu(true);
        YottaApplication application = (YottaApplication) requireActivity().getApplication();
        // Both fields must be set before init, because init fills views from currentPo at once and
        // the menu later reads profile.
        currentPo = application.getCurrentPo();
        profile = application.getProfile();
        init(v);
        getActionBar().setTitle(R.string.po_details);
        return v;
    }

    private void init(View v) {
        payorderItems = v.findViewById(R.id.pay_order_items);
        propertyName = v.findViewById(R.id.po_item_property_name);
        vendor = v.findViewById(R.id.po_item_company_name);
        description = v.findViewById(R.id.po_item_description);
        requestedBy = v.findViewById(R.id.po_requested_by);
        createdDate = v.findViewById(R.id.po_item_po_date_created);
        requiredDate = v.findViewById(R.id.po_required_by);
        amount = v.findViewById(R.id.po_item_cost);
        // Runs only after every view is found, since it writes into them.
        setUidetails();
    }

    private void setUidetails() {
        propertyName.setText(currentPo.dbaName);
        vendor.setText(currentPo.vendorName);
        description.setText(currentPo.description);
        requestedBy.setText(currentPo.createdBy);
        // The leading space separates the value from the label text in the layout.
        createdDate.setText(String.format(" %s", Utils.getDateFromTicks(currentPo.createdDate)));
        requiredDate.setText(String.format(" %s", Utils.getDateFromTicks(currentPo.requiredDate)));
        // The pattern always gives two decimals and drops a zero integer part: 1234.5 shows as "
        // $1234.50" and 0.5 as " $.50".
        DecimalFormat df = new DecimalFormat("#.00");
        amount.setText(String.format(" $%s", df.format(Double.parseDouble(currentPo.totalPOAmount))));
        // The item request starts each time the view is created, so the grid reloads whenever the
        // fragment is recreated.
        getPayOrder();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.po_details_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The three status actions follow the single approve permission together; view_history is
        // left as the menu resource defines it.
        if (profile.profilePermissions.pOPermissions.approve) {
            menu.findItem(R.id.approve_po).setVisible(true);
            menu.findItem(R.id.review_po).setVisible(true);
            menu.findItem(R.id.reject_po).setVisible(true);
        } else {
            menu.findItem(R.id.approve_po).setVisible(false);
            menu.findItem(R.id.review_po).setVisible(false);
            menu.findItem(R.id.reject_po).setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.approve_po:
                showPoActivityFragment(APPROVED);
                break;

            case R.id.review_po:
                showPoActivityFragment(REVIEW);
                break;

            case R.id.reject_po:
                showPoActivityFragment(REJECTED);
                break;

            case R.id.view_history:
                viewPOHistory();
                break;

            default:
                break;
        }
        // Handled items still fall through to super, so the return value comes from the base
        // class.
        return super.onOptionsItemSelected(item);
    }

    private void viewPOHistory(){
        // Shows a reversed copy, so the stored list keeps its order; no history shows as empty.
        List<PurchaseOrderStatusHistory> history = new ArrayList<>();
        if (currentPo.purchaseOrderStatusHistory != null) history.addAll(currentPo.purchaseOrderStatusHistory);
        Collections.reverse(history);
        // The dialog receives the order's notes together with the newest-first history.
        DialogFragment dialog = ViewNotesCommentsFragment.newInstance(currentPo.notes,history);
        dialog.show(getChildFragmentManager(), "dialog");
    }

    private void showPoActivityFragment(int statusId) {
        // This may be null when the fragment is not attached, and then nothing is shown. This
        // dialog uses this manager, not the child manager that the history dialog uses.
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            POCommentsFragment fragment = POCommentsFragment.newInstance();
            // Passing this fragment as listener is what routes the chosen status and comment back
            // into onPoActivity.
            fragment.setPoEssentials(statusId, this);
            fragment.show(fragmentManager, "AssignDialogFragment");
        }

    }

    /**
     * A new callback is built for each status update. On success the hosting activity finishes, so
     * the user leaves the details screen.
     */
    private Callback<Void> callBackForPurchase(){
         return new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // The spinner is cancelled before the isAdded check, so it closes even if the
                // fragment was detached while the request ran.
                if(poProgress !=null) poProgress.cancel();
                if(!isAdded()) return;
                if(response.isSuccessful()){
                    requireActivity().finish();
                }else if(response.code()==401){
                    if(((BaseActivity)requireActivity()).hasTokenExpired()){
                        ((BaseActivity)requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));}
                }else {
                    shortToast(R.string.no_po_review_error);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                if(poProgress!=null) poProgress.cancel();
                shortToast(R.string.no_po_review_error);
            }
        };
    }

    private void updatePurchaseData(int status, String notes) {
        // A null or empty comment sends nothing and shows the error toast, so every status change
        // carries a comment.
        if (!TextUtils.isEmpty(notes)) {
            PoDetails detailsToSend = new PoDetails();

            detailsToSend.PurchaseOrderId = currentPo.purchaseOrderId;
            // Both the old and new status ids are sent; for example, approving an order with
            // status 2 sends oldStatusId 2 and StatusId 3.
            detailsToSend.oldStatusId = currentPo.PurchaseOrderStatusId;
            detailsToSend.StatusId = status;
            detailsToSend.Comments = notes;
            if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
                poProgress = ProgressDialog.show(getActivity(), "", getString(R.string.loading));
                // Passes the token from Utils with a JSON content type and UTF-8 charset; the
                // result is handled asynchronously by callBackForPurchase.
                APIUtils.getAPIService().updatePOStatus(Utils.getTokenString(requireActivity()),"application/json","utf-8", detailsToSend)
                        .enqueue(callBackForPurchase());
            } else {
                shortToast(R.string.no_internet_connection);
            }
        } else {
            shortToast(R.string.no_po_review_error);
        }
    }

    private void getPayOrder() {
        if (NetworkConnection.isConnectedToNetwork(requireActivity())) {
            // With no current order no request is made and no message is shown.
            if (currentPo != null) {
                poProgress = ProgressDialog.show(getActivity(), "", getString(R.string.loading));
                APIUtils.getAPIService().getDetailsOfPayOrder(Utils.getTokenString(requireActivity()), currentPo.purchaseOrderId).enqueue(new Callback<PurchaseDetailsResult>() {
                    @Override
                    public void onResponse(Call<PurchaseDetailsResult> call, Response<PurchaseDetailsResult> response) {
                        // The result is applied only while the fragment still has an activity and
                        // is visible; otherwise it is dropped.
                        if (getActivity() != null && isVisible()) {
                            if(poProgress !=null) poProgress.cancel();
                            if (response.isSuccessful() && response.body() != null) {
                                PayOrder order = response.body().data;
                                // The grid shows the items from the response, not from the cached
                                // order.
                                payorderItems.setAdapter(new PurchaceOrderItemsListAdapter(getActivity(), order.purchaseOrderItems));
                                // Server history replaces the cached one, so viewPOHistory shows
                                // what was loaded last.
                                currentPo.purchaseOrderStatusHistory = order.purchaseOrderStatusHistory;
                            }else if(response.code() == 401){
                                if(((BaseActivity)requireActivity()).hasTokenExpired()){
                                    ((BaseActivity)requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                                }
                            }else
                                shortToast(R.string.try_later);
                        }
                    }

                    @Override
                    public void onFailure(Call<PurchaseDetailsResult> call, Throwable t) {
                        // A network failure only closes the spinner; the grid stays empty.
                        if(poProgress!=null)
                            poProgress.cancel();
                    }
                });

            }
        } else {
            shortToast(R.string.no_internet_connection);
        }
    }


    @Override
    public void onPoActivity(int statusId, String notes) {

        if (statusId == APPROVED) {
            updatePurchaseData(APPROVED, notes);
        } else if (statusId == REVIEW) {
            updatePurchaseData(REVIEW, notes);
        } else if (statusId == REJECTED) {
            updatePurchaseData(REJECTED, notes);
        }
    }
}
