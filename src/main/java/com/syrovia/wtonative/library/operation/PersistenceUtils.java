package com.syrovia.wtonative.library.operation;

import android.util.Base64;

import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Stores collections of persisted objects as the ids of their rows, and reads them back.
 */
public class PersistenceUtils {

    @Inject
    public PersistenceUtils() {
    }

    /**
     * @return Base64 text of an object stream holding one list of ids per collection, in order
     */
    public String writeObjectCollectionsForPersistence(List<Collection<?>> collections) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        for (Collection<?> collection : collections) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Object object : collection) {
                ids.add(getId(object));
            }
            out.writeObject(ids);
        }
        out.close();
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Reads the next list of ids from the stream and adds the object of each id that is still
     * found to the collection.
     */
    @SuppressWarnings("unchecked")
    public <T> void readPersistedObjectCollection(ObjectInputStream in, Collection<T> into, Queryable<T> queryable)
            throws IOException, SQLException {
        List<String> ids;
        try {
            ids = (List<String>) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        for (String id : ids) {
            T object = queryable.queryForId(id);
            if (object != null) {
                into.add(object);
            }
        }
    }

    /**
     * The value of the object's ORMLite id field.
     */
    private static String getId(Object object) throws IOException {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                DatabaseField column = field.getAnnotation(DatabaseField.class);
                if (column != null && (column.id() || column.generatedId())) {
                    try {
                        field.setAccessible(true);
                        return String.valueOf(field.get(object));
                    } catch (IllegalAccessException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
        throw new IOException("No id field in " + object.getClass().getName());
    }
}
