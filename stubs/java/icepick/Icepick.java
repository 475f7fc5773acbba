/*
 * Replacement, written for this project, of the Icepick library's runtime: finds the
 * "<TargetClass>$$Icepick" class that sits beside a class with @State fields and runs it to save
 * those fields into, and restore them from, an instance-state Bundle.
 */
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point called from the activities' onCreate and onSaveInstanceState.
 */
public final class Icepick {

    private static final String SUFFIX = "$$Icepick";

    /**
     * Injector found for each target class; a class with none in its hierarchy maps to
     * NO_INJECTOR, so the look-up runs once per class.
     */
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS = new HashMap<>();
    private static final Injector.Object<Object> NO_INJECTOR = new Injector.Object<>();

    private Icepick() {
    }

    /**
     * Writes the @State fields of target into state.
     */
    public static <T> void saveInstanceState(T target, Bundle state) {
        getInjector(target.getClass()).save(target, state);
    }

    /**
     * Reads the @State fields of target back from state; a null state leaves them as they are.
     */
    public static <T> void restoreInstanceState(T target, Bundle state) {
        getInjector(target.getClass()).restore(target, state);
    }

    /**
     * Walks up from cls to the first class that has a generated $$Icepick class, stopping at the
     * framework's own classes, which never have one.
     */
    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> getInjector(Class<?> cls) {
        Injector.Object<Object> injector = INJECTORS.get(cls);
        if (injector != null) {
            return injector;
        }
        String name = cls.getName();
        // Icepick itself stops only at classes under "android." and "java.", while this check also
        // stops at "androidx." classes.
        if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
            injector = NO_INJECTOR;
        } else {
            try {
                Class<?> injectorClass = Class.forName(name + SUFFIX, true, cls.getClassLoader());
                injector = (Injector.Object<Object>) injectorClass.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                injector = getInjector(cls.getSuperclass());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create " + name + SUFFIX, e);
            }
        }
        INJECTORS.put(cls, injector);
        return injector;
    }
}
