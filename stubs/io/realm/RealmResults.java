// Stand-in for Realm Java's io.realm.RealmResults: a snapshot list of the objects a query matched.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> found) {
        super(found);
    }

    public E first() {
        if (isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return get(0);
    }

    public boolean deleteAllFromRealm() {
        Realm.checkInTransaction();
        for (E object : this) {
            RealmStore.current().delete(object);
        }
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
