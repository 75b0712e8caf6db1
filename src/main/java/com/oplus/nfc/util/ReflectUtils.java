package com.oplus.nfc.util;

import com.oplus.nfc.diagnose.Log;

import java.lang.reflect.Method;

/**
 * Calls methods of classes that may be absent at run time.
 */
public class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    private ReflectUtils() {
    }

    /**
     * Calls the method of the named class whose name matches and whose parameters accept the
     * arguments, on obj (null for a static method). Returns the method's result, or null when the
     * class or method is missing or the call fails.
     */
    public static Object callMethodOnObjectWithClassName(Object obj, String className,
            String methodName, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = findMethod(clazz, methodName, args);
            if (method == null) {
                Log.e(TAG, "no method " + className + "#" + methodName);
                return null;
            }
            method.setAccessible(true);
            return method.invoke(obj, args);
        } catch (Exception e) {
            Log.e(TAG, "call " + className + "#" + methodName + " failed, " + e);
            return null;
        }
    }

    private static Method findMethod(Class<?> clazz, String methodName, Object[] args) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(methodName)
                        && accepts(method.getParameterTypes(), args)) {
                    return method;
                }
            }
        }
        return null;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        return Void.class;
    }
}
