package com.sellador.android.model.permissions;

/**
 * this is a POJO class of SupportTicket Permissions
 */

public class SupportTicketPermissions {

    /*
    true -> user has permission to view SupportTicket modules.
    */
    public boolean view;
    /**
     * Set apart from view; both flags default to false.
     */
    public boolean approve;
}
