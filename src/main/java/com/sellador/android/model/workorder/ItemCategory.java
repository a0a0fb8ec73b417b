/*
 * Named group of Items with a debit account id; items starts as an empty list rather than null.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

import java.util.ArrayList;
import java.util.List;

public class ItemCategory implements DbEntity<Object> {

    public String description;

    public String debitChartOfAccountId;

    public List<Item> items = new ArrayList<>();
}
