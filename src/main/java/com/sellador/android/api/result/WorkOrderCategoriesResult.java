/*
 * Work-order category list response; items arrive in workOrderCategories.
 */
package com.sellador.android.api.result;

import com.sellador.android.model.workorder.WorkOrderCategories;

import java.util.List;

public class WorkOrderCategoriesResult extends BaseResult {
    public List<WorkOrderCategories> workOrderCategories;
}
