/*
 * Callback interface through which a selected PayOrder, named po, is passed to its listener.
 */
package com.sellador.android.listeners;

import com.sellador.android.model.PayOrder;

public interface PoClickListener {
    void onPoSelected(PayOrder po);
}
