/*
 * Public-field record of app-wide settings held by a Profile: application id and name,
 * per-platform version strings with force-update flags, and storage bucket settings; it implements
 * DbEntity with Object as its type argument.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;

public class ApplicationEssentials implements DbEntity<Object>  {

    public int ApplicationEssentialId;
    public int ApplicationId;
    public String ApplicationName;
    public String androidVersion;
    public String iosVersion;
    public String awsAccessKey;
    public String awsSecretKey;
    public String bucketName;
    public boolean isAndroidForceUpdate;
    public boolean isIOSForceUpdate;


}
