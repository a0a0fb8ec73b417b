/*
 * Empty abstract base type that declares no fields or methods.
 */
package com.sellador.android.results;

public abstract class AbstractDataResult {
}
