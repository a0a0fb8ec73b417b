/*
 * Work order statuses, each with a numeric code and a label string, implementing the DbEntity
 * marker. Codes 100 to 104 form one group and 1 to 5 another. No constant's code equals its
 * ordinal, and CANCELLED (4) is declared before CLOSED (3).
 */
package com.sellador.android.enums;

import com.sellador.android.R;
import com.sellador.android.db.DbEntity;

public enum WorkOrderState implements DbEntity<Object> {
	CREATED(100, R.string.unknown_workorders),
	NEW(101, R.string.new_workorders),
	VIEW(102, R.string.inprogress_workorders),
	EDITED(103, R.string.edited_workorders),
	SUBMITTED(104, R.string.submitted_workorders),

	PENDING(1, R.string.pending_workorders),
	INPROGRESS(2, R.string.inprogress_workorders),
	CANCELLED(4, R.string.cancelled_workorders),
	CLOSED(3, R.string.closed_workorders),
	ASSIGNED(5, R.string.assigned_workorders);

	private final int mIndex;
	private final int mStringId;

	private WorkOrderState(int index, int res) {
		this.mIndex = index;
		this.mStringId = res;
	}

	public int getIndex(){
		return this.mIndex;
	}
	
	public int getStringId(){
		return this.mStringId;
	}
}
