/*
 * Stores and looks up ChickenObject rows in Realm, translating from the Chicken entity through
 * Translator on create and update. Lookups by uuid or pAddress use Realm queries, while lookups by
 * byte-array id or conflict id scan every row in memory and compare contents. Single lookups throw
 * ChickenNotExistException when nothing matches. Each write opens and commits its own transaction,
 * so callers must not be in one already.
 */
package jp.co.rensalio.chicken.data.data_store;

import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.data.service.Translator;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.util.app.ByteUtils;

public class ChickenDataStore {

    @NonNull
    public ChickenObject create(@NonNull Chicken chicken, @NonNull Realm realm) {
        // Translation and the battery sync stamp run in one transaction, so the new row is saved
        // with the current time as its last battery sync.
        realm.beginTransaction();
        ChickenObject object = Translator.toChickenObject(chicken, realm);
        object.setBatteryLastSyncDate(System.currentTimeMillis());
        realm.commitTransaction();
        return object;
    }

    /**
     * Returns Realm results sorted by displayOrder ascending; deleteAll relies on this being a
     * RealmResults when it casts it back.
     */
    @NonNull
    public List<ChickenObject> findAll(@NonNull Realm realm) {
        return realm.where(ChickenObject.class)
                .findAllSorted("displayOrder");
    }

    @NonNull
    public ChickenObject findByUuid(@NonNull String uuid, @NonNull Realm realm) throws InternalException {
        ChickenObject object = realm.where(ChickenObject.class)
                .equalTo("uuid", uuid)
                .findFirst();
        if (object == null) {
            throw new ChickenNotExistException();
        }
        return object;
    }

    @NonNull
    public List<ChickenObject> findByUuids(@NonNull List<String> uuids, @NonNull Realm realm) throws InternalException {
        String[] toFind = uuids.toArray(new String[0]);
        if (toFind.length == 0) {
            return new ArrayList<>();
        }

        List<ChickenObject> ret = realm.where(ChickenObject.class)
                .in("uuid", toFind)
                .findAll();
        if (ret.isEmpty()) {
            throw new ChickenNotExistException();
        }
        return ret;
    }

    @NonNull
    public ChickenObject findById(@NonNull byte[] chickenId, @NonNull Realm realm) throws InternalException {
        List<ChickenObject> allChickens = realm.where(ChickenObject.class).findAll();

        for (ChickenObject chicken : allChickens) {
            if (Arrays.equals(chicken.getId(), chickenId)) {
                return chicken;
            }
        }
        throw new ChickenNotExistException();
    }

    @NonNull
    public List<ChickenObject> findByIds(@NonNull List<byte[]> chickenIds, @NonNull Realm realm) throws InternalException {
        if (chickenIds.isEmpty()) {
            return new ArrayList<>();
        }

        List<ChickenObject> allChickens = realm.where(ChickenObject.class).findAll();
        List<ChickenObject> ret = new ArrayList<>();

        for (ChickenObject chicken : allChickens) {
            if (ByteUtils.contains(chicken.getId(), chickenIds)) {
                ret.add(chicken);
            }
        }

        if (ret.size() != chickenIds.size()) {
            throw new ChickenNotExistException();
        }
        return ret;
    }

    @NonNull
    public ChickenObject findByPAddress(@NonNull String pAddress, @NonNull Realm realm) throws InternalException {
        ChickenObject object = realm.where(ChickenObject.class)
                .equalTo("pAddress", pAddress)
                .findFirst();
        if (object == null) {
            throw new ChickenNotExistException();
        }
        return object;
    }

    @NonNull
    public ChickenObject findByConflictedId(@NonNull byte[] conflictId, @NonNull Realm realm) throws InternalException {
        List<ChickenObject> allChickens = realm.where(ChickenObject.class).findAll();

        for (ChickenObject chicken : allChickens) {
            if (Arrays.equals(chicken.getConflictId(), conflictId)) {
                return chicken;
            }
        }
        throw new ChickenNotExistException();
    }

    /**
     * Looks up the row before the transaction opens, so a missing uuid throws with no transaction
     * left open; the returned object is that same managed row, now updated.
     */
    public ChickenObject update(@NonNull Chicken chicken, @NonNull Realm realm) throws InternalException {
        ChickenObject oldChicken = findByUuid(chicken.getUuid(), realm);
        realm.beginTransaction();
        Translator.updateChickenObject(oldChicken, chicken);
        realm.commitTransaction();
        return oldChicken;
    }

    public void delete(@NonNull ChickenObject chicken, @NonNull Realm realm) {
        realm.beginTransaction();
        chicken.deleteFromRealm();
        realm.commitTransaction();
    }

    public void delete(@NonNull String uuid, @NonNull Realm realm) throws InternalException {
        ChickenObject chicken = findByUuid(uuid, realm);
        delete(chicken, realm);
    }

    public void delete(@NonNull byte[] chickenId, @NonNull Realm realm) throws InternalException {
        ChickenObject chicken = findById(chickenId, realm);
        delete(chicken, realm);
    }

    /**
     * Deletes every row in one transaction; the cast holds because findAll returns Realm results.
     */
    public void deleteAll(@NonNull Realm realm) throws InternalException {
        RealmResults<ChickenObject> allChickens = (RealmResults<ChickenObject>) findAll(realm);

        realm.beginTransaction();
        allChickens.deleteAllFromRealm();
        realm.commitTransaction();
    }

}
