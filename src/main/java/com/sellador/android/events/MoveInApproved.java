package com.sellador.android.events;

/**
 * Event bus class.
 */
public class MoveInApproved {

}
