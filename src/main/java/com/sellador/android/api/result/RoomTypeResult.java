package com.sellador.android.api.result;

import com.sellador.android.model.RoomType;

import java.util.List;

/**
 * Result sent by the TypeAttributes endpoint
 *
 */

public class RoomTypeResult extends BaseResult {

    /**
     * This is null when the response has no "data" key.
     */
    public List<RoomType> data;

}
