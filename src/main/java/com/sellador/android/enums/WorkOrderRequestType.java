/*
 * Lists where a work order request comes from, each with a numeric code from 1 to 4 and a label
 * string resource. The code is ordinal plus one, so getIndex and ordinal() return different
 * numbers.
 */
package com.sellador.android.enums;

import com.sellador.android.R;

/**
 * Source of a work order request
 */
public enum WorkOrderRequestType {
    RESIDENT(1, R.string.source_resident), PROPERTY(2, R.string.source_property),
    PORTAL(3, R.string.source_portal), MOBILEAPP(4, R.string.source_mobile);

    private final int mIndex;
    private final int mStringId;

    private WorkOrderRequestType(int index, int res){
        this.mIndex = index;
        mStringId = res;
    }

    public int getIndex(){
        return this.mIndex;
    }

    public int getStringId(){
        return this.mStringId;
    }
}
