/*
 * Holds the list of ChangeHistory entries; history starts as null, not as an empty list.
 */
package com.sellador.android.model;

import java.util.List;

public class ChangeLog {

    public List<ChangeHistory> history = null;

}
