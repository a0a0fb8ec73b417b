/*
 * Item with id, description, price and debit chart-of-account id.
 */
package com.sellador.android.model.workorder;

import com.sellador.android.db.DbEntity;

public class Item implements DbEntity<Object> {

    public String description;
    public String itemId;
    public double price;
    public String debitChartOfAccountId;
}
