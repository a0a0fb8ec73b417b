/*
 * Status change entry of a purchase order with a readable text form.
 */
package com.sellador.android.model;

import com.sellador.android.utils.Utils;

public class PurchaseOrderStatusHistory {
    public String purchaseOrderId;
    public String statusChangedDate;
    public String statusChangedBy;
    public String comments;
    public String oldStatus;
    public String status;

    /**
     * Prints old and new status, who changed it, the date passed through
     * Utils.getCompleteDateFromString, and the comments, one per line, ending with a blank line; a
     * null field prints as null.
     */
    @Override
    public String toString() {
        return String.format("Old Status : %s \nStatus : %s \nStatus Changed By : %s \nStatus Changed Date : %s \nComments : %s \n\n"
        ,oldStatus,status,statusChangedBy, Utils.getCompleteDateFromString(statusChangedDate),comments);
    }
}
