package com.sellador.android.api.result;

/**
 * Parsed error message returned by server
 *
 */

public class Error_Login {
    /**
     * Snake_case names match the token endpoint's error keys without annotations.
     */
    public String error;
    public String error_description;
    public String error_uri;
}
