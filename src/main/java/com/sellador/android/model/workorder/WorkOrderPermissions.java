/*
 * Permission option with a description, numeric id and display order.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

public class WorkOrderPermissions implements DbEntity<Object> {

    public String description;
    public int workOrderPermissionId;
    public int displayOrder;
}
