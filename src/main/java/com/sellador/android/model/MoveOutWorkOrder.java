/*
 * Work order held by a move-out attribute; some fields are public, while required date, permission
 * and priority sit behind getters and setters, and entry notes and created date are set only by
 * the constructor or the clone. Each new instance stamps its creation time and NEW status, and
 * getClonedWorkOrder builds its copy from that starting point.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;
import com.sellador.android.enums.WorkOrderState;
import com.sellador.android.utils.Utils;

public class MoveOutWorkOrder implements DbEntity<Object> {

    public String workOrderId;
    private String requiredDate;
    public String description;
    public String notes;
    private String entryNotes;
    private String createdDate;
    public String workAssignedTo;
    public int workOrderStatusId;
    private int workOrderPermissionId;
    private int workOrderPriorityId;
    public int workOrderCategoryId;

    public String tenantName;
    public String unitNumber;
    public String id;



    /**
     * Stamps createdDate from Utils.getCurrentTime and sets the status id to the NEW state's
     * index, so every instance, clones included, starts in that state.
     */
    public MoveOutWorkOrder() {

        createdDate = Utils.getCurrentTime();
        workOrderStatusId = WorkOrderState.NEW.getIndex();
    }

    /**
     * Copies priority, permission, category, required date, description, entry notes, created date
     * and assignee into a new order; the id fields, notes, tenant name and unit number stay null,
     * the status stays NEW, and the constructor's createdDate is overwritten with this order's.
     */
    public MoveOutWorkOrder getClonedWorkOrder() {
        MoveOutWorkOrder moveOutWorkOrder = new MoveOutWorkOrder();
        moveOutWorkOrder.workOrderPriorityId = workOrderPriorityId;
        moveOutWorkOrder.workOrderPermissionId =workOrderPermissionId;
        moveOutWorkOrder.workOrderCategoryId = workOrderCategoryId;
        moveOutWorkOrder.requiredDate = requiredDate;
        moveOutWorkOrder.description = description;
        moveOutWorkOrder.entryNotes = entryNotes;
        moveOutWorkOrder.createdDate = createdDate;
        moveOutWorkOrder.workAssignedTo = workAssignedTo;
        return moveOutWorkOrder;
    }

    public String getRequiredDate() {
        return requiredDate;
    }

    public void setRequiredDate(String requiredDate) {
        this.requiredDate = requiredDate;
    }

    public int getWorkOrderPermissionId() {
        return workOrderPermissionId;
    }

    public void setWorkOrderPermissionId(int workOrderPermissionId) {
        this.workOrderPermissionId = workOrderPermissionId;
    }

    public int getWorkOrderPriorityId() {
        return workOrderPriorityId;
    }

    public void setWorkOrderPriorityId(int workOrderPriorityId) {
        this.workOrderPriorityId = workOrderPriorityId;
    }
}
