/*
 * Replacement, written for this project, of the Realm database: an in-memory store of
 * RealmObjects, one list per class, shared by every instance and kept for the life of the
 * process. No class here declares a primary key, so insertOrUpdate adds the object (as Realm
 * does for a class without a primary key).
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    /**
     * The stored objects of each class.
     */
    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();
    private static Context sApplicationContext;

    private Realm() {
    }

    /**
     * Must run once, from Application.onCreate, before getDefaultInstance.
     */
    public static synchronized void init(Context context) {
        sApplicationContext = context.getApplicationContext();
    }

    public static synchronized Realm getDefaultInstance() {
        if (sApplicationContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm();
    }

    /**
     * A query over the stored objects of clazz, as they are now.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (STORE) {
            List<RealmObject> objects = STORE.get(clazz);
            return new RealmQuery<>(clazz, objects == null ? new ArrayList<E>() : new ArrayList<>((List<E>) objects));
        }
    }

    /**
     * Runs transaction with the store locked, so other threads see all of its changes or none.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (STORE) {
            // If transaction throws, the changes it already made stay, unlike Realm, which cancels
            // the transaction and rethrows.
            transaction.execute(this);
        }
    }

    /**
     * Stores object under its class.
     */
    public void insertOrUpdate(RealmObject object) {
        synchronized (STORE) {
            List<RealmObject> objects = STORE.get(object.getClass());
            if (objects == null) {
                objects = new ArrayList<>();
                STORE.put(object.getClass(), objects);
            }
            // Keeps the caller's object itself and needs no open transaction, unlike Realm, which
            // copies the data in and throws outside a write transaction.
            objects.add(object);
        }
    }

    /**
     * Nothing to release: the store lives in memory for the whole process.
     */
    public void close() {
    }

    /**
     * The work passed to executeTransaction.
     */
    public interface Transaction {
        void execute(Realm realm);
    }
}
