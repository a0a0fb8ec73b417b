package com.sellador.android.model.permissions;

/**
 * this is a POJO class of PO Permissions
 */

public class PoPermissions {
    /*
    true -> user has permission to view PO modules.
    */
    public boolean view;
    /**
     * Set apart from view; both flags default to false.
     */
    public boolean approve;
}
