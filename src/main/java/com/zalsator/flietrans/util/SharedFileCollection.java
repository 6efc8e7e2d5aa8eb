/*
 * A lazily created singleton that wraps a TreeMap from string keys to files, so values() iterates
 * files in ascending key order. add always returns true and replaces any file already stored under
 * the same key. The other methods pass straight through to the map.
 */
package com.zalsator.flietrans.util;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class SharedFileCollection {

    private static SharedFileCollection instance;

    /**
     * Under natural ordering, TreeMap put and get throw NullPointerException for a null key.
     */
    private Map<String, File> map = new TreeMap<>();

    public static SharedFileCollection getInstance(){
        if (instance == null) {
            synchronized (SharedFileCollection.class) {
                if (instance == null) {
                    instance = new SharedFileCollection();
                }
            }
        }

        return instance;
    }

    /**
     * This is the map's live view, so later adds and removes show through it.
     */
    public Collection<File> values() {
        return map.values();
    }

    public int size() {
        return map.size();
    }

    public File remove(Object key) {
        return map.remove(key);
    }

    public File get(Object key) {
        return map.get(key);
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public void clear() {
        map.clear();
    }

    public boolean add(String key, File value) {
        map.put(key, value);
        return true;
    }
}
