/*
 * Room type within a move-out: id, description and name strings, its attribute list, a boolean
 * state and the dbaId.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;

import java.util.List;

public class MoveOutRoomType implements DbEntity<Object> {
    public String roomTypeId;

    public String description;
    public String roomType;

    public List<MoveOutRoomTypeAttributes> attributes;

    public boolean state;

    public String dbaId;



}
