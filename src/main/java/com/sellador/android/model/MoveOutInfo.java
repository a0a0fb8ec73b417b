/*
 * Wrapper whose one field, moveOutInfo, holds a MoveOut.
 */
package com.sellador.android.model;

public class MoveOutInfo {

    public MoveOut moveOutInfo;

}
