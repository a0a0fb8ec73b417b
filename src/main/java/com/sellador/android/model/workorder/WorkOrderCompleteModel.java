/*
 * Carries a work order id with its finish date and time.
 */
package com.sellador.android.model.workorder;

public class WorkOrderCompleteModel {

    public long workOrderId;
    public String workFinishedDate;
    public String workFinishedTime;
}
