package com.sellador.android.activities.movein;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.activities.BaseActivity;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.model.movein.MoveIn;
import com.sellador.android.model.movein.MoveInRoomType;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;
import com.sellador.android.model.movein.MoveInWorkOrder;
import com.sellador.android.model.workorder.DBAWOEmployee;
import com.sellador.android.model.workorder.WorkOrderCategories;
import com.sellador.android.model.workorder.WorkOrderEmployee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The work order of one move-in problem item, held in the application's moveInWorkOrder (null
 * opens an empty one): description, category and assignee. Save leaves the order there and
 * answers RESULT_OK; delete answers 101. "IS_EDIT_MODE" false shows it read only.
 */
public class MoveInWorkOrderActivity extends BaseActivity implements View.OnClickListener {

    private static final int DELETE_CAPTURE_WORKORDER = 101;

    private YottaApplication application;
    private MoveInWorkOrder workOrder;

    private EditText description;
    private Spinner category, assignee;

    private List<WorkOrderCategories> categories;
    private List<WorkOrderEmployee> employees;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attribute_work_order_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.work_order);

        application = (YottaApplication) getApplication();
        workOrder = application.getMoveInWorkOrder();
        boolean isEditMode = getIntent().getBooleanExtra("IS_EDIT_MODE", true);
        setAttributeSubtitle(getIntent().getStringExtra("moveOutAreaUnitAttributeId"));

        // A move-in work order has no priority, entry permission, required date or notes.
        findViewById(R.id.attribute_wo_move_out_fields).setVisibility(View.GONE);
        description = findViewById(R.id.attribute_wo_description);
        category = findViewById(R.id.attribute_wo_category);
        assignee = findViewById(R.id.attribute_wo_assignee);

        setCategories();
        setAssignees();
        showWorkOrder();

        View delete = findViewById(R.id.attribute_wo_delete);
        if (isEditMode) {
            findViewById(R.id.attribute_wo_save).setOnClickListener(this);
            delete.setOnClickListener(this);
            delete.setVisibility(workOrder == null ? View.GONE : View.VISIBLE);
        } else {
            description.setEnabled(false);
            category.setEnabled(false);
            assignee.setEnabled(false);
            findViewById(R.id.attribute_wo_buttons).setVisibility(View.GONE);
        }
    }

    private void setAttributeSubtitle(String attributeId) {
        MoveInRoomType area = application.getCurrentMoveInUnitArea();
        if (area == null || area.attributes == null) {
            return;
        }
        for (MoveInRoomTypeAttributes attribute : area.attributes) {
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

    /**
     * The cached employees of the move-in's property, after a first "not assigned" entry.
     */
    private void setAssignees() {
        employees = new ArrayList<>();
        MoveIn moveIn = application.getCurrentMoveIn();
        if (moveIn != null) {
            DBAWOEmployee dba = new WorkOrderController(this).getEmployeesForDBA(moveIn.dbaId);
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
        for (int i = 0; i < categories.size(); i++) {
            if (String.valueOf(workOrder.workOrderCategoryId).equals(categories.get(i).workOrderCategoryId)) {
                category.setSelection(i);
            }
        }
        for (int i = 0; i < employees.size(); i++) {
            if (employees.get(i).employeeId.equalsIgnoreCase(workOrder.workAssignedTo)) {
                assignee.setSelection(i + 1);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.attribute_wo_save:
                saveWorkOrder();
                break;
            case R.id.attribute_wo_delete:
                setResult(DELETE_CAPTURE_WORKORDER);
                finish();
                break;
            default:
                break;
        }
    }

    private void saveWorkOrder() {
        String text = description.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            shortToast(R.string.wo_enter_description);
            return;
        }
        if (workOrder == null) {
            workOrder = new MoveInWorkOrder();
        }
        workOrder.description = text;
        if (categories.size() > 0) {
            workOrder.workOrderCategoryId = Integer.parseInt(categories.get(category.getSelectedItemPosition()).workOrderCategoryId);
        }
        int assigneePosition = assignee.getSelectedItemPosition();
        workOrder.workAssignedTo = assigneePosition > 0 ? employees.get(assigneePosition - 1).employeeId : null;
        application.setMoveInWorkOrder(workOrder);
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
