/*
 * Loads classes through the shared class loader and calls methods on objects whose types are not
 * compiled against. invoke finds methods with findMethod, which falls back to the class's direct
 * interfaces, and passes a Class object through as the target for static calls.
 */
package com.branevik.job.utils;

import com.branevik.client.Common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionHelper {

    private static Method findMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) throws NoSuchMethodException {
        try {
            // When the class has no matching public method, each directly implemented interface is
            // tried in turn; superinterfaces are not searched, and the first miss is the one
            // thrown.
            return clazz.getMethod(methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            // fall back to the interfaces the class implements
            for (Class<?> iface : clazz.getInterfaces()) {
                try {
                    return iface.getMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException ignored) {
                }
            }
            throw e;
        }
    }

    public static Object invoke(Object obj, String methodName, Class<?>[] paramTypes, Object[] args)
            throws Exception {
        if (obj == null) {
            // A null target returns null instead of throwing, so chained calls carry null onward.
            return null;
        }
        try {
            Class<?> clazz = (obj instanceof Class) ? (Class<?>) obj : obj.getClass();
            Method method = findMethod(clazz, methodName, paramTypes);
            return method.invoke(obj, args);
        } catch (InvocationTargetException e) {
            // An Exception thrown by the called method is rethrown unwrapped; an Error is wrapped
            // instead.
            if (e.getTargetException() instanceof Exception) {
                throw (Exception) e.getTargetException();
            }
            throw new Exception("Reflection call failed: " + methodName + " on " + obj.getClass().getName(), e);
        } catch (Exception e) {
            // Lookup and access failures are wrapped with the method name.
            throw new Exception("Reflection setup failed for: " + methodName, e);
        }
    }

    public static Object getStaticField(String className, String fieldName) throws Exception {
        try {
            Class<?> clazz = Class.forName(className);
            return clazz.getField(fieldName).get(null);
        } catch (Exception e) {
            throw new Exception("Failed to get static field " + fieldName + " from " + className, e);
        }
    }
    
    public static Class<?> getClass(String className) throws Exception {
        return Common.common_classLoader.loadClass(className);
    }
}
