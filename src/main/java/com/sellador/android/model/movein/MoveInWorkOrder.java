/*
 * Work order raised from a move-in checklist detail and storable through DbEntity; createdDate is
 * stamped from Utils.getCurrentTime() when the object is built.
 */
package com.sellador.android.model.movein;

import com.sellador.android.db.DbEntity;
import com.sellador.android.utils.Utils;

public class MoveInWorkOrder implements DbEntity<Object> {

    public String id;
    public String moveInCheckListDetailId;
    public int workOrderId;
    public int workOrderCategoryId;
    public String description;
    public String createdDate = Utils.getCurrentTime();
    public String workAssignedTo;

    /**
     * Copies only category, description, creation time and assignee, overwriting the new object's
     * own timestamp; id, detail id and workOrderId keep their defaults, so the copy is not linked
     * to any checklist row.
     */
    public MoveInWorkOrder getClonedWorkOrder() {

        MoveInWorkOrder newWorkOrder = new MoveInWorkOrder();
        newWorkOrder.workOrderCategoryId = workOrderCategoryId;
        newWorkOrder.description = description;
        newWorkOrder.createdDate = createdDate;
        newWorkOrder.workAssignedTo = workAssignedTo;
        return newWorkOrder;
    }
}
