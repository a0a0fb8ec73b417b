/*
 * Saves room-type templates under a DBA and answers whether a DBA has any stored.
 */
package com.sellador.android.controllers;

import android.content.Context;

import com.sellador.android.model.RoomType;

import java.util.List;

public class PropertyController extends DbController {
	public PropertyController(Context context) {
		super(context);
	}

	public void savePropertyAttributes(List<RoomType> roomTypes, String dbaId) {

		// The dbaId is stamped on every room type so getRoomTypesForProperty finds them. When
		// dbaId is null, each keeps the dbaId it already had.
		if (dbaId != null) {
			for (RoomType unitArea : roomTypes) {
				unitArea.dbaId = dbaId;
			}
		}
		dbService.save(roomTypes);

	}

	public List<RoomType> getRoomTypesForProperty(String dbaId) {
		return dbService.getResultsById(RoomType.class, "dbaId", dbaId);
	}

	/**
	 * True only for a non-null, non-empty list.
	 */
	public boolean hasRoomTypesForDba(String dbaId) {
		List<RoomType> roomTypes = getRoomTypesForProperty(dbaId);
		boolean hasRoomList = false;
		if (roomTypes != null && roomTypes.size() > 0) {
			hasRoomList = true;
		}
		return hasRoomList;
	}

	public void deleteAllRooms() {
		dbService.delete(RoomType.class);
	}

}
