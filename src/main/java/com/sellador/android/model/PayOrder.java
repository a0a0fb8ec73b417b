/*
 * Purchase order record: ids, text fields and vendor, with the total, available, used and budgeted
 * amounts held as strings, dates as long values, and its line items and status history as lists.
 */
package com.sellador.android.model;

import java.util.List;

public class PayOrder {

    public String purchaseOrderId;
    public String dbaId;
    public String description;
    public String notes;
    public String vendorName;
    public String totalPOAmount;
    public String available;
    public String used;
    public String budgeted;
    public int PurchaseOrderStatusId;
    public String createdBy;
    public String dbaName;
    public long requiredDate;
    public long createdDate;
    public List<PurchaseOrderItems> purchaseOrderItems;
    public List<PurchaseOrderStatusHistory> purchaseOrderStatusHistory;
}
