/*
 * Stand-in for db4o's com.db4o.ObjectContainer (db4o is served by no registry): an object store kept
 * in one JSON file, written with Gson.
 *
 * As in db4o, every app object (any class outside java.*, javax.*, android.*, androidx.*) is a stored
 * object of its own with an id, and references between them are kept as ids, so shared objects stay
 * shared and a query by class also finds objects that sit inside others. Strings, boxed values, enums,
 * collections and maps are kept inside the object that holds them. Objects handed to store or returned
 * by query are known to this container by identity: storing a known object again updates its record.
 * store walks and writes the whole reachable graph; query loads whole graphs. delete removes one object
 * (what it references stays stored) unless its class is configured with cascadeOnDelete, in which case
 * everything its stored record reaches goes with it. References to deleted objects load as null.
 * Changes reach the file on commit() and close().
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ObjectContainer {

    private static final Class<?> MISSING = Void.class;

    private final EmbeddedConfiguration config;
    private final File file;
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    // id -> {"c": class name, "f": {field: value}}, the contents of the file
    private final TreeMap<Long, JsonObject> records = new TreeMap<>();
    private final Map<Object, Long> ids = new IdentityHashMap<>();
    private final Map<Long, Object> objects = new HashMap<>();
    private final Map<String, Class<?>> classes = new HashMap<>();
    private final Map<Class<?>, Map<String, Field>> fields = new HashMap<>();
    private long nextId = 1;

    ObjectContainer(EmbeddedConfiguration config, String path) {
        this.config = config;
        this.file = new File(path);
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                JsonObject root = gson.fromJson(reader, JsonObject.class);
                nextId = root.get("next").getAsLong();
                for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("records").entrySet()) {
                    records.put(Long.parseLong(entry.getKey()), entry.getValue().getAsJsonObject());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            commit();
        }
    }

    /**
     * Stores the object (an app object, not a collection) with everything it references: a new object is
     * added, a known one (stored or loaded through this container) is updated.
     */
    public synchronized void store(Object object) {
        if (!isStoredClass(object.getClass())) {
            throw new IllegalArgumentException("Not an object to store: " + object.getClass().getName());
        }
        storeObject(object, new IdentityHashMap<Object, Boolean>());
    }

    /**
     * Deletes a known object; null and unknown objects are ignored.
     */
    public synchronized void delete(Object object) {
        if (object == null) {
            return;
        }
        Long id = ids.get(object);
        if (id == null) {
            return;
        }
        if (config.common().cascadesOnDelete(object.getClass())) {
            deleteCascading(id);
        } else {
            deleteRecord(id);
        }
    }

    /**
     * Every stored object of the class or a subclass, nested ones included, in the order they were
     * first stored. The list is a copy: deleting while walking it is safe.
     */
    public synchronized <T> List<T> query(Class<T> clazz) {
        List<T> result = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> entry : records.entrySet()) {
            Class<?> stored = classFor(entry.getValue().get("c").getAsString());
            if (stored != null && clazz.isAssignableFrom(stored)) {
                result.add(clazz.cast(instance(entry.getKey())));
            }
        }
        return result;
    }

    public synchronized void commit() {
        JsonObject records = new JsonObject();
        for (Map.Entry<Long, JsonObject> entry : this.records.entrySet()) {
            records.add(String.valueOf(entry.getKey()), entry.getValue());
        }
        JsonObject root = new JsonObject();
        root.addProperty("next", nextId);
        root.add("records", records);
        File tmp = new File(file.getPath() + ".tmp");
        try {
            try (Writer writer = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
                gson.toJson(root, writer);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Commits and forgets the known objects: objects loaded before are strangers to any container
     * opened later, as in db4o.
     */
    public synchronized void close() {
        commit();
        ids.clear();
        objects.clear();
    }

    private long storeObject(Object object, Map<Object, Boolean> visited) {
        Long id = ids.get(object);
        if (id == null) {
            id = nextId++;
            ids.put(object, id);
            objects.put(id, object);
        }
        if (visited.put(object, Boolean.TRUE) == null) {
            JsonObject values = new JsonObject();
            try {
                for (Map.Entry<String, Field> field : fieldsOf(object.getClass()).entrySet()) {
                    values.add(field.getKey(), encode(field.getValue().get(object), visited));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            JsonObject record = new JsonObject();
            record.addProperty("c", object.getClass().getName());
            record.add("f", values);
            records.put(id, record);
        }
        return id;
    }

    private JsonElement encode(Object value, Map<Object, Boolean> visited) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        JsonObject encoded = new JsonObject();
        Class<?> type = value.getClass();
        if (value instanceof Enum) {
            encoded.addProperty("t", "enum");
            encoded.addProperty("c", ((Enum<?>) value).getDeclaringClass().getName());
            encoded.addProperty("v", ((Enum<?>) value).name());
        } else if (type == Integer.class || type == Long.class || type == Double.class || type == Float.class
                || type == Short.class || type == Byte.class || type == Character.class) {
            encoded.addProperty("t", type.getName());
            encoded.addProperty("v", value.toString());
        } else if (value instanceof Collection) {
            JsonArray items = new JsonArray();
            for (Object item : (Collection<?>) value) {
                items.add(encode(item, visited));
            }
            encoded.addProperty("t", "collection");
            encoded.addProperty("c", type.getName());
            encoded.add("v", items);
        } else if (value instanceof Map) {
            JsonArray entries = new JsonArray();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                JsonArray pair = new JsonArray();
                pair.add(encode(entry.getKey(), visited));
                pair.add(encode(entry.getValue(), visited));
                entries.add(pair);
            }
            encoded.addProperty("t", "map");
            encoded.addProperty("c", type.getName());
            encoded.add("v", entries);
        } else if (isStoredClass(type)) {
            encoded.addProperty("t", "ref");
            encoded.addProperty("v", storeObject(value, visited));
        } else {
            encoded.addProperty("t", "json");
            encoded.addProperty("c", type.getName());
            encoded.add("v", gson.toJsonTree(value));
        }
        return encoded;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object decode(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
        }
        JsonObject encoded = element.getAsJsonObject();
        String type = encoded.get("t").getAsString();
        JsonElement value = encoded.get("v");
        switch (type) {
            case "ref":
                return instance(value.getAsLong());
            case "enum": {
                Class<?> enumClass = classFor(encoded.get("c").getAsString());
                return enumClass == null ? null : Enum.valueOf((Class) enumClass, value.getAsString());
            }
            case "collection": {
                Collection<Object> collection = newCollection(encoded.get("c").getAsString());
                for (JsonElement item : value.getAsJsonArray()) {
                    collection.add(decode(item));
                }
                return collection;
            }
            case "map": {
                Map<Object, Object> map = newMap(encoded.get("c").getAsString());
                for (JsonElement pair : value.getAsJsonArray()) {
                    map.put(decode(pair.getAsJsonArray().get(0)), decode(pair.getAsJsonArray().get(1)));
                }
                return map;
            }
            case "json": {
                Class<?> jsonClass = classFor(encoded.get("c").getAsString());
                return jsonClass == null ? null : gson.fromJson(value, jsonClass);
            }
            case "java.lang.Integer":
                return Integer.valueOf(value.getAsString());
            case "java.lang.Long":
                return Long.valueOf(value.getAsString());
            case "java.lang.Double":
                return Double.valueOf(value.getAsString());
            case "java.lang.Float":
                return Float.valueOf(value.getAsString());
            case "java.lang.Short":
                return Short.valueOf(value.getAsString());
            case "java.lang.Byte":
                return Byte.valueOf(value.getAsString());
            case "java.lang.Character":
                return value.getAsString().charAt(0);
            default:
                return null;
        }
    }

    /**
     * The live object for a stored id, built from its record (no-arg constructor, then the stored
     * field values) the first time it is asked for; null if the id is no longer stored.
     */
    private Object instance(long id) {
        Object object = objects.get(id);
        if (object != null) {
            return object;
        }
        JsonObject record = records.get(id);
        Class<?> clazz = record == null ? null : classFor(record.get("c").getAsString());
        if (clazz == null) {
            return null;
        }
        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
        objects.put(id, object);
        ids.put(object, id);
        JsonObject values = record.getAsJsonObject("f");
        for (Map.Entry<String, Field> field : fieldsOf(clazz).entrySet()) {
            if (values.has(field.getKey())) {
                try {
                    field.getValue().set(object, decode(values.get(field.getKey())));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    // a field whose type changed since it was stored keeps its constructor value
                }
            }
        }
        return object;
    }

    private void deleteRecord(long id) {
        records.remove(id);
        Object object = objects.remove(id);
        if (object != null) {
            ids.remove(object);
        }
    }

    private void deleteCascading(long id) {
        JsonObject record = records.get(id);
        deleteRecord(id);
        if (record != null) {
            List<Long> referenced = new ArrayList<>();
            for (Map.Entry<String, JsonElement> field : record.getAsJsonObject("f").entrySet()) {
                collectRefs(field.getValue(), referenced);
            }
            for (long ref : referenced) {
                deleteCascading(ref);
            }
        }
    }

    private void collectRefs(JsonElement value, List<Long> refs) {
        if (!value.isJsonObject()) {
            return;
        }
        JsonObject encoded = value.getAsJsonObject();
        String type = encoded.get("t").getAsString();
        if ("ref".equals(type)) {
            refs.add(encoded.get("v").getAsLong());
        } else if ("collection".equals(type)) {
            for (JsonElement item : encoded.getAsJsonArray("v")) {
                collectRefs(item, refs);
            }
        } else if ("map".equals(type)) {
            for (JsonElement pair : encoded.getAsJsonArray("v")) {
                collectRefs(pair.getAsJsonArray().get(0), refs);
                collectRefs(pair.getAsJsonArray().get(1), refs);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Collection<Object> newCollection(String className) {
        Class<?> clazz = classFor(className);
        Object created = newPublic(clazz);
        if (created instanceof Collection) {
            return (Collection<Object>) created;
        }
        return clazz != null && Set.class.isAssignableFrom(clazz) ? new LinkedHashSet<>() : new ArrayList<>();
    }

    @SuppressWarnings("unchecked")
    private Map<Object, Object> newMap(String className) {
        Object created = newPublic(classFor(className));
        return created instanceof Map ? (Map<Object, Object>) created : new LinkedHashMap<>();
    }

    private static Object newPublic(Class<?> clazz) {
        if (clazz == null || !Modifier.isPublic(clazz.getModifiers()) || Modifier.isAbstract(clazz.getModifiers())) {
            return null;
        }
        try {
            return clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private Class<?> classFor(String name) {
        Class<?> clazz = classes.get(name);
        if (clazz == null) {
            try {
                clazz = Class.forName(name, false, ObjectContainer.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                clazz = MISSING;
            }
            classes.put(name, clazz);
        }
        return clazz == MISSING ? null : clazz;
    }

    /**
     * Instance fields of the class and its app superclasses, by name (a shadowed superclass field is
     * named with its class).
     */
    private Map<String, Field> fieldsOf(Class<?> clazz) {
        Map<String, Field> result = fields.get(clazz);
        if (result == null) {
            result = new LinkedHashMap<>();
            for (Class<?> c = clazz; c != null && isStoredClass(c); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    String key = result.containsKey(field.getName())
                            ? c.getName() + "." + field.getName() : field.getName();
                    result.put(key, field);
                }
            }
            fields.put(clazz, result);
        }
        return result;
    }

    private static boolean isStoredClass(Class<?> clazz) {
        String name = clazz.getName();
        return !clazz.isArray() && !clazz.isPrimitive() && !clazz.isEnum() && clazz != Object.class
                && !name.startsWith("java.") && !name.startsWith("javax.")
                && !name.startsWith("android.") && !name.startsWith("androidx.");
    }
}
