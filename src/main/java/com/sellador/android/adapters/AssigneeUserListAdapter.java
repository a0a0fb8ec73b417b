package com.sellador.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sellador.android.R;
import com.sellador.android.model.workorder.WorkOrderEmployee;

import java.util.List;

/**
 * Employees a work order can be assigned to, one name per row. The row of the selected employee
 * carries a tick; the caller changes the selection and refreshes the list.
 */
public class AssigneeUserListAdapter extends BaseAdapter {

    private List<WorkOrderEmployee> employees;
    private LayoutInflater inflater;
    /**
     * employeeId of the ticked row, compared ignoring case; null ticks none.
     */
    private String selectedId;

    public AssigneeUserListAdapter(Context context, List<WorkOrderEmployee> employees) {
        this.employees = employees;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSelection(String employeeId) {
        this.selectedId = employeeId;
    }

    @Override
    public int getCount() {
        return employees.size();
    }

    @Override
    public WorkOrderEmployee getItem(int position) {
        return employees.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wo_list_adapter_item, parent, false);
        }
        WorkOrderEmployee employee = getItem(position);
        TextView name = (TextView) convertView.findViewById(R.id.wo_item);
        name.setText(employee.employeeName);
        boolean selected = selectedId != null && selectedId.equalsIgnoreCase(employee.employeeId);
        name.setCompoundDrawablesWithIntrinsicBounds(0, 0, selected ? R.drawable.tick_mark : 0, 0);
        return convertView;
    }
}
