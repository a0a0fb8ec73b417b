package com.sellador.android.model.permissions;

/**
 * this is a POJO class of Delinquency Permissions
 */

public class DeliquencyPermissions {

    /*
    true -> user has permission to view Deliquency modules.
    */
    public boolean view;
    /**
     * Separate from view, and both start false.
     */
    public boolean editNotes;
}
