/*
 * Keeps the local move-out store in step with the server's list and manages stored move-outs
 * through dbService, which comes from DbController. On sync, a server move-out is saved only when
 * it is new or is a history entry whose date changed. It is saved as OPEN, with attributes built
 * from stored room-type templates. Local move-outs of the same DBA that are missing from the
 * server list are then deleted with their media files, unless they are history or already
 * transmitted. The rest are lookups by id, state and DBA.
 */
package com.sellador.android.controllers;

import android.content.Context;
import android.util.Log;

import com.sellador.android.enums.MoveInAttributeState;
import com.sellador.android.enums.MoveOutType;
import com.sellador.android.model.ImageAttachments;
import com.sellador.android.model.MoveOut;
import com.sellador.android.model.MoveOutRoomType;
import com.sellador.android.model.MoveOutRoomTypeAttributes;
import com.sellador.android.model.RoomType;
import com.sellador.android.model.RoomTypeAttributes;
import com.sellador.android.model.movein.MoveInRoomTypeAttributes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoveoutController extends DbController {

	private static final String TAG = MoveoutController.class.getSimpleName();

	public MoveoutController(Context context) {
		super(context);
	}

	/**
	 * The lock is reentrant, so insertMoveOutList can call this while it already holds it.
	 */
	public synchronized void saveMoveOut(MoveOut moveOut) {
		dbService.save(moveOut);
	}

	/**
	 * A local copy is overwritten only when it is HISTORY and its moveOutDate differs. Example: a
	 * local HISTORY copy with the same date is skipped and keeps its data; with a new date it is
	 * reopened with fresh attributes.
	 */
	public synchronized void insertMoveOutList(List<MoveOut> moveOuts) {
		for (MoveOut moveOut : moveOuts) {
			MoveOut dbMoveOut = getMoveOut(moveOut.moveOutId);
			if (dbMoveOut == null
					|| (dbMoveOut.moveOutstate == MoveOutType.HISTORY && dbMoveOut.moveOutDate != moveOut.moveOutDate)) {

				for (MoveOutRoomType moveOutRoomType : moveOut.roomTypes) {
					// Room types for this DBA must already be stored; otherwise each room gets an
					// empty attribute list.
					moveOutRoomType.attributes = getRoomTypeAttributes(
							moveOut, moveOutRoomType.roomTypeId);
				}
				moveOut.moveOutstate = MoveOutType.OPEN;
				saveMoveOut(moveOut);

			}
		}
		removeObsoleteMoveouts(moveOuts);
	}

	/**
	 * The DBA is taken from the first server move-out, so every entry is assumed to share it. An
	 * empty list deletes nothing.
	 */
	private void removeObsoleteMoveouts(List<MoveOut> moveOuts) {
		if (moveOuts.size() > 0) {
			List<MoveOut> dbaMoveOuts = getDbaMoveOuts(moveOuts.get(0).dbaId);
			List<MoveOut> obsoleteDBMoveOutList = new ArrayList<MoveOut>();
			for (MoveOut moveOut : dbaMoveOuts) {
				if (moveOut.moveOutstate != MoveOutType.HISTORY
						&& !moveOut.isDataTransmited)
					obsoleteDBMoveOutList.add(moveOut);
			}

			for (MoveOut dbmoveOut : obsoleteDBMoveOutList) {
				// Ids are matched case-insensitively.
				if (!isDbMoInServer(moveOuts, dbmoveOut)) {
					if (dbmoveOut.moveOutstate != MoveOutType.HISTORY) {
						deleteMoveoutFiles(dbmoveOut);
						dbService.deleteObject(dbmoveOut);
					}
				}
			}
		}
	}

	/**
	 * Deletes every non-history, untransmitted move-out of the DBA without checking the server,
	 * together with its files.
	 */
	public void removeObsoleteDBAMoveouts(String dbaId) {
		List<MoveOut> obsoleteMoveouts = getDbaMoveOuts(dbaId);
		for (MoveOut moveOut : obsoleteMoveouts) {
			if (moveOut.moveOutstate != MoveOutType.HISTORY && !moveOut.isDataTransmited) {
				deleteMoveoutFiles(moveOut);
				dbService.deleteObject(moveOut);
			}
		}
	}

	/**
	 * Null or empty paths are ignored, and the result of delete is not checked.
	 */
	private void deletefile(String path) {
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists())
				file.delete();
		}
	}

	/**
	 * roomTypes must be non-null; null attribute or attachment lists are skipped.
	 */
	private void deleteMoveoutFiles(MoveOut moveOut) {
		for (MoveOutRoomType roomType : moveOut.roomTypes) {
			if (roomType.attributes != null) {
				for (MoveOutRoomTypeAttributes attributes : roomType.attributes) {

					if (attributes.imageAttachments != null) {
						for (ImageAttachments imageAttachment : attributes.imageAttachments) {
							if (imageAttachment.attributeImagePath != null)
								Log.d(TAG, "deleteMoveoutFiles Image "
										+ imageAttachment.attributeImagePath);
							deletefile(imageAttachment.attributeImagePath);
						}
					}

					if (attributes.voiceCommetPath != null) {
						Log.d(TAG, "deleteMoveoutFiles Voice "
								+ attributes.voiceCommetPath);
						deletefile(attributes.voiceCommetPath);
					}

					if (attributes.videoCommentPath != null) {
						Log.d(TAG, "deleteMoveoutFiles Video "
								+ attributes.videoCommentPath);
						deletefile(attributes.videoCommentPath);
					}

				}
			}
		}
	}

	/**
	 * Deletes the files and then the row, whatever the move-out's state.
	 */
	public void deleteMoveOut(MoveOut moveOut) {
		deleteMoveoutFiles(moveOut);
		dbService.deleteObject(moveOut);
	}

	private boolean isDbMoInServer(List<MoveOut> moveOuts,
			MoveOut dbMoveOut) {
		for (MoveOut moveOut : moveOuts) {
			if (moveOut.moveOutId.equalsIgnoreCase(dbMoveOut.moveOutId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The template is looked up by both dbaId and roomTypeId; when none is found the list is
	 * empty. For checklist move-outs, each attribute takes its move-in entry from the checklist,
	 * or a GOOD default when the checklist has none.
	 */
	private List<MoveOutRoomTypeAttributes> getRoomTypeAttributes(
			MoveOut serverMoveOut, String roomTypeId) {
		List<MoveOutRoomTypeAttributes> moveOutRoomTypeAttributes = new ArrayList<MoveOutRoomTypeAttributes>();

		Map<String, String> keyValuePair = new HashMap<String, String>();
		keyValuePair.put("dbaId", serverMoveOut.dbaId);
		keyValuePair.put("roomTypeId", roomTypeId);
		RoomType roomType = dbService.getResultByIds(RoomType.class,
				keyValuePair);

		if (roomType != null)
			for (RoomTypeAttributes roomTypeAttributes : roomType.attributes) {

				MoveOutRoomTypeAttributes typeAttributes = getMoveOutTypeAttributeFrom(roomTypeAttributes);
				// A move-out with isHavingCheckList set needs a non-null moveInCheckListInfo,
				// because the lookup below reads it.
				if (serverMoveOut.isHavingCheckList) {
					typeAttributes.moveInRoomTypeAttribute = getMoveInAttributeFromMoveout(
							serverMoveOut, roomTypeAttributes, roomTypeId);
					if (typeAttributes.moveInRoomTypeAttribute == null)
						typeAttributes.moveInRoomTypeAttribute = getDefaultAttribute(
								roomTypeId, typeAttributes.attributeId);
				}
				moveOutRoomTypeAttributes.add(typeAttributes);
			}
		return moveOutRoomTypeAttributes;
	}

	private MoveInRoomTypeAttributes getMoveInAttributeFromMoveout(
			MoveOut serverMoveOut, RoomTypeAttributes roomTypeAttributes,
			String roomTypeId) {
		MoveInRoomTypeAttributes moveInRoomTypeAttr = null;
		// The loop does not stop at the first match, so if there are duplicates the last one wins.
		for (MoveInRoomTypeAttributes checkListAttr : serverMoveOut.moveInCheckListInfo.roomTypeAttributes) {
			if (checkListAttr.roomTypeId.equalsIgnoreCase(roomTypeId)
					&& checkListAttr.attributeId
							.equalsIgnoreCase(roomTypeAttributes.attributeId)) {
				moveInRoomTypeAttr = checkListAttr;
			}
		}
		return moveInRoomTypeAttr;
	}

	public MoveInRoomTypeAttributes getDefaultAttribute(String roomTypeId,
			String attributeId) {
		MoveInRoomTypeAttributes moveInRoomTypeAttr = new MoveInRoomTypeAttributes();
		moveInRoomTypeAttr.roomTypeId = roomTypeId;
		moveInRoomTypeAttr.attributeId = attributeId;
		moveInRoomTypeAttr.state = MoveInAttributeState.GOOD;
		return moveInRoomTypeAttr;
	}

	/**
	 * Returns COMPLETED move-outs from every DBA.
	 */
	public List<MoveOut> getTransmitReadyMoveouts() {
		return dbService.getResultsById(MoveOut.class, "moveOutstate",
				MoveOutType.COMPLETED);
	}

	/**
	 * Copies only the template's id, description, editability flags and default charges; the other
	 * fields keep their defaults.
	 */
	private MoveOutRoomTypeAttributes getMoveOutTypeAttributeFrom(
			RoomTypeAttributes roomTypeAttributes) {
		MoveOutRoomTypeAttributes moveOutRoomTypeAttributes = new MoveOutRoomTypeAttributes();
		moveOutRoomTypeAttributes.attributeId = roomTypeAttributes.attributeId;
		moveOutRoomTypeAttributes.description = roomTypeAttributes.description;
		moveOutRoomTypeAttributes.isCleaningChargeEditable = roomTypeAttributes.isCleaningChargeEditable;
		moveOutRoomTypeAttributes.isRepairChargeEditable = roomTypeAttributes.isRepairChargeEditable;
		moveOutRoomTypeAttributes.isReplacementChargeEditable = roomTypeAttributes.isReplacementChargeEditable;
		moveOutRoomTypeAttributes.defaultReplacementCharge = roomTypeAttributes.defaultReplacementCharge;
		moveOutRoomTypeAttributes.defaultCleaningCharge = roomTypeAttributes.defaultCleaningCharge;
		moveOutRoomTypeAttributes.defaultRepairCharge = roomTypeAttributes.defaultRepairCharge;
		return moveOutRoomTypeAttributes;
	}

	public List<MoveOut> getAllMoveouts() {
		return dbService.getResults(MoveOut.class);
	}

	public boolean isInDatabase(String moveOutId) {
		return getMoveOut(moveOutId) == null ? false : true;
	}

	public MoveOut getMoveOut(String moveOutId) {
		return dbService.getResultById(MoveOut.class, "moveOutId", moveOutId);
	}

	private List<MoveOut> getMoveOutsInState(int state) {
		return dbService.getResultsById(MoveOut.class, "moveOutstate", state);
	}

	/**
	 * Never returns null, unlike getMoveOutsInState.
	 */
	public List<MoveOut> getDbaMoveOuts(String dbaId) {
		List<MoveOut> moveouts = dbService.getResultsById(MoveOut.class,
				"dbaId", dbaId);
		return (moveouts == null) ? new ArrayList<MoveOut>() : moveouts;
	}

	/**
	 * Filters the DBA's move-outs in memory by exact state.
	 */
	public List<MoveOut> getDbaMoveOuts(String dbaId, int state) {
		List<MoveOut> moveouts = new ArrayList<MoveOut>();
		for (MoveOut moveOut : getDbaMoveOuts(dbaId)) {
			if (moveOut.moveOutstate == state)
				moveouts.add(moveOut);
		}
		return moveouts;
	}

	public List<MoveOut> getOpenMoveOuts() {
		return getMoveOutsInState(MoveOutType.OPEN);
	}

	/**
	 * Looks up by roomTypeId alone, without dbaId, unlike getRoomTypeAttributes.
	 */
	public RoomType getUnitArea(String unitAreaType) {
		return dbService.getResultById(RoomType.class, "roomTypeId",
				unitAreaType);
	}

	/**
	 * Removes the rows only; media files stay on disk.
	 */
	public void deleteAllMoveOuts() {
		dbService.delete(MoveOut.class);
	}
}
