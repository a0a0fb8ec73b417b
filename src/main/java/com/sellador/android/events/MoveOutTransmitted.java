package com.sellador.android.events;

/**
 * Event bus class. This event will be fired whenever moveOut is sent to server
 * after its completion.
 *
 */
public class MoveOutTransmitted {

}
