// Part of the stand-in for Realm Java (io.realm): the store behind every Realm instance. Stored
// objects are the live Java instances, one table per model class in insertion order. Each commit
// writes the whole store to the configuration's file (java serialization of the schema version and
// a map from class name to rows, see DynamicRealmObject); opening a file of an older schema version
// runs the configuration's RealmMigration over those rows before they become model objects.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class RealmStore {

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static RealmStore current;

    private final File file;
    private final long schemaVersion;
    private final Map<Class<?>, List<Object>> tables = new LinkedHashMap<>();

    /** Opens the configuration's file, unless the store open now already uses it. */
    static synchronized void open(RealmConfiguration configuration) {
        // A configuration for the file already open is reused without comparison, so its schema
        // version and migration are ignored, whereas Realm rejects a differing configuration for a
        // file it already has open.
        if (current == null || !current.file.equals(configuration.file)) {
            current = new RealmStore(configuration);
        }
    }

    static synchronized RealmStore current() {
        return current;
    }

    /** A new store starts at the configured schema version. */
    @SuppressWarnings("unchecked")
    private RealmStore(RealmConfiguration configuration) {
        file = configuration.file;
        schemaVersion = configuration.schemaVersion;
        if (!file.exists()) {
            return;
        }
        long version;
        Map<String, List<DynamicRealmObject>> rows;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            version = in.readLong();
            rows = (Map<String, List<DynamicRealmObject>>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
        // A file of a newer version than configured is opened as it is, and an older one with no
        // migration set fails with a NullPointerException at the migrate call, whereas Realm
        // throws for both cases.
        if (version < schemaVersion) {
            configuration.migration.migrate(new DynamicRealm(new RealmSchema(rows)), version, schemaVersion);
        }
        materialise(rows);
        if (version < schemaVersion) {
            save();
        }
    }

    /** Builds each row with its class's no-arg constructor, then fills the fields and links. */
    private void materialise(Map<String, List<DynamicRealmObject>> rows) {
        Map<DynamicRealmObject, Object> made = new IdentityHashMap<>();
        for (Map.Entry<String, List<DynamicRealmObject>> table : rows.entrySet()) {
            Class<?> clazz;
            try {
                clazz = Class.forName(table.getKey(), true, RealmStore.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("No model class " + table.getKey(), e);
            }
            for (DynamicRealmObject row : table.getValue()) {
                Object object = newInstance(clazz);
                made.put(row, object);
                table(clazz).add(object);
            }
        }
        for (Map.Entry<DynamicRealmObject, Object> entry : made.entrySet()) {
            Object object = entry.getValue();
            for (Field field : fields(object.getClass())) {
                if (!entry.getKey().fields.containsKey(field.getName())) {
                    continue;
                }
                Object value = entry.getKey().fields.get(field.getName());
                if (value instanceof DynamicRealmObject) {
                    value = made.get(value);
                } else if (value instanceof List) {
                    RealmList<Object> links = new RealmList<>();
                    for (Object row : (List<?>) value) {
                        links.add(made.get(row));
                    }
                    value = links;
                }
                if (value != null || !field.getType().isPrimitive()) {
                    set(field, object, value);
                }
            }
            giveLists(object);
        }
    }

    synchronized void save() {
        Map<Object, DynamicRealmObject> rowOf = new IdentityHashMap<>();
        LinkedHashMap<String, ArrayList<DynamicRealmObject>> rows = new LinkedHashMap<>();
        for (Map.Entry<Class<?>, List<Object>> table : tables.entrySet()) {
            ArrayList<DynamicRealmObject> tableRows = new ArrayList<>();
            for (Object object : table.getValue()) {
                DynamicRealmObject row = new DynamicRealmObject();
                rowOf.put(object, row);
                tableRows.add(row);
            }
            rows.put(table.getKey().getName(), tableRows);
        }
        for (Map.Entry<Object, DynamicRealmObject> entry : rowOf.entrySet()) {
            for (Field field : fields(entry.getKey().getClass())) {
                Object value = get(field, entry.getKey());
                if (value instanceof RealmObject) {
                    value = rowOf.get(value);
                } else if (value instanceof List) {
                    value = ((List<?>) value).stream().map(rowOf::get).collect(Collectors.toCollection(ArrayList::new));
                }
                entry.getValue().fields.put(field.getName(), value);
            }
        }
        File written = new File(file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(written))) {
            out.writeLong(schemaVersion);
            out.writeObject(rows);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        if (!written.renameTo(file)) {
            throw new IllegalStateException("Cannot write " + file);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> find(Class<E> clazz, List<Predicate<Object>> filters) {
        return (List<E>) table(clazz).stream().filter(object -> filters.stream().allMatch(filter -> filter.test(object)))
                .collect(Collectors.toList());
    }

    synchronized <E> E create(Class<E> clazz, Object primaryKeyValue) {
        Field primaryKey = fields(clazz).stream().filter(field -> field.isAnnotationPresent(PrimaryKey.class))
                .findFirst().orElseThrow(() -> new IllegalArgumentException(clazz.getSimpleName() + " has no primary key"));
        for (Object object : table(clazz)) {
            if (Objects.equals(get(primaryKey, object), primaryKeyValue)) {
                throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
            }
        }
        E object = newInstance(clazz);
        set(primaryKey, object, primaryKeyValue);
        giveLists(object);
        table(clazz).add(object);
        return object;
    }

    /** Takes the object out of its table and out of every RealmList, and clears links to it. */
    synchronized void delete(Object deleted) {
        // Deleting an object that is no longer stored, or never was, does nothing here, whereas
        // Realm throws for an object that is deleted or unmanaged.
        table(deleted.getClass()).removeIf(object -> object == deleted);
        for (List<Object> table : tables.values()) {
            for (Object object : table) {
                for (Field field : fields(object.getClass())) {
                    Object value = get(field, object);
                    if (value == deleted) {
                        set(field, object, null);
                    } else if (value instanceof RealmList) {
                        ((RealmList<?>) value).removeIf(element -> element == deleted);
                    }
                }
            }
        }
    }

    /** The value of the object's field of that Java name (superclass fields included). */
    static Object get(Object object, String fieldName) {
        for (Field field : fields(object.getClass())) {
            if (field.getName().equals(fieldName)) {
                return get(field, object);
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + object.getClass().getSimpleName());
    }

    private List<Object> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, key -> new ArrayList<>());
    }

    private static void giveLists(Object object) {
        for (Field field : fields(object.getClass())) {
            if (field.getType() == RealmList.class && get(field, object) == null) {
                set(field, object, new RealmList<>());
            }
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        return FIELDS.computeIfAbsent(clazz, key -> {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = key; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            return fields;
        });
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + clazz.getName(), e);
        }
    }

    private static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
