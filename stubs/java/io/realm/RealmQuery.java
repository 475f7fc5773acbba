/*
 * Replacement, written for this project, of the Realm database's query: selects the stored
 * objects of one class.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> mClass;
    private final List<E> mObjects;

    RealmQuery(Class<E> clazz, List<E> objects) {
        mClass = clazz;
        mObjects = objects;
    }

    /**
     * Returns every stored object of the class, ordered by the value of fieldName, which must be
     * a Comparable field (a number or a String) of the class or one of its superclasses.
     */
    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        final Field field = findField(fieldName);
        field.setAccessible(true);
        // A sorted copy of the objects stored when where ran, so later writes don't reach it,
        // unlike Realm's results, which stay live.
        RealmResults<E> results = new RealmResults<>(mObjects);
        Comparator<E> comparator = new Comparator<E>() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            @Override
            public int compare(E a, E b) {
                try {
                    Comparable valueA = (Comparable) field.get(a);
                    Comparable valueB = (Comparable) field.get(b);
                    if (valueA == null || valueB == null) {
                        return valueA == valueB ? 0 : (valueA == null ? -1 : 1);
                    }
                    return valueA.compareTo(valueB);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        Collections.sort(results, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(comparator) : comparator);
        return results;
    }

    private Field findField(String fieldName) {
        for (Class<?> c = mClass; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // Look in the superclass.
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + mClass.getSimpleName());
    }
}
