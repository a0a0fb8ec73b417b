/*
 * Wraps one db4o ObjectContainer behind synchronized methods. setPath chooses the file, the
 * container opens lazily on the first call that needs it, and it closes when the path changes or
 * closeDb is called. Every write commits at once. Lookups load all stored objects of a class and
 * compare a named field, found by reflection up the class hierarchy, with Objects.equals.
 */
package com.sellador.android.db;

import com.db4o.Db4oEmbedded;
import com.db4o.ObjectContainer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The app's object store: the db4o file at the path DbStoreHelper sets, opened on first use with
 * DbConfigurationBuilder's configuration. Lookups match a stored object's field values.
 */
public class DbService {

    /**
     * Must be set before the first read or write, since db() opens whatever path is held at that
     * moment.
     */
    private String path;
    private ObjectContainer db;

    /**
     * A new path closes the file opened at the old one.
     */
    public synchronized void setPath(String path) {
        // Setting the same path again keeps the open container.
        if (db != null && !path.equals(this.path)) {
            closeDb();
        }
        this.path = path;
    }

    private ObjectContainer db() {
        if (db == null) {
            // Not synchronized itself; every caller is a synchronized method, so two threads
            // cannot both open the file.
            db = Db4oEmbedded.openFile(new DbConfigurationBuilder().getConfiguration(), path);
        }
        return db;
    }

    public synchronized void closeDb() {
        if (db != null) {
            db.close();
            // Cleared so that the next call reopens the file at the current path.
            db = null;
        }
    }

    /**
     * Stores the object, or each element of a List.
     */
    public synchronized void save(Object object) {
        // Only a List is unpacked; other collections and arrays are stored as a single object.
        if (object instanceof List) {
            for (Object element : (List<?>) object) {
                db().store(element);
            }
        } else {
            db().store(object);
        }
        // One commit after all elements, so a whole list is written in one transaction.
        db().commit();
    }

    public synchronized void deleteObject(Object object) {
        if (object != null) {
            db().delete(object);
            db().commit();
        }
    }

    public synchronized void delete(Class<?> clazz) {
        for (Object object : db().query(clazz)) {
            db().delete(object);
        }
        db().commit();
    }

    public synchronized <T> T getResultById(Class<T> clazz, String field, Object value) {
        List<T> results = getResultsById(clazz, field, value);
        // The first match in query order, or null when there is none.
        return results.isEmpty() ? null : results.get(0);
    }

    public synchronized <T> List<T> getResultsById(Class<T> clazz, String field, Object value) {
        List<T> results = new ArrayList<>();
        for (T object : db().query(clazz)) {
            // Objects.equals lets a null value match objects whose field is null, and it does no
            // type conversion, so an Integer value never matches a Long field.
            if (Objects.equals(valueOf(object, field), value)) {
                results.add(object);
            }
        }
        return results;
    }

    /**
     * The first stored object whose fields hold all the given values.
     */
    public synchronized <T> T getResultByIds(Class<T> clazz, Map<String, String> values) {
        for (T object : db().query(clazz)) {
            boolean matches = true;
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Keeps checking the remaining entries after a mismatch; an empty map matches the
                // first stored object.
                matches &= Objects.equals(valueOf(object, entry.getKey()), entry.getValue());
            }
            if (matches) {
                return object;
            }
        }
        return null;
    }

    public synchronized <T> List<T> getResults(Class<T> clazz) {
        // Returns the query's result list itself.
        return db().query(clazz);
    }

    private static Object valueOf(Object object, String name) {
        // Walks from the object's class up to Object, so a field declared in a superclass is
        // found; a subclass field with the same name shadows it.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // declared higher up
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new IllegalArgumentException(object.getClass().getName() + " has no field " + name);
    }
}
