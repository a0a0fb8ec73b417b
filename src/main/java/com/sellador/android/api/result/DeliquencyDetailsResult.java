package com.sellador.android.api.result;

import com.sellador.android.model.DeliquencyDetails;

import java.util.List;

/**
 * Result sent by the delinquency details endpoint
 *
 */

public class DeliquencyDetailsResult extends BaseResult {

    /**
     * This is null when the response has no "data" key.
     */
    public List<DeliquencyDetails> data;
}
