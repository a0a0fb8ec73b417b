package com.sellador.android.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.adapters.PrioritiesListAdapter;
import com.sellador.android.enums.WorkOrderPermissions;
import com.sellador.android.enums.WorkOrderPriorities;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.model.MoveOutWorkOrder;
import com.sellador.android.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The work order of one move-out attribute, held in the application's moWorkOrder (null opens an
 * empty one); besides description, category and assignee it has notes, priority, entry
 * permission and a required date.
 */
public class MoveOutWorkOrderActivity extends AttributeWorkOrderActivity {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private MoveOutWorkOrder workOrder;

    private EditText notes;
    private Spinner priority, entryPermission;
    private TextView requiredDate;
    private PrioritiesListAdapter prioritiesAdapter;
    private String requiredDateValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        workOrder = application.getMoWorkOrder();
        setAttributeSubtitle(getIntent().getStringExtra("moveOutAreaUnitAttributeId"));

        notes = findViewById(R.id.attribute_wo_notes);
        priority = findViewById(R.id.attribute_wo_priority);
        entryPermission = findViewById(R.id.attribute_wo_entry_permission);
        requiredDate = findViewById(R.id.attribute_wo_required_date);

        prioritiesAdapter = new PrioritiesListAdapter(this);
        priority.setAdapter(prioritiesAdapter);
        setEntryPermissions();
        showWorkOrder();

        requiredDate.setOnClickListener(this);
        setEditMode(workOrder != null, description, notes, category, priority, entryPermission, assignee, requiredDate);
    }

    @Override
    protected String getDbaId() {
        MoveOut moveOut = application.getCurrentMoveOut();
        return moveOut == null ? null : moveOut.dbaId;
    }

    private void setAttributeSubtitle(String attributeId) {
        MoveOutRoomType area = application.getCurrentMOUnitArea();
        if (area == null || area.attributes == null) {
            return;
        }
        for (MoveOutRoomTypeAttributes attribute : area.attributes) {
            if (attribute.attributeId.equalsIgnoreCase(attributeId)) {
                getSupportActionBar().setSubtitle(attribute.description);
            }
        }
    }

    private void setEntryPermissions() {
        List<String> names = new ArrayList<>();
        for (WorkOrderPermissions permission : WorkOrderPermissions.values()) {
            names.add(getString(permission.getStringId()));
        }
        entryPermission.setAdapter(getSpinnerAdapter(names));
    }

    private void showWorkOrder() {
        if (workOrder == null) {
            return;
        }
        showCommonFields(workOrder.description, workOrder.workOrderCategoryId, workOrder.workAssignedTo);
        notes.setText(workOrder.notes);
        int priorityPosition = prioritiesAdapter.getPositionForId(workOrder.getWorkOrderPriorityId());
        if (priorityPosition >= 0) {
            priority.setSelection(priorityPosition);
        }
        WorkOrderPermissions[] permissions = WorkOrderPermissions.values();
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].getIndex() == workOrder.getWorkOrderPermissionId()) {
                entryPermission.setSelection(i);
            }
        }
        requiredDateValue = workOrder.getRequiredDate();
        requiredDate.setText(Utils.getFormatedDate(requiredDateValue, "MM/dd/yyyy", DATE_PATTERN));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.attribute_wo_required_date) {
            pickRequiredDate();
        } else {
            super.onClick(view);
        }
    }

    private void pickRequiredDate() {
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
                requiredDateValue = String.format(Locale.ENGLISH, "%04d-%02d-%02dT00:00:00", year, month + 1, dayOfMonth);
                requiredDate.setText(Utils.getFormatedDate(requiredDateValue, "MM/dd/yyyy", DATE_PATTERN));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    protected void saveWorkOrder(String text, Integer categoryId, String assigneeId) {
        if (workOrder == null) {
            workOrder = new MoveOutWorkOrder();
        }
        workOrder.description = text;
        workOrder.notes = notes.getText().toString().trim();
        if (categoryId != null) {
            workOrder.workOrderCategoryId = categoryId;
        }
        workOrder.setWorkOrderPriorityId(((WorkOrderPriorities) priority.getSelectedItem()).getIndex());
        workOrder.setWorkOrderPermissionId(WorkOrderPermissions.values()[entryPermission.getSelectedItemPosition()].getIndex());
        workOrder.setRequiredDate(requiredDateValue);
        workOrder.workAssignedTo = assigneeId;
        MoveOut moveOut = application.getCurrentMoveOut();
        if (moveOut != null) {
            workOrder.tenantName = moveOut.tenantName;
            workOrder.unitNumber = moveOut.unitNumber;
        }
        application.setMoWorkOrder(workOrder);
    }
}
