/*
 * User profile record: ids, name and pin, the application essentials and permission sets, a
 * default dba id, first-time and COVID19 alert flags, a last-updated time as long, and its
 * Property list in dbas.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;
import com.sellador.android.model.permissions.ProfilePermissions;

import java.util.List;

public class Profile implements DbEntity<Object> {
    public String userId;
    public String name;
    public String pin;
    public String employeeId;
    public ApplicationEssentials applicationEssentials;
    public ProfilePermissions profilePermissions;
    public String defaultDBAId;
    public boolean isFirstTime;
    public long lastUpdatedDate;
    public List<Property> dbas;

    public boolean showCOVID19Alert;


}
