/*
 * Describes one room type for a DBA, with an on/off state and its checklist attributes.
 */
package com.sellador.android.model.movein;

import java.util.List;

public class MoveInRoomType {

    public String dbaId;
    public String roomTypeId;
    public String roomType;
    public String description;
    public boolean state;
    public List<MoveInRoomTypeAttributes> attributes;
}
