/*
 * Summary of one move-in checklist; ids are strings, and only the move-in date is a long.
 */
package com.sellador.android.model.movein;

public class MoveInMeta {

    public String moveInCheckListId;
    public String tenantUnitId;
    public String tenantName;
    public String dbaId;
    public String dbaName;
    public String unitDetails;
    public String unitNumber;
    public long moveInDate;
    public String checkListStatusId;
}
