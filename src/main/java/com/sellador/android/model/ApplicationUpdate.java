/*
 * Wrapper whose single field carries a ChangeLog under the name change_log.
 */
package com.sellador.android.model;

public class ApplicationUpdate {
    public ChangeLog change_log;
}
