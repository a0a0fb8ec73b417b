/*
 * Callback interface through which a selected MoveOut record is passed to its listener.
 */
package com.sellador.android.listeners;

import com.sellador.android.model.MoveOut;

public interface MoveOutClickListener {
    void onMoveOutSelected(MoveOut moveOut);
}
