/*
 * One work order category with its description and display order.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

public class WorkOrderCategories implements DbEntity<Object> {
    public String description;
    public String workOrderCategoryId;
    public int displayOrder;
}
