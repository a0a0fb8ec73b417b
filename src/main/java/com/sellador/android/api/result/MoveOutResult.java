package com.sellador.android.api.result;

import com.sellador.android.model.MoveOut;

import java.util.List;

/**
 * Result sent by the moveout endpoint
 *
 */

public class MoveOutResult extends BaseResult {

    /**
     * This is null when the response carries no "data" key.
     */
    public List<MoveOut> data;

}
