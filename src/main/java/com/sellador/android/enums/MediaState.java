/*
 * Two constants: ordinal 0 is BEFORE, ordinal 1 is AFTER.
 */
package com.sellador.android.enums;

public enum MediaState {
    BEFORE,
    AFTER
}
