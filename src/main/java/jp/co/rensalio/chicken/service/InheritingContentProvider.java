/*
 * Exposes the app's stored chicken records read-only to other apps as a fixed-column cursor.
 * onCreate installs the default Realm configuration with the app's schema version and migration.
 * query depends on that default to open the database, then copies every record into an in-memory
 * MatrixCursor. Insert, update, delete and getType all throw UnsupportedOperationException, so a
 * query whose first path segment equals TABLE is the only request that returns data.
 */
package jp.co.rensalio.chicken.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.List;

import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.data.service.AppMigration;

public class InheritingContentProvider extends ContentProvider {
    /**
     * Column names of the returned cursor, in the same order query fills each row; reordering here
     * needs the same change there.
     */
    private static final String[] PROJECTION = {
            "_id",
            "name",
            "icon",
            "token",
            "reversed"
    };
    /**
     * The first path segment a query URI must carry; any other first segment is rejected.
     */
    private static final String TABLE = "CK1Chickens";


    /**
     * Runs when the provider is created, so the default configuration is in place before any query
     * opens Realm.
     */
    @Override
    public boolean onCreate() {
        try {
            Context context = getContext();
            // Without a context nothing can be set up, and returning false reports that the
            // provider failed to start.
            if (context == null) return false;
            AppMigration appMigration = new AppMigration();
            appMigration.init(context);
            // Realm.init must run before the configuration builder is used, because the builder
            // needs the library initialised.
            Realm.init(context);
            RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                    .schemaVersion(AppMigration.LATEST_REALM_SCHEMA_VERSION)
                    .migration(appMigration)
                    .build();
            // query calls Realm.getDefaultInstance, which picks up this configuration, so the
            // schema version and migration apply there too.
            Realm.setDefaultConfiguration(realmConfiguration);
            return true;
        } catch (Exception e) {
            // Any failure during setup is printed and reported as false rather than thrown to the
            // caller.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Ignores projection, selection, selectionArgs and sortOrder: every record comes back with all
     * PROJECTION columns, in the order findAll returns them.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (uri.getPathSegments() == null) throw new UnsupportedOperationException();
        if (!TABLE.equals(uri.getPathSegments().get(0))) throw new UnsupportedOperationException();
        Realm realm = Realm.getDefaultInstance();
        final ChickenDataStore chickenDataStore = new ChickenDataStore();
        List<ChickenObject> chickens = chickenDataStore.findAll(realm);
        MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);
        for (ChickenObject chickenObject : chickens) {
            // Cursor has no boolean getter, so reversed is stored as a number, e.g. true becomes 1
            // and false becomes 0.
            matrixCursor.addRow(new Object[]{
                    chickenObject.getId(),
                    chickenObject.getName(),
                    chickenObject.getIconRaw(),
                    chickenObject.getToken(),
                    (chickenObject.isReversed()) ? 1 : 0
            });
        }
        // Every row value was read while the Realm was open, so the instance opened above can be
        // released before the cursor is returned.
        realm.close();
        return matrixCursor;
    }

    /**
     * Writes and type lookups are not supported; callers can only read.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        throw new UnsupportedOperationException();
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        throw new UnsupportedOperationException();
    }

}
