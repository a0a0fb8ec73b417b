package com.sellador.android.events;

/**
 * Event bus class: This event will be fired when delinquency is updated from the server 
 */
public class UpdateDeliquencyEvent {

}
