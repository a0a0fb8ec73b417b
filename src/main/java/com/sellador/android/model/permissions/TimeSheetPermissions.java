package com.sellador.android.model.permissions;

/**
 * this is a POJO class of TimeSheet Permissions
 */

public class TimeSheetPermissions {

    /*
    true -> user has permission to view TimeSheet modules.
    */
    public boolean view;
    /**
     * Set apart from view; both flags start false.
     */
    public boolean approve;
}
