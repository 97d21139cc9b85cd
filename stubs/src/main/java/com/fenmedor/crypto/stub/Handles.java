/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): the object table. Every
 * number a native hands out as a "pointer" or handle maps to its object here.
 */
package com.fenmedor.crypto.stub;

import java.util.HashMap;
import java.util.Map;

public final class Handles implements Codes {
    private static final Map<Long, Object> objects = new HashMap<>();
    /** Numbers start past 2: 002 and 003 keep a synchronizer's number where 1 and 2 mark the other ways to start. */
    private static final long FIRST = 3;
    private static long next = FIRST - 1;

    private Handles() {}

    public static synchronized long put(Object o) {
        do {
            next = next == Integer.MAX_VALUE ? FIRST : next + 1;
        } while (objects.containsKey(next));
        objects.put(next, o);
        return next;
    }

    /** Puts another object under a number already handed out. */
    public static synchronized void set(long h, Object o) {
        objects.put(h, o);
    }

    public static synchronized Object get(long h) {
        return objects.get(h);
    }

    /** The object of that number if it is of that kind; otherwise code. */
    public static <T> T get(long h, Class<T> kind, int code) {
        Object o = get(h);
        if (!kind.isInstance(o)) throw new Fail(o == null ? FS_RTN_INVALID_HANDLE : code);
        return kind.cast(o);
    }

    public static synchronized Object free(long h) {
        return objects.remove(h);
    }
}
