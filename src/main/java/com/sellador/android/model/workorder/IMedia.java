/*
 * Empty marker interface implemented by Media; it declares no methods.
 */
package com.sellador.android.model.workorder;

public interface IMedia {

}
