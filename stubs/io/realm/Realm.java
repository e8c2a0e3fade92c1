// Stand-in for Realm Java's io.realm.Realm (2.x-4.x API). One instance per thread, counted, so
// calls nest; one write lock for every thread, taken by beginTransaction and released by
// commitTransaction or by the thread's last close. The data lives in RealmStore.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {

    static File filesDir;
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Realm> instances = new ThreadLocal<>();
    private static final ReentrantLock writeLock = new ReentrantLock();

    private int references;
    private boolean inTransaction;

    private Realm() {
    }

    public static void init(Context context) {
        filesDir = context.getFilesDir();
    }

    /** Equal configurations are set twice per process (content provider, then application). */
    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmStore.open(defaultConfiguration);
        Realm realm = instances.get();
        if (realm == null) {
            realm = new Realm();
            instances.set(realm);
        }
        realm.references++;
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        return RealmStore.current().create(clazz, primaryKeyValue);
    }

    public void beginTransaction() {
        writeLock.lock();
        inTransaction = true;
    }

    public void commitTransaction() {
        try {
            RealmStore.current().save();
        } finally {
            inTransaction = false;
            writeLock.unlock();
        }
    }

    /** The thread's last close releases a transaction left open; its changes are not rolled back. */
    @Override
    public void close() {
        if (--references > 0) {
            return;
        }
        instances.remove();
        if (inTransaction) {
            inTransaction = false;
            writeLock.unlock();
        }
    }

    static void checkInTransaction() {
        Realm realm = instances.get();
        if (realm == null || !realm.inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
