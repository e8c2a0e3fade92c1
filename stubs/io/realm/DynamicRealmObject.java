// Stand-in for Realm Java's io.realm.DynamicRealmObject: one stored row, its fields by name. Links
// are other rows, lists of links are lists of rows; RealmStore serialises rows to the file.
package io.realm;

import java.io.Serializable;
import java.util.HashMap;

public class DynamicRealmObject implements Serializable {

    private static final long serialVersionUID = 1L;

    final HashMap<String, Object> fields = new HashMap<>();

    public String getString(String fieldName) {
        return (String) fields.get(fieldName);
    }

    public void setString(String fieldName, String value) {
        fields.put(fieldName, value);
    }

    public long getLong(String fieldName) {
        return ((Number) fields.get(fieldName)).longValue();
    }

    public int getInt(String fieldName) {
        return ((Number) fields.get(fieldName)).intValue();
    }

    public void setBlob(String fieldName, byte[] value) {
        fields.put(fieldName, value);
    }
}
