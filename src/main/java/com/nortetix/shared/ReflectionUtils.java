/*
 * Reflection helpers that read private state through field paths and parameterless methods, and
 * that open a JDK module package to another module. Field and method lookups walk from the runtime
 * class up through its superclasses. The nearest declaration wins, so a shadowing field or
 * overriding method in a subclass hides the parent's. Every failure to find or read a member
 * surfaces as ReflectionFieldException.
 */
package com.nortetix.shared;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReflectionUtils {

    private ReflectionUtils() { }

    /**
     * Follows a path of (possibly private, possibly inherited) fields: the first is read from {@code target}, each
     * next one from the previous value. A java.lang.reflect.InaccessibleObjectException (module encapsulation) is
     * not caught.
     *
     * @throws ReflectionFieldException if a field does not exist, cannot be read, or a value along the path is null
     */
    @Nullable
    public static Object getFieldValue(@NotNull Object target, String... fieldPath) throws ReflectionFieldException {
        // An empty path returns target itself. Only a null met before a later field throws, so a
        // null final value is returned as is.
        Object current = target;
        for (String fieldName : fieldPath) {
            if (current == null) {
                throw new ReflectionFieldException("Cannot read field '" + fieldName + "' of a null value");
            }
            // Each step looks up the field on the runtime class of the current value, not on any
            // declared type.
            Field field = findField(current.getClass(), fieldName);
            field.setAccessible(true);
            try {
                current = field.get(current);
            } catch (IllegalAccessException e) {
                throw new ReflectionFieldException("Cannot read field '" + fieldName + "' of " + current.getClass().getName(), e);
            }
        }
        return current;
    }

    /**
     * Calls the (possibly private, possibly inherited) method without parameters named {@code methodName}.
     */
    @Nullable
    public static Object getMethodResult(@NotNull Object target, String methodName) throws ReflectionFieldException, InvocationTargetException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                // Only parameterless methods match. Methods declared only on interfaces are not
                // found, because only the class chain is searched.
                Method method = c.getDeclaredMethod(methodName);
                method.setAccessible(true);
                // Whatever the method throws arrives wrapped in InvocationTargetException, which
                // is passed to the caller unchanged.
                return method.invoke(target);
            } catch (NoSuchMethodException e) {
                // try the superclass
            } catch (IllegalAccessException e) {
                throw new ReflectionFieldException("Cannot call " + methodName + "() of " + c.getName(), e);
            }
        }
        throw new ReflectionFieldException("No method " + methodName + "() in " + target.getClass().getName());
    }

    /**
     * Opens package {@code packageName} of module {@code moduleName} to {@code toModule}, so that
     * setAccessible works there. Needs java.lang opened to the caller (Tomcat starts with that); otherwise the
     * InaccessibleObjectException is thrown.
     */
    public static void allowReflection(String moduleName, String packageName, Module toModule) throws ReflectiveOperationException {
        Module module = ModuleLayer.boot().findModule(moduleName)
                .orElseThrow(() -> new ClassNotFoundException("No module named " + moduleName));
        // Returning early means repeated calls do nothing when the package is already open to
        // toModule.
        if (module.isOpen(packageName, toModule)) {
            return;
        }
        Method implAddOpens = Module.class.getDeclaredMethod("implAddOpens", String.class, Module.class);
        // implAddOpens is private in java.lang.Module, so this setAccessible call is where the
        // need for java.lang to be opened applies.
        implAddOpens.setAccessible(true);
        implAddOpens.invoke(module, packageName, toModule);
    }

    @NotNull
    private static Field findField(Class<?> type, String fieldName) throws ReflectionFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new ReflectionFieldException("No field '" + fieldName + "' in " + type.getName());
    }
}
