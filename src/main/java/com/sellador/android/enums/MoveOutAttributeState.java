/*
 * Integer codes 1 through 4 for a move-out attribute's condition, starting at GOOD.
 */
package com.sellador.android.enums;

public class MoveOutAttributeState {
    public static final int GOOD = 1;
    public static final int NEED_CLEANING = 2;
    public static final int NEED_REPAIR = 3;
    public static final int NEED_REPLACEMENT = 4;
}
