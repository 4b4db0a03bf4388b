/*
 * Looks up Throwable's public addSuppressed method that takes a single Throwable, once at class
 * load, and keeps it for reflective calls.
 */
package app.core;

import java.lang.reflect.Method;

public abstract class SuppressedReflection {
    /**
     * Null when no public addSuppressed method taking a Throwable was found.
     */
    public static final Method addSuppressedMethod;

    static {
        Method method;
        Object obj = null;
        Method[] methods = Throwable.class.getMethods();
        MediaUtil.checkNotNullValue(methods);
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                method = null;
                break;
            }
            method = methods[i];
            if (MediaUtil.objectsEqual(method.getName(), "addSuppressed")) {
                Class<?>[] parameterTypes = method.getParameterTypes();
                MediaUtil.checkNotNullNamed(parameterTypes, "getParameterTypes(...)");
                // obj holds the single parameter type, and the search stops only when that type is
                // Throwable itself.
                if (parameterTypes.length == 1) {
                    obj = parameterTypes[0];
                }
                if (MediaUtil.objectsEqual(obj, Throwable.class)) {
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = method;
        int length2 = methods.length;
        for (int j = 0; j < length2 && !MediaUtil.objectsEqual(methods[j].getName(), "getSuppressed"); j++) {
        }
    }
}
