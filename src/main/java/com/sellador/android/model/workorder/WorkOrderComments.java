/*
 * One comment on a work order, with the author's numeric id, display name and entry date.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

public class WorkOrderComments implements DbEntity<Object> {
    public int workOrderCommentId;
    public int workOrderId;
    public String comments;
    public int enteredBy;
    public String enteredByName;
    public String enteredDate;
}
