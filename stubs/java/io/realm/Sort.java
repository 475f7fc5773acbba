/*
 * Replacement, written for this project, of the Realm database's sort order.
 */
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
