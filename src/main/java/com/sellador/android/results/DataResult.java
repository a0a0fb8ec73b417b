package com.sellador.android.results;

import java.util.List;

/**
 * Fields are public and start as false, 0 and null until a caller sets them.
 */
public class DataResult<T> {

    /**
     * True if the Data Sent successfully.
     */
    public boolean successful;

    /**
     * HttpStatusCode to differentiate types of successful requests
     */
    public int statusCode;


    public T entity;

    public List<T> entities;
}
