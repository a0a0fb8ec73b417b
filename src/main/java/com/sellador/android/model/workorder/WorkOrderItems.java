/*
 * One item line on a work order: quantity, unit price and stored total, item identity, debit
 * account, add and delete flags, and audit fields.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

public class WorkOrderItems implements DbEntity<Object> {

    public String workOrderId;
    public int quantity;
    public double price;
    /**
     * Not computed in this class; getSampleitems in WorkOrder sets it to quantity times price.
     */
    public double totalPrice;

    public boolean isNew;
    public boolean isDelete;
    public String debitChartOfAccountId;

    //Item properties
    public String itemId;
    public String description;

    //Audit properties
    public String lastUpdatedBy;
    public String lastUpdatedDate;
    public String workOrderItemId;

}
