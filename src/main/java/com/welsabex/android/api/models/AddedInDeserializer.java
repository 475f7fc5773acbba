/*
 * Declares an empty marker annotation with no members, kept only in class files because no
 * retention is given.
 */
package com.welsabex.android.api.models;

public @interface AddedInDeserializer {
}
