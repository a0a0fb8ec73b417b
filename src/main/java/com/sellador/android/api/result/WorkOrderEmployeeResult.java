/*
 * Response wrapping the work-order employee list in workOrderEmployees.
 */
package com.sellador.android.api.result;

import com.sellador.android.model.workorder.WorkOrderEmployee;

import java.util.List;

public class WorkOrderEmployeeResult extends BaseResult{
    public List<WorkOrderEmployee> workOrderEmployees;
}
