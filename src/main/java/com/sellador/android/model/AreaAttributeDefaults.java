/*
 * Four integer defaults, one per attribute condition from good through replacement, kept as a
 * DbEntity.
 */
package com.sellador.android.model;

import com.sellador.android.db.DbEntity;

public class AreaAttributeDefaults implements DbEntity<Object> {
    public int good;
    public int needsCleaning;
    public int needRepair;
    public int needReplacement;
}
