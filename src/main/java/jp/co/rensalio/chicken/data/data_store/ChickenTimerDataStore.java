/*
 * Stores and looks up ChickenTimerObject rows in Realm, built through Translator from a
 * ChickenTimer entity and its already-made target objects. Lookups by uuid and by field values go
 * through Realm queries built on query(), while lookups by target, chicken or timer id walk the
 * results in memory. Finders for a given uuid, target, chicken or filter throw
 * TimerNotExistException when nothing matches, while findAll and findByChickenUuidOrEmpty return
 * lists that may be empty. Each create, update and delete wraps its own transaction, so callers
 * must not already be inside one.
 */
package jp.co.rensalio.chicken.data.data_store;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.rensalio.chicken.data.realm_object.ChickenTimerObject;
import jp.co.rensalio.chicken.data.realm_object.ChickenTimerTargetObject;
import jp.co.rensalio.chicken.data.service.Translator;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerNotExistException;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.TimeReference;

public class ChickenTimerDataStore {

    @NonNull
    public ChickenTimerObject create(@NonNull ChickenTimer chickenTimer,
                                     @NonNull List<ChickenTimerTargetObject> targets,
                                     @NonNull Realm realm) {
        realm.beginTransaction();
        ChickenTimerObject object = Translator.toTimerObject(chickenTimer, targets, realm);
        realm.commitTransaction();
        return object;
    }

    @NonNull
    public List<ChickenTimerObject> findAll(@NonNull Realm realm) {
        // Copies the results into an ArrayList so they can be sorted in place. It orders by time
        // of day and, on ties, by actionTypeRaw: 7:05:00 sorts before 7:30:00, and two timers at
        // 7:05:00 sort by their action type value.
        List<ChickenTimerObject> allObjects = new ArrayList<>(query(realm).findAll());
        Collections.sort(allObjects, (o0, o1) -> {
            if (o0.getHour() != o1.getHour()) {
                return o0.getHour() - o1.getHour();
            } else if (o0.getMinute() != o1.getMinute()) {
                return o0.getMinute() - o1.getMinute();
            } else if (o0.getSecond() != o1.getSecond()) {
                return o0.getSecond() - o1.getSecond();
            }
            return o0.getActionTypeRaw() - o1.getActionTypeRaw();
        });
        return allObjects;
    }

    @NonNull
    public ChickenTimerObject findByUuid(@NonNull String uuid, @NonNull Realm realm) throws InternalException {
        ChickenTimerObject object = query(realm)
                .equalTo("uuid", uuid)
                .findFirst();
        if (object == null) {
            throw new TimerNotExistException();
        }
        return object;
    }

    @NonNull
    public List<ChickenTimerObject> findByUuids(@NonNull List<String> uuids, @NonNull Realm realm) throws InternalException {
        if (uuids.isEmpty()) {
            return new ArrayList<>();
        }

        String[] uuidArray = uuids.toArray(new String[0]);
        RealmResults<ChickenTimerObject> matchedTimers = query(realm)
                .in("uuid", uuidArray)
                .findAll();
        if (matchedTimers.size() != uuids.size()) {
            throw new TimerNotExistException();
        }
        return matchedTimers;
    }

    @NonNull
    public ChickenTimerObject findByTargetUuid(@NonNull String targetUuid, @NonNull Realm realm) throws InternalException {
        RealmResults<ChickenTimerObject> allTimers = query(realm).findAll();

        for (ChickenTimerObject chickenTimer : allTimers) {
            for (ChickenTimerTargetObject target : chickenTimer.getTargets()) {
                if (target.getUuid().equals(targetUuid)) {
                    return chickenTimer;
                }
            }
        }
        throw new TimerNotExistException();
    }

    @NonNull
    public List<ChickenTimerObject> findByChickenUuid(@NonNull String chickenUuid, @NonNull Realm realm) throws InternalException {
        RealmResults<ChickenTimerObject> allChickenTimers = query(realm).findAll();

        List<ChickenTimerObject> ret = new ArrayList<>(allChickenTimers.size());
        for (ChickenTimerObject chickenTimer : allChickenTimers) {
            for (ChickenTimerTargetObject target : chickenTimer.getTargets()) {
                if (target.getChickenObject() != null &&
                        target.getChickenObject().getUuid().equals(chickenUuid)) {
                    ret.add(chickenTimer);
                }
            }
        }
        if (ret.isEmpty()) {
            throw new TimerNotExistException();
        }
        return ret;
    }

    @NonNull
    public List<ChickenTimerObject> findByChickenUuidOrEmpty(@NonNull String chickenUuid, @NonNull Realm realm) {
        try {
            return findByChickenUuid(chickenUuid, realm);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    @NonNull
    public List<ChickenTimerObject> findBy(@Nullable ActionType actionType,
                                           @Nullable Integer weekDays,
                                           @Nullable Integer hour,
                                           @Nullable Integer minute,
                                           @Nullable Integer second,
                                           @Nullable byte[] timerId,
                                           @Nullable TimeReference timeReference,
                                           @NonNull Realm realm) throws InternalException {
        // Each non-null argument adds one equality condition, so the query matches rows that meet
        // all the given values; null means no filter on that field.
        RealmQuery<ChickenTimerObject> query = query(realm);
        if (actionType != null) {
            query = query.equalTo("actionTypeRaw", actionType.getRawValue());
        }
        if (weekDays != null) {
            query = query.equalTo("weekDays", weekDays);
        }
        if (hour != null) {
            query = query.equalTo("hour", hour);
        }
        if (minute != null) {
            query = query.equalTo("minute", minute);
        }
        if (second != null) {
            query = query.equalTo("second", second);
        }
        if (timeReference != null) {
            query = query.equalTo("timeReferenceRaw", timeReference.getRawValue());
        }

        RealmResults<ChickenTimerObject> matchedTimers = query.findAll();
        List<ChickenTimerObject> ret = new ArrayList<>(matchedTimers.size());
        // Compares timerId by content against the whole stored timer id. This filter is applied in
        // memory after the query.
        if (timerId != null) {
            for (ChickenTimerObject object : matchedTimers) {
                if (Arrays.equals(object.getTimerId(), timerId)) {
                    ret.add(object);
                }
            }
        } else {
            ret.addAll(matchedTimers);
        }

        // 1つ以上引数が指定された場合は, 該当するタイマーがなければ例外を送出
        if (actionType != null ||
                weekDays != null ||
                hour != null ||
                minute != null ||
                second != null ||
                timerId != null ||
                timeReference != null) {
            if (ret.isEmpty()) {
                throw new TimerNotExistException();
            }
        }
        return ret;
    }

    /**
     * The lookup comes before the transaction, so an unknown uuid throws without opening one.
     */
    public ChickenTimerObject update(@NonNull ChickenTimer chickenTimer,
                                     @NonNull List<ChickenTimerTargetObject> targets,
                                     @NonNull Realm realm) throws InternalException {
        ChickenTimerObject object = findByUuid(chickenTimer.getUuid(), realm);
        realm.beginTransaction();
        Translator.updateTimerObject(object, chickenTimer, targets);
        realm.commitTransaction();
        return object;
    }

    /**
     * Throws from findByUuid when the uuid is unknown, and nothing is deleted then.
     */
    public void delete(@NonNull String uuid, @NonNull Realm realm) {
        delete(findByUuid(uuid, realm), realm);
    }

    public void delete(@NonNull ChickenTimerObject timer, @NonNull Realm realm) {
        realm.beginTransaction();
        timer.deleteFromRealm();
        realm.commitTransaction();
    }

    /**
     * Deletes all rows in one transaction, walking from the last index down so that the loop stays
     * correct if the list shrinks as rows are deleted.
     */
    public void delete(@NonNull List<ChickenTimerObject> timers, @NonNull Realm realm) {
        realm.beginTransaction();
        for (int i = timers.size() - 1; 0 <= i; i--) {
            timers.get(i).deleteFromRealm();
        }
        realm.commitTransaction();
    }

    /**
     * Iterates over the copied list from findAll, so deleting rows doesn't disturb the loop; each
     * row is deleted in its own transaction.
     */
    public void deleteAll(@NonNull Realm realm) throws InternalException {
        for (ChickenTimerObject object : findAll(realm)) {
            delete(object, realm);
        }
    }

    // ---- プライベートメソッド ----

    @NonNull
    private RealmQuery<ChickenTimerObject> query(@NonNull Realm realm) {
        // Base query for every finder here; conditions are added to the returned query.
        return realm.where(ChickenTimerObject.class);
    }

}
