package com.sellador.android.api.result;

import com.sellador.android.model.workorder.Tennant;

import java.util.List;

/**
 * Result holding a list of applicants
 *
 */

public class TennantsResult extends BaseResult {

    /**
     * This is read from the "applicantDetails" key and is null when absent.
     */
    public List<Tennant> applicantDetails;

}
