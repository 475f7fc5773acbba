/*
 * Replacement, written for this project, of the Realm database's object base class: the store
 * (io.realm.Realm) keeps subclasses of this in memory.
 */
package io.realm;

/**
 * Base class of the objects that Realm stores.
 */
public abstract class RealmObject {
}
