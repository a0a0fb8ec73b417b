/*
 * Pairs a device token string with an integer platform id.
 */
package com.sellador.android.model;

public class DeviceTokenModel {
    public String deviceToken;
    public int platformId;

}
