/*
 * Carries accountingPeriodId, balanceReason, finalBalance and tenantUnitId, all as strings.
 */
package com.sellador.android.model;

public class UpdateDeliquencyNotes {

    public String accountingPeriodId;
    public String balanceReason;
    public String finalBalance;
    public String tenantUnitId;


}
