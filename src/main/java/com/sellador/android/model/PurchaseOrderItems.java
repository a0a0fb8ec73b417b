/*
 * Line item of a purchase order: spent, available and budget amounts are doubles, while price and
 * totalItemPrice are strings.
 */
package com.sellador.android.model;

public class PurchaseOrderItems {
    public String purchaseOrderItemId;
    public String unitType;
    public String unitNumber;
    public String description;
    public double spentAmount;
    public double availableAmount;
    public double budgetAmount;
    public int quantity;
    public String price;
    public String totalItemPrice;

}
