/*
 * Replacement, written for this project, of the Realm database's query results: a list of the
 * objects a query found, in the order asked for.
 */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Unlike Realm's, these results can be changed with add or remove.
 */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    RealmResults(Collection<E> objects) {
        super(objects);
    }
}
