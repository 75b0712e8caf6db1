/*
 * Wraps a class, and optionally one instance of it, so that methods can be called by reflection.
 * callTargetMethod works out the parameter types from the runtime classes of the arguments, with
 * getObjectClass mapping boxed values to primitives. It then looks up a method declared on the
 * target's own class, makes it accessible and invokes it. Every failure is logged under a tag
 * built from the class's simple name and returns null, so a null result cannot be told apart from
 * a method that returned null.
 */
package com.quanenix.nfc;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.stream.Stream;

public class OplusEditor {
    protected Class clazz;
    protected final String mTag;
    /**
     * Set only by the Object constructor; with the Class constructor it stays null, and every
     * callTargetMethod call logs and returns null.
     */
    private Object target;

    public OplusEditor(Class cls) {
        this.clazz = cls;
        this.mTag = "Nfc-" + cls.getSimpleName();
    }

    public OplusEditor(Object obj) {
        this(obj.getClass());
        this.target = obj;
    }

    public Object callTargetMethod(String name, Object... args) {
        if (this.target == null) {
            Log.d(this.mTag, "target is null, callTargetMethod failed");
            return null;
        }
        try {
            // For example, callTargetMethod("foo", 5, "x") looks up foo(int, String), because the
            // boxed Integer maps to int.
            Class[] clazzs = Stream.of(args).map(o -> getObjectClass(o)).toArray(i -> new Class[i]);
            // getDeclaredMethod finds only methods declared on the target's exact class, so
            // inherited methods are not found and end in the NoSuchMethodException branch.
            Method method = this.target.getClass().getDeclaredMethod(name, clazzs);
            method.setAccessible(true);
            return method.invoke(this.target, args);
        } catch (NoSuchMethodException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
            Log.d(this.mTag, "callTargetMethod failed");
            return null;
        } catch (ClassCastException e2) {
            Log.d(this.mTag, "type conversion failed");
            return null;
        } catch (InvocationTargetException e3) {
            e3.printStackTrace();
            Log.d(this.mTag, "callTargetMethodNoException failed");
            return null;
        }
    }

    // Boxed values map to their primitive types so the method lookup matches primitive parameters
    private Class getObjectClass(Object object) {
        if (object instanceof Integer) {
            return Integer.TYPE;
        }
        if (object instanceof Long) {
            return Long.TYPE;
        }
        if (object instanceof Boolean) {
            return Boolean.TYPE;
        }
        if (object instanceof Float) {
            return Float.TYPE;
        }
        if (object instanceof Double) {
            return Double.TYPE;
        }
        if (object instanceof Byte) {
            return Byte.TYPE;
        }
        if (object instanceof Short) {
            return Short.TYPE;
        }
        if (object instanceof Character) {
            return Character.TYPE;
        }
        if (object instanceof Void) {
            return Void.TYPE;
        }
        // Any other object uses its exact runtime class, so a method whose parameter is declared
        // as a supertype or interface will not match.
        return object.getClass();
    }
}
