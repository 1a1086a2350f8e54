package qsbk.app.core.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * A key-value file cache: each key is one file in the cache directory, named by the key's
 * hashCode, holding the value as plain UTF-8 text.
 */
public class DataCache {
    private static final String DEFAULT_DIR = "DataCache";
    private static final Map<String, DataCache> sInstances = new HashMap<>();

    private final File mCacheDir;

    private DataCache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public static DataCache get(Context context) {
        return get(new File(context.getCacheDir(), DEFAULT_DIR));
    }

    /**
     * One instance per directory. Throws a RuntimeException when the directory can't be made.
     */
    public static DataCache get(File cacheDir) {
        synchronized (sInstances) {
            String path = cacheDir.getAbsolutePath();
            DataCache cache = sInstances.get(path);
            if (cache == null) {
                if (!cacheDir.exists() && !cacheDir.mkdirs() && !cacheDir.exists()) {
                    throw new RuntimeException("can't make dirs in " + path);
                }
                cache = new DataCache(cacheDir);
                sInstances.put(path, cache);
            }
            return cache;
        }
    }

    public File file(String key) {
        return new File(mCacheDir, String.valueOf(key.hashCode()));
    }

    /**
     * Writes the value in place of the old one; a null value removes the key.
     */
    public synchronized void put(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }
        if (!mCacheDir.exists()) {
            mCacheDir.mkdirs();
        }
        File target = file(key);
        File temp = new File(mCacheDir, target.getName() + ".tmp");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            writer.write(value);
            writer.close();
            writer = null;
            if (!temp.renameTo(target)) {
                target.delete();
                temp.renameTo(target);
            }
        } catch (IOException e) {
            Logger.e("DataCache", "put " + key + " failed", e);
            temp.delete();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The stored text, or null when the key has nothing stored.
     */
    public synchronized String getAsString(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        try {
            return FileUtils.getContent(file);
        } catch (IOException e) {
            Logger.e("DataCache", "read " + key + " failed", e);
            return null;
        }
    }

    /**
     * A value stored as a serialized Java object, or null when there is none or the file holds
     * something else (such as text).
     */
    public synchronized Object getAsObject(String key) {
        File file = file(key);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private boolean remove(String key) {
        return file(key).delete();
    }
}
