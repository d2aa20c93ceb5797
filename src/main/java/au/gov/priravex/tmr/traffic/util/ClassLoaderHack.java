/*
 * Builds a ClassLoader that answers for the base class and the listed subclasses from a name map
 * and hands every other name to the base class's own loader.
 */
package au.gov.priravex.tmr.traffic.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives Parcel.readParcelable a class loader that finds the listed classes of a base type by name.
 */
public class ClassLoaderHack<T> {

    public final ClassLoader classLoader;

    @SafeVarargs
    public ClassLoaderHack(Class<T> base, Class<? extends T>... classes) {
        final Map<String, Class<?>> known = new HashMap<>();
        known.put(base.getName(), base);
        // A class listed twice just overwrites its own entry.
        for (Class<?> c : classes) {
            known.put(c.getName(), c);
        }
        classLoader = new ClassLoader(base.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> c = known.get(name);
                return c != null ? c : super.loadClass(name, resolve);
            }
        };
    }
}
