/*
 * Pairs a numeric checklist id and presence flag with its attribute rows.
 */
package com.sellador.android.model.movein;

import java.util.List;

public class MoveInCheckListInfo {
    public int moveInCheckListId;
    public List<MoveInRoomTypeAttributes> roomTypeAttributes = null;
    public boolean isHavingCheckList;
}
