package com.sellador.android.events;

/**
 * Event bus class. This event will be fired when work order updation happened from the server.
 *
 */
public class WOListUpdateEvent {
    /**
     * Public and mutable; false unless set before the event is posted.
     */
    public boolean isSoftUpdate;
}
