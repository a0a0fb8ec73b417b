/*
 * Plain record pairing a dbaId and bdaName with an amount kept as a string.
 */
package com.sellador.android.model;

public class Deliquency {
    
    public String dbaId;
    public String bdaName;
    public String amount;



}
