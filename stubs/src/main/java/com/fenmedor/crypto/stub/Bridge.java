/*
 * Stand-in for the maker's native FSP11CryptJNI library (it cannot be had): the Java half's entry
 * point. bridge.c registers one closure per native method of FSP11Crypt; each closure calls
 * call(receiver, index, args). The implementation of a native is the public static method of one of
 * IMPLS with the native's name (or the name with an X added, as 001 and 002 name them) whose
 * parameters, after the receiver, take the native's (an int may widen to a long).
 */
package com.fenmedor.crypto.stub;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Bridge implements Codes {
    private static final Class<?>[] IMPLS = {Token.class, Objects.class, Certs.class, Crls.class, Pkcs7.class, Ocsp.class, Symmetric.class, TokenObjects.class, TokenSecrets.class};
    private static final List<Method> natives = new ArrayList<>();
    private static final List<Method> impls = new ArrayList<>();

    private Bridge() {}

    /** The native methods of the class, each as "number name signature", numbered for call. */
    public static String[] natives(Class<?> c) {
        List<String> out = new ArrayList<>();
        synchronized (natives) {
            for (Method m : c.getDeclaredMethods()) {
                Method impl = Modifier.isNative(m.getModifiers()) ? find(m) : null;
                if (impl == null) continue;
                out.add(natives.size() + " " + m.getName() + " " + signature(m));
                natives.add(m);
                impls.add(impl);
            }
        }
        return out.toArray(new String[0]);
    }

    private static Method find(Method m) {
        Class<?>[] p = m.getParameterTypes();
        Method widened = null;
        for (Class<?> c : IMPLS) {
            for (Method i : c.getMethods()) {
                if (!Modifier.isStatic(i.getModifiers()) || i.getDeclaringClass() != c) continue;
                boolean exact = i.getName().equals(m.getName());
                if (!exact && !i.getName().equals(m.getName() + "X")) continue;
                Class<?>[] q = i.getParameterTypes();
                if (q.length != p.length + 1) continue;
                boolean same = true, fits = true;
                for (int k = 0; k < p.length; k++) {
                    if (q[k + 1] == p[k]) continue;
                    same = false;
                    if (!(p[k] == int.class && q[k + 1] == long.class)) fits = false;
                }
                if (same && exact) return i;
                if (fits && (widened == null || same)) widened = i;
            }
        }
        return widened;
    }

    private static String signature(Method m) {
        StringBuilder s = new StringBuilder("(");
        for (Class<?> p : m.getParameterTypes()) s.append(descriptor(p));
        return s.append(')').append(descriptor(m.getReturnType())).toString();
    }

    private static String descriptor(Class<?> c) {
        if (c.isArray()) return "[" + descriptor(c.getComponentType());
        if (c == int.class) return "I";
        if (c == long.class) return "J";
        if (c == boolean.class) return "Z";
        if (c == byte.class) return "B";
        if (c == void.class) return "V";
        return "L" + c.getName().replace('.', '/') + ";";
    }

    /**
     * Runs the implementation of native number index. On an instance call ErrorCode is set: 0 on
     * success, the Fail's code on failure, when the native then answers its code (an int that is
     * not a handle) or 0, null or false.
     */
    public static Object call(Object self, int index, Object[] args) throws Throwable {
        Method m, impl;
        synchronized (natives) {
            m = natives.get(index);
            impl = impls.get(index);
        }
        Object[] all = new Object[args.length + 1];
        all[0] = self;
        Class<?>[] q = impl.getParameterTypes();
        for (int k = 0; k < args.length; k++) {
            all[k + 1] = q[k + 1] == long.class && args[k] instanceof Integer ? (Object) ((Integer) args[k]).longValue() : args[k];
        }
        boolean instance = !(self instanceof Class);
        int code;
        try {
            if (instance) setField(self, "ErrorCode", 0);
            Object r = impl.invoke(null, all);
            if (m.getReturnType() == int.class && r instanceof Long) r = (int) (long) (Long) r;
            return r;
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof sun.security.pkcs11.wrapper.PKCS11Exception) t = Token.fail((sun.security.pkcs11.wrapper.PKCS11Exception) t);
            if (t instanceof Fail) code = ((Fail) t).code;
            else if (t instanceof Error || m.getReturnType() == void.class && !instance) throw t;
            else code = FS_RTN_ERROR;
        }
        if (instance) setField(self, "ErrorCode", code);
        Class<?> r = m.getReturnType();
        if (r == int.class) return impl.getReturnType() == int.class ? code : 0;
        if (r == long.class) return 0L;
        if (r == boolean.class) return false;
        return null;
    }

    /** Sets a field of the caller's object, as a JNI library would, in the field's own type. */
    public static void setField(Object self, String name, Object value) {
        try {
            Field f = self.getClass().getDeclaredField(name);
            f.setAccessible(true);
            if (f.getType() == int.class) f.setInt(self, ((Number) value).intValue());
            else if (f.getType() == long.class) f.setLong(self, ((Number) value).longValue());
            else f.set(self, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads a field of the caller's object or class. */
    public static Object getField(Object self, String name) {
        try {
            Class<?> c = self instanceof Class ? (Class<?>) self : self.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(Modifier.isStatic(f.getModifiers()) ? null : self);
        } catch (NoSuchFieldException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The part (1, 2 or 3) that the caller is, by its Version, where one native means different things in each. */
    static int part(Object self) {
        Object v = getField(self, "Version");
        return "2,1,10,1018".equals(v) ? 2 : "1,1,11,704".equals(v) ? 3 : 1;
    }

    /**
     * A Java-side int handle that a wrapper hands straight to native: resolved through the class's
     * own static handleMap where it has one (001, 002), as the real library could through JNI;
     * 003 has none, and there the handle is already the stand-in's number.
     */
    public static long resolve(Object self, int h) {
        Object map = getField(self, "handleMap");
        if (map == null) return h;
        Object v = ((Map<?, ?>) map).get(Integer.valueOf(h));
        return v == null ? 0 : ((Long) v).longValue();
    }
}
