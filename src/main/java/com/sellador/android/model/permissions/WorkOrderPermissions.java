package com.sellador.android.model.permissions;

/**
 * this is a POJO class of WorkOrder Permissions
 */

public class WorkOrderPermissions{

    /*
    To view the my work orders list
    */
    public boolean myWorkOrders;

    /*
    To use feature create a Work order
    */
    public boolean createWorkOrder;

    /*
    To assign work orders to other people
    */
    public boolean assignWorkOrders;

    /*
    Close Work Order
    */
    public boolean closeWorkOrder;

    /*
    To upload a work order before its pictures
    */
    public boolean allowUploadWorkOrderbeforePics;
}
