/*
 * Integer codes for a move-in attribute: 1 is good, 2 reports a problem.
 */
package com.sellador.android.enums;

public class MoveInAttributeState {
    public static final int GOOD = 1;
    public static final int REPORT_A_PROBLEM = 2;
}
