/*
 * Shows a dialog listing two work order request types and reports the tapped row to a listener.
 * onCreateView fills requestTypes and binds it to the list, and onItemClick reads the same array.
 * Position 0 is reported as id 1 "Resident" and position 1 as id 2 "Property", and then the dialog
 * closes. A caller must set the listener through setRequestSelectedListener before a row is
 * tapped.
 */
package com.sellador.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.sellador.android.R;
import com.sellador.android.adapters.WorkOrderRequestAdapter;

public class WorkOrderRequestTypeFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    private String[] requestTypes;
    private String attributeId;
    private TextView commentsTxt;
    private WoRequestSelectedListener selectedListener;

    public void setRequestSelectedListener(WoRequestSelectedListener selectedListener) {
        this.selectedListener = selectedListener;
    }

    public static WorkOrderRequestTypeFragment newInstance(){

        return new WorkOrderRequestTypeFragment();
    }
    public WorkOrderRequestTypeFragment() {
        super();

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // getDialog() is null when the fragment is embedded in a layout rather than shown as a
        // dialog, and in that case the window setup is skipped.
        if(getDialog() != null){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().getWindow().setWindowAnimations(R.style.AddCommentDialogAnimation);
        }
        // The order of this array fixes the ids sent in onItemClick, so reordering it changes
        // which id each label reports.
        requestTypes = new String[]{"Resident", "Property"};
        View view = inflater.inflate(R.layout.workorder_request_layout, container, false);
        ListView listView = view.findViewById(R.id.request_type_list);

        WorkOrderRequestAdapter adapter = new WorkOrderRequestAdapter(getActivity(), requestTypes);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedListener.requestTypeSelected(position + 1, requestTypes[position]);
        dismiss();
    }

    /**
     * Receives the one-based id and the label of the chosen type.
     */
    public interface WoRequestSelectedListener {
        void requestTypeSelected(int requestTypeId, String description);
    }
}
