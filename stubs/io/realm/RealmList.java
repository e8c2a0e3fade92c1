// Stand-in for Realm Java's io.realm.RealmList: a plain list of stored objects. clear() drops the
// links only; deleting an object takes it out of every RealmList (RealmStore.delete).
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
