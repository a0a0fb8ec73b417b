package com.sellador.android.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.sellador.android.R;
import com.sellador.android.YottaApplication;
import com.sellador.android.controllers.WorkOrderController;
import com.sellador.android.fragments.MoveOutAreaDetailsFragment;
import com.sellador.android.model.workorder.DBAWOEmployee;
import com.sellador.android.model.workorder.WorkOrderCategories;
import com.sellador.android.model.workorder.WorkOrderEmployee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * What the work-order screens of a move-out attribute and of a move-in item share: the
 * description, category and assignee of attribute_work_order_layout. Save answers RESULT_OK,
 * delete DELETE_CAPTURE_WORKORDER; "IS_EDIT_MODE" false shows the order read only.
 */
public abstract class AttributeWorkOrderActivity extends BaseActivity implements View.OnClickListener {

    protected YottaApplication application;
    protected EditText description;
    protected Spinner category, assignee;

    private List<WorkOrderCategories> categories;
    private List<WorkOrderEmployee> employees;

    /**
     * The property whose cached employees may be assigned.
     */
    protected abstract String getDbaId();

    /**
     * Stores the edited order where the caller reads it; the description is not empty, the
     * category null when none is cached.
     */
    protected abstract void saveWorkOrder(String text, Integer categoryId, String assigneeId);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attribute_work_order_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.work_order);
        application = (YottaApplication) getApplication();
        description = findViewById(R.id.attribute_wo_description);
        category = findViewById(R.id.attribute_wo_category);
        assignee = findViewById(R.id.attribute_wo_assignee);
        setCategories();
        setAssignees();
    }

    /**
     * Wires save and delete (delete only for an existing order), or disables the given fields
     * and hides the buttons.
     */
    protected void setEditMode(boolean hasWorkOrder, View... fields) {
        View delete = findViewById(R.id.attribute_wo_delete);
        if (getIntent().getBooleanExtra("IS_EDIT_MODE", true)) {
            findViewById(R.id.attribute_wo_save).setOnClickListener(this);
            delete.setOnClickListener(this);
            delete.setVisibility(hasWorkOrder ? View.VISIBLE : View.GONE);
        } else {
            for (View field : fields) {
                field.setEnabled(false);
            }
            findViewById(R.id.attribute_wo_buttons).setVisibility(View.GONE);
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
     * The cached employees of the property, after a first "not assigned" entry.
     */
    private void setAssignees() {
        employees = new ArrayList<>();
        String dbaId = getDbaId();
        if (dbaId != null) {
            DBAWOEmployee dba = new WorkOrderController(this).getEmployeesForDBA(dbaId);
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

    protected ArrayAdapter<String> getSpinnerAdapter(List<String> names) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    protected void showCommonFields(String text, int categoryId, String assigneeId) {
        description.setText(text);
        for (int i = 0; i < categories.size(); i++) {
            if (String.valueOf(categoryId).equals(categories.get(i).workOrderCategoryId)) {
                category.setSelection(i);
            }
        }
        for (int i = 0; i < employees.size(); i++) {
            if (employees.get(i).employeeId.equalsIgnoreCase(assigneeId)) {
                assignee.setSelection(i + 1);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.attribute_wo_save:
                save();
                break;
            case R.id.attribute_wo_delete:
                setResult(MoveOutAreaDetailsFragment.DELETE_CAPTURE_WORKORDER);
                finish();
                break;
            default:
                break;
        }
    }

    private void save() {
        String text = description.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            shortToast(R.string.wo_enter_description);
            return;
        }
        Integer categoryId = categories.size() > 0
                ? Integer.valueOf(categories.get(category.getSelectedItemPosition()).workOrderCategoryId) : null;
        int assigneePosition = assignee.getSelectedItemPosition();
        saveWorkOrder(text, categoryId, assigneePosition > 0 ? employees.get(assigneePosition - 1).employeeId : null);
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
