/*
 * Holds one unit's move-in record: tenant, DBA and unit details, move-in and transmit times as
 * longs, signatures, flags showing which parts (data, pictures, voice) were sent, and room types
 * with their checklist attributes.
 */
package com.sellador.android.model.movein;

import java.util.List;

public class MoveIn {

    public String moveInId;
    public String dbaId;
    public String dbaName;
    public String tenantName;
    public String lastUpdatedBy;
    public String unitDetails;
    public String unitNumber;
    public String tenantUnitId;
    public long moveInDate;

    /**
     * Starts true, so a new record is editable until code clears it.
     */
    public boolean isDataEditable = true;
    public boolean isAgreed;
    public boolean isDataTransmited;
    public boolean isPicturesTransmited;
    public boolean isVoiceTransmited;
    public boolean isReadyToTransmit;
    public boolean isTransmitted;
    public long transmittedDate;
    public String tenantSignature;
    public String residentSignature;
    public String unitType;

    public List<MoveInRoomType> roomTypes;

    /**
     * Stores the caller's list itself rather than a copy.
     */
    public void setMoveInAttributes(List<MoveInRoomType> roomTypes) {
        this.roomTypes = roomTypes;
    }
}
