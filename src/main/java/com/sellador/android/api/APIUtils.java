package com.sellador.android.api;

/**
 * Utilities pertaining to accessing the API endpoints
 *
 */

public class APIUtils {
    /**
     * The private constructor allows only static use.
     */
    private APIUtils() {}

    /**
     * Creates a new service proxy on every call.
     */
    public static APIService getAPIService() {
        return RetrofitClient.getClient(getBaseUrl()).create(APIService.class);
    }

    /**
     * The trailing slash keeps relative endpoint paths beneath this root. The setting
     * sellador.api.url points it elsewhere (the stand-in server).
     */
    private static String getBaseUrl() {
        return System.getProperty("sellador.api.url", "https://api.propertyapp.example/");
    }
}
