/*
 * PoDetails with an added ErrorMessage string, keeping every PoDetails field.
 */
package com.sellador.android.model;

public class PoChangeStatus extends PoDetails {

    public String ErrorMessage;

}
