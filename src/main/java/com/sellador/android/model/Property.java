/*
 * Named property entry; toString returns dbaName alone, so it returns null when the name is unset.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;

public class Property implements DbEntity<Object>{

    public String dbaName;
    public String dbaId;

    @Override
    public String toString() {

        return dbaName;
    }
}
