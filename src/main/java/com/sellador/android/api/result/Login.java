/*
 * Token response from the form-encoded token endpoint; SerializedName maps the JSON keys
 * ".expires" and ".issued", which are not valid Java names, onto tokenExpires and issued.
 */
package com.sellador.android.api.result;

import com.google.gson.annotations.SerializedName;

/**
 * Result sent by the login endpoint
 *
 */

public class Login extends BaseResult {
    public String access_token;
    public String token_type;
    public int expires_in;
    public String userName;
    public String fullName;
    public String userId;
    @SerializedName(".expires")
    public String tokenExpires;
    @SerializedName(".issued")
    public String issued;
    public long lastLoginDate;
}
