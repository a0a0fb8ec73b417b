/*
 * Carries a work order id, as a string, with its start date and time.
 */
package com.sellador.android.model.workorder;

public class WorkOrderInprogressModel {

    public String workStartedTime;
    public String workStartedDate;
    public String workOrderId;

}
