/*
 * Room type with id, description, its RoomTypeAttributes list and the dbaId it belongs to.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;

import java.util.List;

public class RoomType implements DbEntity<Object> {
    public String roomTypeId;

    public String description;

    public List<RoomTypeAttributes> attributes;

    public String dbaId;

}
