package com.sellador.android.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.adapters.PrioritiesListAdapter;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.enums.WorkOrderPermissions;
import com.sellador.android.enums.WorkOrderPriorities;
import com.sellador.android.fragments.MoveOutAreaDetailsFragment;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.model.MoveOutWorkOrder;
import com.sellador.android.model.workorder.DBAWOEmployee;
import com.sellador.android.model.workorder.WorkOrderCategories;
import com.sellador.android.model.workorder.WorkOrderEmployee;
import com.sellador.android.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The work order of one move-out attribute, held in the application's moWorkOrder (null opens an
 * empty one). Save leaves the order there and answers RESULT_OK; delete answers
 * DELETE_CAPTURE_WORKORDER. "IS_EDIT_MODE" false shows it read only.
 */
public class MoveOutWorkOrderActivity extends BaseActivity implements View.OnClickListener {

    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    private YottaApplication application;
    private MoveOutWorkOrder workOrder;

    private EditText description, notes;
    private Spinner category, priority, entryPermission, assignee;
    private TextView requiredDate;
    private PrioritiesListAdapter prioritiesAdapter;
    private String requiredDateValue;

    private List<WorkOrderCategories> categories;
    private List<WorkOrderEmployee> employees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attribute_work_order_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.work_order);

        application = (YottaApplication) getApplication();
        workOrder = application.getMoWorkOrder();
        boolean isEditMode = getIntent().getBooleanExtra("IS_EDIT_MODE", true);
        setAttributeSubtitle(getIntent().getStringExtra("moveOutAreaUnitAttributeId"));

        description = findViewById(R.id.attribute_wo_description);
        notes = findViewById(R.id.attribute_wo_notes);
        category = findViewById(R.id.attribute_wo_category);
        priority = findViewById(R.id.attribute_wo_priority);
        entryPermission = findViewById(R.id.attribute_wo_entry_permission);
        assignee = findViewById(R.id.attribute_wo_assignee);
        requiredDate = findViewById(R.id.attribute_wo_required_date);

        setCategories();
        prioritiesAdapter = new PrioritiesListAdapter(this);
        priority.setAdapter(prioritiesAdapter);
        setEntryPermissions();
        setAssignees();
        showWorkOrder();

        View delete = findViewById(R.id.attribute_wo_delete);
        if (isEditMode) {
            requiredDate.setOnClickListener(this);
            findViewById(R.id.attribute_wo_save).setOnClickListener(this);
            delete.setOnClickListener(this);
            delete.setVisibility(workOrder == null ? View.GONE : View.VISIBLE);
        } else {
            description.setEnabled(false);
            notes.setEnabled(false);
            category.setEnabled(false);
            priority.setEnabled(false);
            entryPermission.setEnabled(false);
            assignee.setEnabled(false);
            findViewById(R.id.attribute_wo_buttons).setVisibility(View.GONE);
        }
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

    /**
     * The categories cached by the home screens, in their display order.
     */
    private void setCategories() {
        categories = new WorkOrderController(this).getAllWorkOrderCategories();
        if (categories == null) {
            categories = new ArrayList<>();
        }
        Collections.sort(categories, new Comparator<WorkOrderCategories>() {
            @Override
            public int compare(WorkOrderCategories first, WorkOrderCategories second) {
                return first.displayOrder - second.displayOrder;
            }
        });
        List<String> names = new ArrayList<>();
        for (WorkOrderCategories workOrderCategory : categories) {
            names.add(workOrderCategory.description);
        }
        category.setAdapter(getSpinnerAdapter(names));
    }

    private void setEntryPermissions() {
        List<String> names = new ArrayList<>();
        for (WorkOrderPermissions permission : WorkOrderPermissions.values()) {
            names.add(getString(permission.getStringId()));
        }
        entryPermission.setAdapter(getSpinnerAdapter(names));
    }

    /**
     * The cached employees of the move-out's property, after a first "not assigned" entry.
     */
    private void setAssignees() {
        employees = new ArrayList<>();
        MoveOut moveOut = application.getCurrentMoveOut();
        if (moveOut != null) {
            DBAWOEmployee dba = new WorkOrderController(this).getEmployeesForDBA(moveOut.dbaId);
            if (dba != null && dba.assigneeList != null) {
                employees.addAll(dba.assigneeList);
            }
        }
        List<String> names = new ArrayList<>();
        names.add(getString(R.string.wo_not_assigned));
        for (WorkOrderEmployee employee : employees) {
            names.add(employee.employeeName);
        }
        assignee.setAdapter(getSpinnerAdapter(names));
    }

    private ArrayAdapter<String> getSpinnerAdapter(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void showWorkOrder() {
        if (workOrder == null) {
            return;
        }
        description.setText(workOrder.description);
        notes.setText(workOrder.notes);
        for (int i = 0; i < categories.size(); i++) {
            if (String.valueOf(workOrder.workOrderCategoryId).equals(categories.get(i).workOrderCategoryId)) {
                category.setSelection(i);
            }
        }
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
        for (int i = 0; i < employees.size(); i++) {
            if (employees.get(i).employeeId.equalsIgnoreCase(workOrder.workAssignedTo)) {
                assignee.setSelection(i + 1);
            }
        }
        requiredDateValue = workOrder.getRequiredDate();
        requiredDate.setText(Utils.getFormatedDate(requiredDateValue, "MM/dd/yyyy", DATE_PATTERN));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.attribute_wo_required_date:
                pickRequiredDate();
                break;
            case R.id.attribute_wo_save:
                saveWorkOrder();
                break;
            case R.id.attribute_wo_delete:
                setResult(MoveOutAreaDetailsFragment.DELETE_CAPTURE_WORKORDER);
                finish();
                break;
            default:
                break;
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

    private void saveWorkOrder() {
        String text = description.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            shortToast(R.string.wo_enter_description);
            return;
        }
        if (workOrder == null) {
            workOrder = new MoveOutWorkOrder();
        }
        workOrder.description = text;
        workOrder.notes = notes.getText().toString().trim();
        if (categories.size() > 0) {
            workOrder.workOrderCategoryId = Integer.parseInt(categories.get(category.getSelectedItemPosition()).workOrderCategoryId);
        }
        workOrder.setWorkOrderPriorityId(((WorkOrderPriorities) priority.getSelectedItem()).getIndex());
        workOrder.setWorkOrderPermissionId(WorkOrderPermissions.values()[entryPermission.getSelectedItemPosition()].getIndex());
        workOrder.setRequiredDate(requiredDateValue);
        int assigneePosition = assignee.getSelectedItemPosition();
        workOrder.workAssignedTo = assigneePosition > 0 ? employees.get(assigneePosition - 1).employeeId : null;
        MoveOut moveOut = application.getCurrentMoveOut();
        if (moveOut != null) {
            workOrder.tenantName = moveOut.tenantName;
            workOrder.unitNumber = moveOut.unitNumber;
        }
        application.setMoWorkOrder(workOrder);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
