package com.sellador.android.api.result;

import com.sellador.android.model.movein.MoveInMeta;

import java.util.List;

/**
 * Result sent by the move in endpoint
 *
 */

public class MoveInResult extends BaseResult {

    /**
     * An explicit null initializer is the same as the default, so the field stays null when "data"
     * is absent.
     */
    public List<MoveInMeta> data = null;

}
