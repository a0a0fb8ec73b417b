/*
 * Purchase order details response holding one PayOrder in data.
 */
package com.sellador.android.api.result;

import com.sellador.android.model.PayOrder;

public class PurchaseDetailsResult extends BaseResult {

    public PayOrder data;
}
