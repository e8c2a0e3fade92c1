// Stand-in for Realm Java's io.realm.FieldAttribute; the map-based dynamic model ignores it.
package io.realm;

public enum FieldAttribute {
    INDEXED, PRIMARY_KEY, REQUIRED
}
