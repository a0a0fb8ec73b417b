/*
 * Wrapper whose single field carries one MoveIn record.
 */
package com.sellador.android.model.movein;

public class MoveInInfo {
    public MoveIn moveInInfo;
}
