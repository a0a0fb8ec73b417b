/*
 * Attribute of a room type: id and description, integer default charges for replacement, cleaning
 * and repair, and a flag per charge saying whether it may be edited; MoveOutRoomTypeAttributes
 * repeats these fields.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;

public class RoomTypeAttributes implements DbEntity<Object> {
    public String attributeId;
    public String description;
    public int defaultReplacementCharge;
    public int defaultCleaningCharge;
    public int defaultRepairCharge;
    public boolean isRepairChargeEditable;
    public boolean isReplacementChargeEditable;
    public boolean isCleaningChargeEditable;
}
