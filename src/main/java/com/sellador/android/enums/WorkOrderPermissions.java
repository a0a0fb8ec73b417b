/*
 * Entry permission options, each with a numeric code starting at 1 and a display string resource.
 * getIndex returns the code, which is one more than ordinal().
 */
package com.sellador.android.enums;

import com.sellador.android.R;

public enum WorkOrderPermissions {
    ANYTIME(1, R.string.entry_any_time),
    APPOINTMENT(2, R.string.entry_appointment);

    private final int mIndex;
    private final int mStringId;

    private WorkOrderPermissions(int index, int res) {
        this.mIndex = index;
        this.mStringId = res;
    }

    public int getIndex() {
        return mIndex;
    }

    public int getStringId() {
        return mStringId;
    }
}
