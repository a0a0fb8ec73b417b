/*
 * Lets the user pick an employee to assign to the current work order, using a list fetched from
 * the API for a dba id. onCreateView copies the work order's existing assignee into assignedTo,
 * the baseline, and into assignedId, the current selection. getAssigneeList then loads the
 * employees and shows them with the existing assignee preselected. Tapping rows toggles
 * assignedId, and the Assign button compares it with assignedTo to either report it through
 * WOActivityAssignListener or show a toast, then dismisses. The listener has to be set through
 * setAssigneedListener beforehand, otherwise no callback is made.
 */
package com.sellador.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.AppCompactBaseActivity;
import com.sellador.android.adapters.AssigneeUserListAdapter;
import com.sellador.android.api.APIUtils;
import com.sellador.android.api.result.WorkOrderEmployeeResult;
import com.sellador.android.model.workorder.WorkOrderEmployee;
import com.sellador.android.utils.Utils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WorkOrderAssignFragment extends DialogFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener {

    private List<WorkOrderEmployee> userList;
    private ListView assigneeList;
    private AssigneeUserListAdapter adapter;
    private EditText comments;
    private Button assign;
    private ProgressBar pb;
    /**
     * Id of the currently selected employee; null means no row is selected.
     */
    private String assignedId;
    private WOActivityAssignListener changeListener;
    /**
     * Assignee when the dialog opened; onItemClick never changes it, so onClick uses it as the
     * baseline.
     */
    private String assignedTo;
    private TextView noData;
    /**
     * Argument key for the dba id passed to the employee request.
     */
    private static String DBAID_ASSIGNMENT = "dba_id";

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.assign) {
            // A changed, non-null selection with an existing assignee is reported; an unchanged
            // selection (compared ignoring case) gets the update_assignee toast; with no existing
            // assignee any selection is reported; a cleared selection gets valid_assignee.
            if (assignedTo != null
                    && (assignedId != null && !assignedId
                    .equalsIgnoreCase(assignedTo))) {
                if (changeListener != null) {
                    changeListener.onWorkOrderAssigned(assignedId, comments
                            .getText().toString());
                }
            } else if (assignedId != null
                    && assignedId.equalsIgnoreCase(assignedTo)) {
                Toast.makeText(getActivity(), R.string.update_assignee,
                        Toast.LENGTH_LONG).show();
            } else if (assignedTo == null) {
                if ((assignedId != null)) {
                    if (changeListener != null) {
                        changeListener.onWorkOrderAssigned(assignedId, comments
                                .getText().toString());
                    }

                } else {
                    Toast.makeText(getActivity(), R.string.valid_assignee,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getActivity(), R.string.valid_assignee,
                        Toast.LENGTH_LONG).show();

            }
            // The dialog closes after every Assign outcome, toasts included, so retrying means
            // reopening it.
            this.dismiss();
        } else if (v.getId() == R.id.cancel_assign) {
            this.dismiss();
        }
    }

    public void setAssigneedListener(WOActivityAssignListener listener) {
        changeListener = listener;
    }

    public interface WOActivityAssignListener {
        void onWorkOrderAssigned(String assigneeId, String comments);
    }

    public static WorkOrderAssignFragment newInstance(String dbaId) {
        WorkOrderAssignFragment fragment = new WorkOrderAssignFragment();
        Bundle bundle = new Bundle();
        bundle.putString(DBAID_ASSIGNMENT, dbaId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_assign_workorder,
                container, false);
        assigneeList = v.findViewById(R.id.workorder_user_assignes);
        YottaApplication app = (YottaApplication) requireActivity().getApplication();
        // Both start as the same value, so pressing Assign without tapping a row takes the
        // unchanged branch.
        assignedTo = assignedId = app.getCurrentWorkOrder().workAssignedTo;
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        comments = v.findViewById(R.id.assignee_comments);
        pb = v.findViewById(R.id.progress);
        assign = v.findViewById(R.id.assign);
        noData = v.findViewById(R.id.no_data_view);
        assign.setOnClickListener(this);
        v.findViewById(R.id.cancel_assign).setOnClickListener(this);
        getAssigneeList();
        return v;
    }

    private void getAssigneeList() {
        // Without arguments no request is sent and the list keeps its inflated state.
        if (getArguments() != null) {
            pb.setVisibility(View.VISIBLE);
            assigneeList.setVisibility(View.GONE);
            APIUtils.getAPIService().getWoEmployees(Utils.getTokenString(requireActivity()), getArguments().getString(DBAID_ASSIGNMENT))
                    .enqueue(new Callback<WorkOrderEmployeeResult>() {
                        @Override
                        public void onResponse(Call<WorkOrderEmployeeResult> call, Response<WorkOrderEmployeeResult> response) {
                            pb.setVisibility(View.GONE);
                            if (response.isSuccessful() && response.body() != null) {
                                userList = response.body().workOrderEmployees;
                                // The response may arrive after the dialog is detached, and the
                                // adapter needs an activity context, so an empty list and a
                                // missing activity both fall to the no-data view.
                                if (userList != null && userList.size() > 0 && getActivity() != null) {
                                    adapter = new AssigneeUserListAdapter(
                                            getActivity(), userList);
                                    // Highlights the existing assignee, not the current selection,
                                    // when the list first appears.
                                    adapter.setSelection(assignedTo);
                                    assigneeList.setAdapter(adapter);
                                    assigneeList.setOnItemClickListener(WorkOrderAssignFragment.this);
                                    assigneeList.setVisibility(View.VISIBLE);
                                } else {
                                    noData.setVisibility(View.VISIBLE);
                                    assign.setEnabled(false);
                                }
                            } else if (response.code() == 401) {
                                // For a 401 the re-login dialog shows only if the token has
                                // expired; unlike other errors, the no-data view stays hidden and
                                // Assign stays enabled.
                                if (getActivity() != null && ((AppCompactBaseActivity) requireActivity()).hasTokenExpired()) {
                                    ((AppCompactBaseActivity) requireActivity()).showReLoginDialog(getString(R.string.authorization_expired));
                                }
                            } else {
                                noData.setVisibility(View.VISIBLE);
                                assign.setEnabled(false);
                            }
                        }

                        @Override
                        public void onFailure(Call<WorkOrderEmployeeResult> call, Throwable t) {
                            // A network failure is shown the same way as an empty list.
                            pb.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                            assign.setEnabled(false);
                        }
                    });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {
        // Tapping the selected row clears the selection; this uses case-sensitive equals, unlike
        // the ignore-case comparisons in onClick.
        if (assignedId != null
                && assignedId.equals(userList.get(position).employeeId)) {
            assignedId = null;
        } else {
            assignedId = userList.get(position).employeeId;
        }
        if (adapter != null) {
            // Passes the new selection, possibly null, to the adapter and redraws the list so the
            // highlight follows it.
            adapter.setSelection(assignedId);
            adapter.notifyDataSetChanged();
        }
    }

}
