package com.sellador.android.results;

/**
 * Class that represents the result of inserting and/or updating data to backend.
 */
public class HttpResult {
    /**
     * HttpStatusCode to differentiate types of successful requests
     */
    public int statusCode;
    /**
     * Get the result of the response if required..
     */
    public String result;
}
