package com.sellador.android.api.result;

import com.sellador.android.model.workorder.WorkOrder;

import java.util.List;

/**
 * Result sent by the workOrder endpoint
 *
 */

public class WorkOrderResult extends BaseResult {

    /**
     * This is shared by every work order list path and is null when "data" is absent.
     */
    public List<WorkOrder>
            data;

}
