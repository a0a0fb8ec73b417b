/*
 * A DBA with its units; toString returns only dBAName, so the object prints as its name.
 */
package com.sellador.android.model.workorder;

import java.util.List;

public class DBA {

    public String dBAName;
    public String dBAId;
    public List<Unit> unitsInfo;

    @Override
    public String toString() {
        return dBAName;
    }
}
