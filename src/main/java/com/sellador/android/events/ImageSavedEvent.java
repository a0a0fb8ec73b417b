package com.sellador.android.events;

/**
 * Event Bus class to manage event. This event will be fired when an image is saved
 * in local storage 
 */
public class ImageSavedEvent {

}
