/*
 * Stand-in for db4o's com.db4o.config.CommonConfiguration (db4o is served by no registry).
 * The stand-in always saves and loads whole object graphs and always calls the no-arg constructor,
 * so the depth and constructor settings are accepted and need nothing more.
 */
package com.db4o.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommonConfiguration {

    private final Map<Class<?>, ObjectClass> classes = new LinkedHashMap<>();

    public void activationDepth(int depth) {
    }

    public void updateDepth(int depth) {
    }

    public void callConstructors(boolean flag) {
    }

    public ObjectClass objectClass(Class<?> clazz) {
        ObjectClass objectClass = classes.get(clazz);
        if (objectClass == null) {
            objectClass = new ObjectClass();
            classes.put(clazz, objectClass);
        }
        return objectClass;
    }

    /**
     * Not db4o API: lets the stand-in's ObjectContainer ask whether deleting an object of this class
     * cascades (configured for the class or a superclass of it).
     */
    public boolean cascadesOnDelete(Class<?> clazz) {
        for (Map.Entry<Class<?>, ObjectClass> entry : classes.entrySet()) {
            if (entry.getKey().isAssignableFrom(clazz) && entry.getValue().cascadeOnDelete) {
                return true;
            }
        }
        return false;
    }
}
