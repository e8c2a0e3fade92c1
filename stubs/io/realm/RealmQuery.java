// Stand-in for Realm Java's io.realm.RealmQuery: equality filters on Java field names, evaluated
// over the stored objects in table order.
package io.realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {

    private final Class<E> clazz;
    private final List<Predicate<Object>> filters = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // An unknown field name fails only when findAll tests an object, and never on an empty
        // table, whereas Realm throws on adding the filter.
        filters.add(object -> Objects.equals(RealmStore.get(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        filters.add(object -> Objects.equals(RealmStore.get(object, fieldName), value));
        return this;
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> set = Arrays.asList(values);
        filters.add(object -> set.contains(RealmStore.get(object, fieldName)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(RealmStore.current().find(clazz, filters));
    }

    /** Ascending; the sort is stable, so ties keep table (insertion) order. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAllSorted(String fieldName) {
        RealmResults<E> results = findAll();
        results.sort((a, b) -> ((Comparable<Object>) RealmStore.get(a, fieldName)).compareTo(RealmStore.get(b, fieldName)));
        return results;
    }

    public E findFirst() {
        List<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }
}
