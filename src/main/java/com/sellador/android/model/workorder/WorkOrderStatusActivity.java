/*
 * One status change in a work order's history: who made it and when, the old and new status ids
 * and names, and any comments.
 */
package com.sellador.android.model.workorder;

public class WorkOrderStatusActivity {

    public int workOrderActivityId;
    public int workOrderId;
    public int statusChangedBy;
    public String statusChangedByName;
    public int workOrderStatusId;
    public String comments;
    public String statusChangedDate;
    public int oldStatusId;
    public String oldStatus;
    public String currentStatus;
}
