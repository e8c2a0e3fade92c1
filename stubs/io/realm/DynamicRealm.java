// Stand-in for Realm Java's io.realm.DynamicRealm: the stored rows, as given to a RealmMigration.
package io.realm;

public class DynamicRealm {

    private final RealmSchema schema;

    DynamicRealm(RealmSchema schema) {
        this.schema = schema;
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
