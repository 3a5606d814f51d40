/*
 * Wraps one private preferences file. put picks the typed setter from the value's runtime class,
 * and get picks the typed getter from the default's class, so a key must be read with a default of
 * the type it was written with. Serializable objects are stored as Base64 text of Java
 * serialization and rebuilt on read.
 */
package red.yyzkj.lsb.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The app's settings in one SharedPreferences file; values are typed by the value or default given.
 */
public class SPUtils {
    private static final String FILE_NAME = "lsb_data";

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Boolean, Integer, Long and Float keep their type; anything else, such as a Double 1.5, is
     * stored as the string "1.5".
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // A null value stores a null string, which the preferences editor treats as removing
            // the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        // apply writes to disk in the background, while readers see the new value in memory at
        // once.
        editor.apply();
    }

    /**
     * If a stored value's type differs from the default's, the typed getter throws
     * ClassCastException; for example, get(key, 0) on a string value.
     */
    public static Object get(Context context, String key, Object defaultValue) {
        SharedPreferences sp = sp(context);
        if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Float) {
            return sp.getFloat(key, (Float) defaultValue);
        }
        // A null or String default reads a string; a default of any other unlisted type, such as
        // Double, fails this cast.
        return sp.getString(key, (String) defaultValue);
    }

    /** Stores the object serialized under key; null removes it. */
    public static void putSerializableEntity(Context context, String key, Serializable entity) {
        if (entity == null) {
            sp(context).edit().remove(key).apply();
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(entity);
            out.close();
            // NO_WRAP keeps the value on one line, and reading decodes with the same flag.
            put(context, key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (Exception e) {
            // A serialization failure is only printed, and any earlier value under the key stays.
            e.printStackTrace();
        }
    }

    /** The object stored under key, or null when there is none. */
    public static Object getSerializableEntity(Context context, String key) {
        String str = sp(context).getString(key, null);
        // A missing key returns null before any decoding.
        if (str == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(str, Base64.NO_WRAP)));
            Object object = in.readObject();
            in.close();
            return object;
        } catch (Exception e) {
            // A value that is not Base64 or not a serialized object, such as plain text written by
            // put, is printed and read as null.
            e.printStackTrace();
            return null;
        }
    }
}
