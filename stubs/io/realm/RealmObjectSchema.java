// Stand-in for Realm Java's io.realm.RealmObjectSchema: changes every row of one stored class.
package io.realm;

import java.lang.reflect.Array;
import java.util.List;

public class RealmObjectSchema {

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final List<DynamicRealmObject> rows;

    RealmObjectSchema(List<DynamicRealmObject> rows) {
        this.rows = rows;
    }

    /** Primitive fields start at 0 or false, others at null. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        // The attributes are ignored and a field that already exists is overwritten with the
        // initial value, whereas Realm throws when the field name is already present.
        Object initial = fieldType.isPrimitive() ? Array.get(Array.newInstance(fieldType, 1), 0) : null;
        for (DynamicRealmObject row : rows) {
            row.fields.put(fieldName, initial);
        }
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        for (DynamicRealmObject row : rows) {
            row.fields.remove(fieldName);
        }
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        for (DynamicRealmObject row : rows) {
            row.fields.put(newFieldName, row.fields.remove(currentFieldName));
        }
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String fieldName) {
        if (rows.stream().map(row -> row.fields.get(fieldName)).distinct().count() != rows.size()) {
            throw new IllegalStateException("Field \"" + fieldName + "\" holds duplicate values");
        }
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        for (DynamicRealmObject row : rows) {
            function.apply(row);
        }
        return this;
    }
}
