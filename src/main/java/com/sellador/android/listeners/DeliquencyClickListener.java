/*
 * Callback interface through which a selected Deliquency record is passed to its listener.
 */
package com.sellador.android.listeners;

import com.sellador.android.model.Deliquency;

public interface DeliquencyClickListener {
    void onDeliquencySelected(Deliquency delinquency);
}
