/*
 * Integer status codes for move-outs, numbered 1 to 4 from OPEN to HISTORY.
 */
package com.sellador.android.enums;

public class MoveOutType {
    public static int OPEN = 1;
    public static int PENDING = 2;
    public static int COMPLETED = 3;
    public static int HISTORY = 4;
}
