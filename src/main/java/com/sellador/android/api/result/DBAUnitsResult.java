/*
 * Response for the user's DBA list; entries arrive in userDBAs.
 */
package com.sellador.android.api.result;

import com.sellador.android.model.workorder.DBA;

import java.util.List;

public class DBAUnitsResult extends BaseResult {

    public List<DBA> userDBAs;
}
