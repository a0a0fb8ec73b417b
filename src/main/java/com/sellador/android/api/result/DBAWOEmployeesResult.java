/*
 * Response wrapping the DBA work-order employee list in dBAWOEmployees.
 */
package com.sellador.android.api.result;

import com.sellador.android.model.workorder.DBAWOEmployee;

import java.util.List;

public class DBAWOEmployeesResult extends BaseResult{
    public List<DBAWOEmployee> dBAWOEmployees;
}
