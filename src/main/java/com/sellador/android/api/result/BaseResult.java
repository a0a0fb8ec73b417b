package com.sellador.android.api.result;

/**
 * Result sent by the default endpoints (Update, etc)
 *
 */

public class BaseResult {
    /**
     * Gson leaves this false when the JSON omits the key.
     */
    public boolean successful;
    public String message;
}
