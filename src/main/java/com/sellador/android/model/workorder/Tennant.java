/*
 * Applicant linked to a tenant unit, with contact, pet details and a primary flag.
 */
package com.sellador.android.model.workorder;

public class Tennant {

    public String tenantUnitId;
    public String phoneorEmail;
    public String petInformation;
    public String applicantName;
    public String applicantId;
    public boolean isPrimary;

}
