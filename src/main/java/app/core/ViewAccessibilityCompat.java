/*
 * Reads and sets a View's accessibility delegate across API levels. From API 29 the platform
 * getter is used. Below that, the private field is read by reflection, with the Field cached in a
 * static, and one failure turns reflection off for the rest of the process.
 */
package app.core;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Field;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ViewAccessibilityCompat {
    public static Field accessibilityDelegateField = null;
    // Set once reading the delegate through reflection has failed, so it is not tried again.
    public static boolean sReflectionFailed = false;

    public static View.AccessibilityDelegate getAccessibilityDelegate(View view) {
        if (Build.VERSION.SDK_INT >= 29) {
            return ViewApi29.getAccessibilityDelegate(view);
        }
        boolean failed = sReflectionFailed;
        View.AccessibilityDelegate delegate = null;
        if (!failed) {
            try {
                if (accessibilityDelegateField == null) {
                    Field declaredField = View.class.getDeclaredField("mAccessibilityDelegate");
                    accessibilityDelegateField = declaredField;
                    declaredField.setAccessible(true);
                }
                Object value = accessibilityDelegateField.get(view);
                // A null field value, or a value that is not a delegate, gives null.
                if (value instanceof View.AccessibilityDelegate) {
                    delegate = (View.AccessibilityDelegate) value;
                }
            } catch (Throwable th) {
                sReflectionFailed = true;
            }
        }
        return delegate;
    }

    public static void setAccessibilityDelegate(View view, AccessibilityHelper compat) {
        // Passing null does not clear a delegate of type AccessibilityBridge; a fresh
        // AccessibilityHelper's framework delegate is installed instead, while any other current
        // delegate is replaced by null.
        if (compat == null && getAccessibilityDelegate(view) instanceof AccessibilityBridge) {
            compat = new AccessibilityHelper();
        }
        view.setAccessibilityDelegate(compat == null ? null : compat.frameworkDelegate);
    }

    static {
        new AtomicInteger(1);
        sReflectionFailed = false;
        new WeakHashMap();
    }
}
