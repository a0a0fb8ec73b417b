package com.sellador.android.model.permissions;

/**
 * this is a POJO class of MoveOut Permissions
 */

public class MoveOutPermissions {

    /*
    true -> user has permission to view MoveOut modules.
    */
    public boolean view;
    public boolean process;

    /**
     * Data, voice and pictures each have a from/to time pair and auto/wifi flags; all start at 0
     * or false.
     */
    public int dataFromTime;
    public int dataToTime;
    public boolean dataAuto;
    public boolean dataWifi;

    public int voiceFromTime;
    public int voiceToTime;
    public boolean voiceAuto;
    public boolean voiceWifi;

    public int picturesFromTime;
    public int picturesToTime;
    public boolean picturesAuto;
    public boolean picturesWifi;
}
