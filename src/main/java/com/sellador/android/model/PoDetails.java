/*
 * Purchase order id and comments with the new StatusId beside oldStatusId.
 */
package com.sellador.android.model;

public class PoDetails {

    public String PurchaseOrderId;
    public String Comments;
    public int StatusId;
    public int oldStatusId;
}
