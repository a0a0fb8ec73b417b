package com.sellador.android.db;

/**
 * Domain object types that will be persisted in DB4O follow this. Currently empty
 */
public interface DbEntity<T> {
}
