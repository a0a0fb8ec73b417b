/*
 * Wraps one PoDetails under the field name data.
 */
package com.sellador.android.model;

public class PoDetailsRequest {

    public PoDetails data;

}
