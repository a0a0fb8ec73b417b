/*
 * One unit within a DBA, with tenant, contact and status details; toString returns unitNumber, so
 * the object prints as its number.
 */
package com.sellador.android.model.workorder;

public class Unit {

    public String unitId;
    public String unit;
    public String unitNumber;
    public String tenantName;
    public String petInformation;
    public String unitStatusId;
    public String phoneOrEmail;
    public String unitStatus;

    @Override
    public String toString() {
        return unitNumber;
    }
}
