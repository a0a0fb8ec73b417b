/*
 * One change-log entry: the update text paired with its version_name.
 */
package com.sellador.android.model;

public class ChangeHistory {

    public String update;
    public String version_name;

}
