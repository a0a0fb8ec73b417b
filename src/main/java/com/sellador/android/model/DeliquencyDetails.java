/*
 * Per-unit record whose amounts are strings; accountingPeriodId, balanceReason, finalBalance and
 * tenantUnitId share names and types with UpdateDeliquencyNotes.
 */
package com.sellador.android.model;

public class DeliquencyDetails {

    public String accountingPeriodId;
    public String unitNumber;
    public String applicantName;
    public String due;
    public String lateFee;
    public String balanceReason;
    public String finalBalance;
    public String tenantUnitId;

}
