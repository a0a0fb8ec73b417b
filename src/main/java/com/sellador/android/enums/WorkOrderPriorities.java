/*
 * Work order priorities with codes 1 to 3, rising from LOW to HIGH, each paired with a display
 * string. Each code is its ordinal plus one.
 */
package com.sellador.android.enums;

import com.sellador.android.R;

public enum WorkOrderPriorities {
    LOW(1, R.string.priority_low), MEDIUM(2, R.string.priority_medium), HIGH(3, R.string.priority_high);

    private final int mIndex;
    private final int mStringId;

    private WorkOrderPriorities(int index, int res) {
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
