/*
 * Stand-in for SnappyDB's DB (the library's native LevelDB store can't load on a desktop JVM).
 * Not the library: a small working key-value store with only the members the app's snappyimpl
 * storages call. Each store name is one file under context.getFilesDir() holding a sorted map of
 * key -> serialised value; every put/del writes the file through, so data outlives the handle and
 * the process, and StorageHandler.migrateToRoom reads back what was put.
 *
 * Values: the library serialised arbitrary objects with Kryo (field by field, no Serializable
 * needed). Here values are written with Java serialization; an object whose class is not
 * Serializable (WiFiConnectionInfo, org.json.JSONObject/JSONArray, ...) is written the same way
 * Kryo did it: as its class name and its non-static, non-transient field values, and is rebuilt
 * from them on read (a constant held in a static field, like JSONObject.NULL, is written by
 * name). A get therefore returns a fresh copy, as the library did.
 */
package com.snappydb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handles opened on one absolute path share a sorted map cached in STORES, and each read or write
 * of that map holds the STORES lock. Unlike the library's LevelDB store, each put, and each del
 * that removes a key, rewrites the whole file. getObject rebuilds the value from bytes on every
 * call.
 */
public class DB {

    // one map per store file, shared by every handle opened on it
    private static final Map<String, TreeMap<String, byte[]>> STORES = new HashMap<>();

    private final File file;
    private final TreeMap<String, byte[]> data;
    private boolean open = true;

    private DB(File file, TreeMap<String, byte[]> data) {
        this.file = file;
        this.data = data;
    }

    static DB open(File file) throws SnappydbException {
        synchronized (STORES) {
            String path = file.getAbsolutePath();
            TreeMap<String, byte[]> data = STORES.get(path);
            if (data == null) {
                data = load(file);
                STORES.put(path, data);
            }
            return new DB(file, data);
        }
    }

    public void put(String key, Object value) throws SnappydbException {
        checkArgs(key);
        if (value == null) {
            throw new SnappydbException("Value must not be null");
        }
        byte[] bytes = serialise(value);
        synchronized (STORES) {
            data.put(key, bytes);
            save();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getObject(String key, Class<T> className) throws SnappydbException {
        checkArgs(key);
        byte[] bytes;
        synchronized (STORES) {
            bytes = data.get(key);
        }
        if (bytes == null) {
            throw new SnappydbException("Failed to get an object: NotFound: " + key);
        }
        Object value = deserialise(bytes);
        Class<?> wanted = boxed(className);
        if (!wanted.isInstance(value)) {
            throw new SnappydbException("Failed to get an object: " + key + " holds a "
                    + value.getClass().getName() + ", not a " + className.getName());
        }
        return (T) value;
    }

    public void del(String key) throws SnappydbException {
        checkArgs(key);
        synchronized (STORES) {
            if (data.remove(key) != null) {
                save();
            }
        }
    }

    public KeyIterator allKeysIterator() throws SnappydbException {
        checkOpen();
        synchronized (STORES) {
            return new KeyIterator(new ArrayList<>(data.keySet()));
        }
    }

    /**
     * Only marks this handle closed, whereas the library releases its native store; the map stays
     * cached in STORES, so a later open of the same path reads no file.
     */
    public void close() throws SnappydbException {
        open = false;
    }

    public boolean isOpen() throws SnappydbException {
        return open;
    }

    private void checkOpen() throws SnappydbException {
        if (!open) {
            throw new SnappydbException("Database is closed");
        }
    }

    private void checkArgs(String key) throws SnappydbException {
        checkOpen();
        if (key == null || key.isEmpty()) {
            throw new SnappydbException("Key must not be empty");
        }
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) return Boolean.class;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return Void.class;
    }

    // ---- the store file: a TreeMap<String, byte[]> written with Java serialization ----

    @SuppressWarnings("unchecked")
    private static TreeMap<String, byte[]> load(File file) throws SnappydbException {
        // A missing file gives an empty store, but a file that cannot be read makes open fail.
        if (!file.exists()) {
            return new TreeMap<>();
        }
        try (InputStream in = new FileInputStream(file);
             ObjectInputStream ois = new ObjectInputStream(in)) {
            return (TreeMap<String, byte[]>) ois.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new SnappydbException("Failed to open database " + file + ": " + e.getMessage(), e);
        }
    }

    private void save() throws SnappydbException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The whole map goes to a .tmp file that is then renamed over the store; if that rename
        // fails, the old file is deleted and the rename retried, so a failure in between leaves
        // only the .tmp file.
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp);
             ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(data);
        } catch (IOException e) {
            throw new SnappydbException("Failed to write database " + file + ": " + e.getMessage(), e);
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new SnappydbException("Failed to write database " + file);
            }
        }
    }

    // ---- values ----

    private static byte[] serialise(Object value) throws SnappydbException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ValueOutput out = new ValueOutput(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            throw new SnappydbException("Failed to serialise " + value.getClass().getName() + ": " + e.getMessage(), e);
        }
        return bytes.toByteArray();
    }

    private static Object deserialise(byte[] bytes) throws SnappydbException {
        try (ValueInput in = new ValueInput(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            throw new SnappydbException("Failed to read a value: " + e.getMessage(), e);
        }
    }

    /** A non-Serializable object as its class name and field values (what Kryo wrote). */
    private static final class Fields implements Serializable {
        private static final long serialVersionUID = 1L;
        final String className;
        final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        Fields(String className) {
            this.className = className;
        }
    }

    /** A constant held in a static field (e.g. JSONObject.NULL): written by name, read back as itself. */
    private static final class Constant implements Serializable {
        private static final long serialVersionUID = 1L;
        final String className;
        final String fieldName;

        Constant(String className, String fieldName) {
            this.className = className;
            this.fieldName = fieldName;
        }
    }

    private static Constant constantOf(Object obj) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getEnclosingClass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                    try {
                        f.setAccessible(true);
                        if (f.get(null) == obj) {
                            return new Constant(c.getName(), f.getName());
                        }
                    } catch (IllegalAccessException | RuntimeException e) {
                        // not readable: not a constant we can name
                    }
                }
            }
        }
        return null;
    }

    private static Iterable<Field> fieldsOf(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static final class ValueOutput extends ObjectOutputStream {
        ValueOutput(OutputStream out) throws IOException {
            super(out);
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) throws IOException {
            // replaceObject runs for every object in the graph, so a Serializable list still hands
            // each of its non-Serializable elements to this method.
            if (obj == null || obj instanceof Serializable) {
                return obj;
            }
            Constant constant = constantOf(obj);
            if (constant != null) {
                return constant;
            }
            Fields fields = new Fields(obj.getClass().getName());
            try {
                for (Field f : fieldsOf(obj.getClass())) {
                    // Keys carry the declaring class, so fields of the same name in a class and
                    // its superclass, such as A.x and B.x, keep separate values.
                    fields.values.put(f.getDeclaringClass().getName() + "." + f.getName(), f.get(obj));
                }
            } catch (IllegalAccessException | RuntimeException e) {
                throw new IOException("Cannot read the fields of " + obj.getClass().getName(), e);
            }
            return fields;
        }
    }

    private static final class ValueInput extends ObjectInputStream {
        ValueInput(InputStream in) throws IOException {
            super(in);
            enableResolveObject(true);
        }

        // the app's classes are loaded by the loader that loaded this store (Robolectric's sandbox
        // loader under tests), not necessarily by the caller's
        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            try {
                return Class.forName(desc.getName(), false, DB.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                return super.resolveClass(desc);
            }
        }

        @Override
        protected Object resolveObject(Object obj) throws IOException {
            if (obj instanceof Constant) {
                Constant constant = (Constant) obj;
                try {
                    Field f = Class.forName(constant.className, false, DB.class.getClassLoader())
                            .getDeclaredField(constant.fieldName);
                    f.setAccessible(true);
                    return f.get(null);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    throw new IOException("Cannot find " + constant.className + "." + constant.fieldName, e);
                }
            }
            if (!(obj instanceof Fields)) {
                return obj;
            }
            Fields fields = (Fields) obj;
            try {
                Class<?> type = Class.forName(fields.className, false, DB.class.getClassLoader());
                Object value = newInstance(type);
                for (Field f : fieldsOf(type)) {
                    String name = f.getDeclaringClass().getName() + "." + f.getName();
                    // Stored names that the class no longer declares are dropped, and declared
                    // fields missing from the map keep what construction left in them.
                    if (fields.values.containsKey(name)) {
                        f.set(value, fields.values.get(name));
                    }
                }
                return value;
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("Cannot rebuild a " + fields.className, e);
            }
        }

        private static Object newInstance(Class<?> type) throws ReflectiveOperationException {
            try {
                Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return constructor.newInstance();
            } catch (NoSuchMethodException e) {
                // no no-arg constructor: allocate without running one, as Kryo's instantiator did
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
                theUnsafe.setAccessible(true);
                Object unsafe = theUnsafe.get(null);
                return unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, type);
            }
        }
    }
}
