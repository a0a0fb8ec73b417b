package com.sellador.android.api.result;

import com.sellador.android.model.workorder.Unit;

import java.util.List;

/**
 * Result holding a list of units
 *
 */

public class UnitsResult extends BaseResult {

    /**
     * This is read from the "units" key and is null when that key is missing.
     */
    public List<Unit> units;

}
