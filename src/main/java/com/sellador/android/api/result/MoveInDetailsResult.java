package com.sellador.android.api.result;

import com.sellador.android.model.movein.MoveIn;

/**
 * Result sent by the move in endpoint
 *
 */

public class MoveInDetailsResult extends BaseResult {
    /**
     * This holds a single checklist, unlike the list in MoveInResult.
     */
    public MoveIn data;
}
