/*
 * Move-out record with public fields: its room types, each holding attributes, the tenant and
 * unit, dbaId and dbaName, dates kept as long values, an optional move-in checklist, and flags for
 * checklist presence and readiness. Separate data, pictures and voice transmitted flags sit beside
 * the overall isTransmitted flag and transmittedDate.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;
import com.sellador.android.model.movein.MoveInCheckListInfo;

import java.util.List;

public class MoveOut implements DbEntity<Object> {

    public List<MoveOutRoomType > roomTypes;

    public String moveOutId;
    public long moveOutDate;
    public String tenantName;
    public String unitNumber;
    public String unitType;
    public MoveInCheckListInfo moveInCheckListInfo;
    public boolean isHavingCheckList;
    public String dbaId;

    public int moveOutstate;

    public boolean isTransmitted;
    public long transmittedDate;
    public String lastUpdatedBy;
    public String dbaName;

    public boolean isReadyToTransmit;

    public boolean isDataTransmited;
    public boolean  isPicturesTransmited;
    public boolean isVoiceTransmited  ;

    public double maxCleaningCharge;
    public double maxAmount;

}
