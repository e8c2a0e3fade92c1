/*
 * Reads and writes Realm rows of ChickenTimerTargetObject, each linking one ChickenObject to an
 * active flag. Every write method opens and commits its own transaction on the passed Realm, so
 * callers must not already hold one open. Lookups build on the private query helper, and
 * findByUuid also feeds update. Missing rows are reported as TimerTargetNotExistException rather
 * than null or an empty result, except when findByUuids gets an empty list.
 */
package jp.co.rensalio.chicken.data.data_store;

import android.support.annotation.NonNull;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.data.realm_object.ChickenTimerTargetObject;
import jp.co.rensalio.chicken.data.service.Translator;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerTargetNotExistException;

/**
 * チキンのタイマー対象テーブル操作クラス
 *
 */
public class ChickenTimerTargetDataStore {
    @NonNull
    public ChickenTimerTargetObject create(@NonNull ChickenTimerTarget timerTarget, @NonNull ChickenObject chickenObject, @NonNull Realm realm) {
        ChickenTimerTargetObject timerTargetObject;
        realm.beginTransaction();
        {
            timerTargetObject = Translator.toTimerTargetObject(timerTarget, chickenObject, realm);
        }
        realm.commitTransaction();
        return timerTargetObject;
    }

    @NonNull
    public List<ChickenTimerTargetObject> create(@NonNull List<ChickenTimerTarget> chickenTimerTargets, @NonNull List<ChickenObject> chickenObjects, @NonNull Realm realm) {
        List<ChickenTimerTargetObject> chickenTimerTargetObjects = new ArrayList<>();
        realm.beginTransaction();
        {
            for (int i = 0 ; i < chickenTimerTargets.size() ; i++) {
                ChickenTimerTargetObject timerTargetObject = Translator.toTimerTargetObject(chickenTimerTargets.get(i), chickenObjects.get(i), realm);
                chickenTimerTargetObjects.add(timerTargetObject);
            }
        }
        realm.commitTransaction();
        return chickenTimerTargetObjects;
    }

    @NonNull
    public RealmResults<ChickenTimerTargetObject> findAll(@NonNull Realm realm) {
        RealmResults<ChickenTimerTargetObject> chickenTimerTargetObjects;
        {
            chickenTimerTargetObjects = query(realm).findAll();
        }
        return chickenTimerTargetObjects;
    }

    @NonNull
    public ChickenTimerTargetObject findByUuid(@NonNull String uuid, @NonNull Realm realm) throws InternalException {
        ChickenTimerTargetObject timerTargetObject = query(realm).equalTo("uuid", uuid).findFirst();
        if (timerTargetObject == null) throw new TimerTargetNotExistException();
        return timerTargetObject;
    }

    @NonNull
    public List<ChickenTimerTargetObject> findByUuids(@NonNull List<String> uuids, @NonNull Realm realm) throws InternalException {
        if (uuids.isEmpty()) return new ArrayList<>();

        String[] uuidArray = uuids.toArray(new String[0]);
        RealmResults<ChickenTimerTargetObject> all = query(realm).in("uuid", uuidArray).findAll();
        if (all.size() != uuids.size()) throw new TimerTargetNotExistException();
        return all;
    }

    /**
     * チキンを参照する、タイマーターゲットのリストを取得
     */
    @NonNull
    public List<ChickenTimerTargetObject> findByChickenUuid(@NonNull String chickenUuid, @NonNull Realm realm) throws InternalException {
        RealmResults<ChickenTimerTargetObject> all = findAll(realm);

        List<ChickenTimerTargetObject> result = new ArrayList<>();
        for (ChickenTimerTargetObject timerTargetObject : all) {
            if (timerTargetObject.getChickenObject() != null && timerTargetObject.getChickenObject().getUuid().equals(chickenUuid)) {
                result.add(timerTargetObject);
            }
        }

        if (result.isEmpty()) throw new TimerTargetNotExistException();

        return result;
    }

    @NonNull
    public ChickenTimerTargetObject update(@NonNull ChickenTimerTarget timerTarget, @NonNull ChickenObject chickenObject, @NonNull Realm realm) throws InternalException {
        // The lookup runs before the transaction opens, so a missing uuid throws without leaving a
        // transaction open.
        ChickenTimerTargetObject timerTargetObject = findByUuid(timerTarget.getUuid(), realm);
        realm.beginTransaction();
        {
            Translator.updateTimerTargetObject(timerTargetObject, timerTarget, chickenObject);
        }
        realm.commitTransaction();
        return timerTargetObject;
    }

    @NonNull
    public List<ChickenTimerTargetObject> update(@NonNull List<ChickenTimerTargetObject> timerTargetObjects, boolean active, @NonNull Realm realm) throws InternalException {
        // The passed objects must already be managed by this Realm, because setters on managed
        // objects only work inside a transaction.
        realm.beginTransaction();
        for (ChickenTimerTargetObject timerTargetObject : timerTargetObjects) {
            timerTargetObject.setActive(active);
        }
        realm.commitTransaction();
        return timerTargetObjects;
    }

    public void delete(@NonNull ChickenTimerTargetObject timerTargetObject, @NonNull Realm realm) {
        realm.beginTransaction();
        timerTargetObject.deleteFromRealm();
        realm.commitTransaction();
    }

    public void delete(@NonNull List<ChickenTimerTargetObject> timerTargetObjects , @NonNull Realm realm) {
        realm.beginTransaction();
        // 後ろから順に削除する
        for (int i = timerTargetObjects.size() - 1 ; i >= 0 ; i--) {
            timerTargetObjects.get(i).deleteFromRealm();
        }
        realm.commitTransaction();
    }

    public void deleteAll(@NonNull Realm realm) throws InternalException {
        realm.beginTransaction();
        // The query runs inside the transaction, so the rows deleted are those present when it
        // runs.
        findAll(realm).deleteAllFromRealm();
        realm.commitTransaction();
    }

    @NonNull
    private RealmQuery<ChickenTimerTargetObject> query(@NonNull Realm realm) {
        return realm.where(ChickenTimerTargetObject.class);
    }

}
