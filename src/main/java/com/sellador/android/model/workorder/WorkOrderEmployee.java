/*
 * Employee id and name pair, used in DBAWOEmployee assignee lists.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

public class WorkOrderEmployee implements DbEntity<Object> {

    public String employeeId;
    public String employeeName;
}
