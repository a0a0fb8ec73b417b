/*
 * Carries a work order id with its assignee and notes.
 */
package com.sellador.android.model.workorder;

public class WorkOrderAssignmentModel {

    public long workOrderId;
    public String workAssignedTo;
    public String notes;
}
