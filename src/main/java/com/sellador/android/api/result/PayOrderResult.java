package com.sellador.android.api.result;

import com.sellador.android.model.PayOrder;

import java.util.List;

/**
 * Result sent by the payOrder endpoint
 *
 */

public class PayOrderResult extends BaseResult {

    /**
     * This is a list of orders, while PurchaseDetailsResult holds a single one.
     */
    public List<PayOrder> data;

}
