/*
 * Groups the per-module permission objects for one profile.
 */
package com.sellador.android.model.permissions;

/**
 * this is a POJO class of all Permissions
 */

public class ProfilePermissions {
    public DeliquencyPermissions deliquencyPermissions;
    public PoPermissions pOPermissions;
    public TimeSheetPermissions timeSheetPermissions;
    public SupportTicketPermissions supportTicketPermissions;
    public MoveOutPermissions moveOutPermissions;
    /**
     * Only this member starts non-null; the other permission objects stay null until assigned.
     */
    public WorkOrderPermissions workOrderPermissions = new WorkOrderPermissions();
}
