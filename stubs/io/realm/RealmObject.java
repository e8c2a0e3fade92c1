// Stand-in for Realm Java's io.realm.RealmObject: stored objects are the live Java instances.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.checkInTransaction();
        RealmStore.current().delete(this);
    }
}
