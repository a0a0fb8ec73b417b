/*
 * Single work-order detail response; the order arrives in data.
 */
package com.sellador.android.api.result;

import com.sellador.android.model.workorder.WorkOrder;

public class WorkOrderDetailsResult extends BaseResult {
    public WorkOrder data;
}
