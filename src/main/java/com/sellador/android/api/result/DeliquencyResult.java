package com.sellador.android.api.result;

import com.sellador.android.model.Deliquency;

import java.util.List;

/**
 * Result sent by the delinquency endpoint
 *
 */

public class DeliquencyResult extends BaseResult {

    /**
     * This is filled from the "dataByUserId" key, not "data", and is null when absent.
     */
    public List<Deliquency> dataByUserId;
}
