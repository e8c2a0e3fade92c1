// Stand-in for Realm Java's io.realm.RealmSchema: the classes of a stored file, by simple name.
package io.realm;

import java.util.List;
import java.util.Map;

public class RealmSchema {

    private final Map<String, List<DynamicRealmObject>> tables;

    RealmSchema(Map<String, List<DynamicRealmObject>> tables) {
        this.tables = tables;
    }

    /** Null when the file has no such class. */
    public RealmObjectSchema get(String className) {
        for (Map.Entry<String, List<DynamicRealmObject>> table : tables.entrySet()) {
            String name = table.getKey();
            if (name.substring(name.lastIndexOf('.') + 1).equals(className)) {
                return new RealmObjectSchema(table.getValue());
            }
        }
        return null;
    }
}
