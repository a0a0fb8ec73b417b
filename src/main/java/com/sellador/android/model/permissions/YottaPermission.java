package com.sellador.android.model.permissions;

/**
 * this is a POJO class of Permissions
 */

public class YottaPermission {

    /*
    true -> user has permission to view.
    */
    public boolean view;
    /**
     * Independent of view; both flags default to false.
     */
    public boolean approve;
}
