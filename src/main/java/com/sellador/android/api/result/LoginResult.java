package com.sellador.android.api.result;

import com.sellador.android.model.Profile;

/**
 * Result sent by the profile endpoint
 *
 */

public class LoginResult extends BaseResult {
    /**
     * The profile is read from the "data" key and is null when missing.
     */
    public Profile data;
}
