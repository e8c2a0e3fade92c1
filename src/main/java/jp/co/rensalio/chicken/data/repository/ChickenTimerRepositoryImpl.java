/*
 * Keeps timers in Realm through the chicken, timer and timer-target data stores, turns the stored
 * objects into ChickenTimer entities, and holds the current list of all timers in a
 * BehaviorSubject. Each public operation opens its own default Realm instance in
 * try-with-resources and delegates reads and writes to the data stores. After a write, it either
 * reloads the whole list through refreshTimers or edits the cached list in place, and then emits
 * it. Whenever the emitted list changes, its timer IDs are pushed into the ID factory.
 * InternalException is rethrown unchanged, and any other RuntimeException is wrapped in a
 * ProgramException.
 */
package jp.co.rensalio.chicken.data.repository;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerTargetDataStore;
import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.data.realm_object.ChickenTimerObject;
import jp.co.rensalio.chicken.data.realm_object.ChickenTimerTargetObject;
import jp.co.rensalio.chicken.data.service.ChickenTimerIdFactory;
import jp.co.rensalio.chicken.data.service.Translator;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.exception.standard.SameTimerAlreadySavedException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerTargetNotExistException;
import jp.co.rensalio.chicken.domain.repository.ChickenTimerRepository;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.util.app.MyDate;

import rx.subjects.BehaviorSubject;

public class ChickenTimerRepositoryImpl implements ChickenTimerRepository {
    private static final String TAG = "ChickenTimerRepositoryImpl";

    private final ChickenTimerDataStore mTimerDataStore;
    private final ChickenTimerTargetDataStore mTimerTargetDataStore;
    private final ChickenDataStore mChickenDataStore;
    private final ChickenTimerIdFactory mTimerIdFactory;

    /**
     * Cached list of all timers. create and delete change the list held by the subject in place
     * and re-emit that same instance, so it must stay a mutable list.
     */
    private final BehaviorSubject<List<ChickenTimer>> mTimers;

    public ChickenTimerRepositoryImpl(
            ChickenDataStore chickenDataStore,
            ChickenTimerDataStore timerDataStore,
            ChickenTimerTargetDataStore timerTargetDataStore,
            ChickenTimerIdFactory timerIdFactory) {
        mChickenDataStore = chickenDataStore;
        mTimerDataStore = timerDataStore;
        mTimerTargetDataStore = timerTargetDataStore;
        mTimerIdFactory = timerIdFactory;

        // Starts as an empty mutable ArrayList, because create adds to it and remove deletes from
        // it directly.
        mTimers = BehaviorSubject.create(new ArrayList<>());

        // A BehaviorSubject replays its current value on subscribe, so setUp first runs here with
        // the empty initial list. Each later emission is mapped to its timer IDs in list order.
        // distinctUntilChanged compares the lists with List.equals, and byte arrays compare by
        // reference, so equal contents held in different arrays still count as a change.
        mTimers.onBackpressureLatest().asObservable()
                .map(this::getTimerIds)
                .distinctUntilChanged()
                .subscribe(mTimerIdFactory::setUp);

        // The constructor has no throws clause and catches only RuntimeException, so
        // InternalException must be unchecked. A failed first load is logged and swallowed: the
        // repository is still built, and mTimers keeps its empty list.
        try {
            refreshTimers();
        } catch (RuntimeException e) {
            e.printStackTrace();
            // [!] ユーザにエラー表示はしない
        }
    }

    // Timer ID Service /////////////////////////////////////
    @Override
    public BehaviorSubject<List<ChickenTimer>> getTimers() {
        return mTimers;
    }

    @Override
    public boolean hasUnusedTimerId() {
        return mTimerIdFactory.hasUnusedTimerId();
    }

    @Override
    public byte[] genNewTimerId() throws InternalException {
        return mTimerIdFactory.genNewId();
    }

    @Nullable
    @Override
    public byte[] useTimerId(byte[] preUsingId) {
        return mTimerIdFactory.useId(preUsingId);
    }

    @Override
    public void reuseTimerId(byte[] preUsedId) {
        mTimerIdFactory.reuseId(preUsedId);
    }

    /**
     * The order matters. Invalid timers and targets are pruned first, then targets of expired
     * one-time timers are set inactive, and only then is findAll read. That way the emitted list
     * already reflects both changes. The cached list is replaced by a new one, not edited.
     */
    @Override
    public void refreshTimers() throws InternalException {
        try {
            Log.v(getClass().getSimpleName(), "Update Timers <-- refresh");

            removeInvalidTimers();

            inactivateExpiredTimers();

            mTimers.onNext(findAll());

        } catch (InternalException e) {
            // The exception is only logged here and then rethrown unchanged.
            Log.e(getClass().getSimpleName(), "Refresh timers" + e.toString());
            throw e;
        }
    }

    // Timer CRUD Service //////////////////////////////////
    @NonNull
    @Override
    public ChickenTimer create(ChickenTimer newTimer) throws InternalException {
        // Each new target is linked to the chicken found by its chicken UUID. The timer object is
        // created last, so it can reference the target objects already made.
        try (Realm realm = Realm.getDefaultInstance()) {
            List<ChickenTimerTargetObject> newTargetObjects = new ArrayList<>();
            for (ChickenTimerTarget newTarget : newTimer.getTargets()) {
                ChickenObject newTargetChickenObj = mChickenDataStore.findByUuid(newTarget.getChickenUuid(), realm);
                newTargetObjects.add(mTimerTargetDataStore.create(newTarget, newTargetChickenObj, realm));
            }
            ChickenTimerObject newTimerObject = mTimerDataStore.create(newTimer, newTargetObjects, realm);
            ChickenTimer newChickenTimer = toEntity(newTimerObject);

            // Adds to the cached list in place and emits it at once. refreshTimers below then
            // replaces it with a freshly loaded list, so subscribers get two emissions for one
            // create.
            mTimers.getValue().add(newChickenTimer);
            Log.v(getClass().getSimpleName(), "Update Timers <-- create");
            mTimers.onNext(mTimers.getValue());

            refreshTimers();

            return newChickenTimer;

        } catch (InternalException e) {
            // InternalException is caught before RuntimeException so the broader clause below does
            // not wrap it into a ProgramException. The same pattern repeats throughout this class.
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @NonNull
    @Override
    public List<ChickenTimer> findAll() throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            // toEntity opens a further default Realm instance for each timer while this one is
            // still open.
            return toEntities(mTimerDataStore.findAll(realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @NonNull
    @Override
    public ChickenTimer findByUuid(String uuid) throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            ChickenTimerObject timerObject = mTimerDataStore.findByUuid(uuid, realm);
            return toEntity(timerObject);

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @Override
    @NonNull
    public List<ChickenTimer> findByUuids(List<String> uuids) throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            return toEntities(mTimerDataStore.findByUuids(uuids, realm));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @NonNull
    @Override
    public List<ChickenTimer> findBySameTimerWithoutChickenIds(ChickenTimer newTimer) throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Passes every schedule field of newTimer to the data store query, and no target or
            // chicken UUIDs.
            return Stream.of(
                    mTimerDataStore.findBy(
                            newTimer.getActionType(),
                            newTimer.getWeekDays(),
                            newTimer.getHour(),
                            newTimer.getMinute(),
                            newTimer.getSecond(),
                            newTimer.getTimerId(),
                            newTimer.getTimeReference(),
                            realm))
                    .map(this::toEntity)
                    .collect(Collectors.toList());

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @NonNull
    @Override
    public ChickenTimer findByTarget(ChickenTimerTarget target) throws InternalException {
        // Searches only the cached list, not storage, so the result is only as current as the last
        // emission. Timers are matched by target UUID, and the first match wins. If no timer
        // matches, TimerNotExistException is thrown.
        for (ChickenTimer timer : mTimers.getValue()) {
            for (ChickenTimerTarget timerTarget : timer.getTargets()) {
                if (timerTarget.getUuid().equals(target.getUuid())) {
                    return timer;
                }
            }
        }
        throw new TimerNotExistException();
    }

    @Override
    public void checkConflict(ChickenTimer newTimer) throws InternalException {
        try {
            // Any conflicting timer becomes SameTimerAlreadySavedException. A
            // TimerNotExistException during the lookup counts as no conflict and is dropped.
            if (!findConflict(newTimer).isEmpty()) throw new SameTimerAlreadySavedException();

        } catch (TimerNotExistException e) {
            //ok

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            // Unlike the other methods, the RuntimeException itself is passed to ProgramException
            // here, not its toString().
            throw new ProgramException(e);
        }
    }

    @NonNull
    @Override
    public List<ChickenTimer> findConflict(ChickenTimer newTimer) throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Only hour, minute and second come from newTimer, and the other criteria are passed
            // as null. The finer checks on targets, state and weekdays are left to isConflict
            // below.
            List<ChickenTimerObject> conflictTimerObjects = mTimerDataStore.findBy(
                    null,
                        null,
                                newTimer.getHour(),
                                newTimer.getMinute(),
                                newTimer.getSecond(),
                        null,
                    null,
                    realm);

            return Stream.of(conflictTimerObjects)
                    .map(this::toEntity)
                    .filter(conflictTimer -> isConflict(newTimer, conflictTimer))
                    .collect(Collectors.toList());

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @NonNull
    @Override
    public ChickenTimer update(ChickenTimer updatedTimer) throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Targets削除
            ChickenTimerObject timerObjectInDB = mTimerDataStore.findByUuid(updatedTimer.getUuid(), realm);
            mTimerTargetDataStore.delete(timerObjectInDB.getTargets(), realm);

            // The chicken objects are collected in the same order as updatedTimer.getTargets(),
            // which is the order in which both lists go to create.
            List<String> newTargetChickenUuids = Stream.of(updatedTimer.getTargets())
                    .map(ChickenTimerTarget::getChickenUuid)
                    .collect(Collectors.toList());
            List<ChickenObject> newTargetChickenObjects = new ArrayList<>();
            for (String chickenUuid : newTargetChickenUuids) {
                newTargetChickenObjects.add(mChickenDataStore.findByUuid(chickenUuid, realm));
            }

            // Targets新規登録
            List<ChickenTimerTargetObject> newTargetObjects = mTimerTargetDataStore.create(updatedTimer.getTargets(), newTargetChickenObjects, realm);

            // Timer更新
            ChickenTimerObject newTimerObject = mTimerDataStore.update(updatedTimer, newTargetObjects, realm);
            ChickenTimer newChickenTimer = toEntity(newTimerObject);

            // The cached list is not edited here. refreshTimers reloads it, and that load includes
            // the updated timer.
            refreshTimers();

            return newChickenTimer;

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    /**
     * @return 変更されたentity群
     */
    @NonNull
    @Override
    public List<ChickenTimerTarget> updateTimerTargetsFor(String chickenUuid, boolean active) throws InternalException {
        // Sets the active flag on every target that belongs to the chicken. It returns entities
        // for those targets, each carrying the timer ID of the timer that owns it.
        try (Realm realm = Realm.getDefaultInstance()) {
            List<ChickenTimerTargetObject> timerTargets;
            // "No targets for this chicken" is treated as an empty list, and the update and refresh
            // still run. Any other failure of the lookup is thrown below.
            try {
                timerTargets = mTimerTargetDataStore.findByChickenUuid(chickenUuid, realm);
            } catch (TimerTargetNotExistException e) {
                timerTargets = new ArrayList<>();
            }

            // The update runs even on an empty list, so refreshTimers below still runs when the
            // chicken has no targets.
            timerTargets = mTimerTargetDataStore.update(timerTargets, active, realm);

            List<ChickenTimerTarget> newTimerTargets = new ArrayList<>();
            for (ChickenTimerTargetObject timerTarget : timerTargets) {
                // A lookup is made for each target to find its owning timer, only to copy that
                // timer's ID into the entity.
                byte[] timerId = mTimerDataStore.findByTargetUuid(timerTarget.getUuid(), realm).getTimerId();
                newTimerTargets.add(Translator.toTimerTargetEntity(timerTarget, timerId));
            }

            refreshTimers();

            return newTimerTargets;

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @Override
    public void delete(@NonNull String timerUuid) throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            // The timer is read before anything is deleted, so its target list is still reachable
            // when the targets are removed. The timer itself is deleted after its targets.
            ChickenTimerObject timerObjectInDB = mTimerDataStore.findByUuid(timerUuid, realm);
            mTimerTargetDataStore.delete(timerObjectInDB.getTargets(), realm);

            mTimerDataStore.delete(timerUuid, realm);

            Log.v(getClass().getSimpleName(), "Update Timers <-- delete");
            // Removes the timer from the cached list in place and emits it without reloading from
            // storage.
            mTimers.onNext(remove(mTimers.getValue(), timerUuid));

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @Override
    public void deleteAll() throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Targets are cleared before timers, following the same order as delete.
            mTimerTargetDataStore.deleteAll(realm);
            mTimerDataStore.deleteAll(realm);

            Log.v(getClass().getSimpleName(), "Update Timers <-- DeleteAll");
            // Emits a new empty list. It does not clear the old instance, so anyone still holding
            // the previous list keeps its contents.
            mTimers.onNext(new ArrayList<>());

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @Override
    public void deleteRelated(String targetChickenUuid) throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            // Deletes only the target rows for this chicken. Timers whose only targets were these
            // are left with no targets until removeInvalidTimers below.
            List<ChickenTimerTargetObject> relatedTargets =
                    mTimerTargetDataStore.findByChickenUuid(targetChickenUuid, realm);
            mTimerTargetDataStore.delete(relatedTargets, realm);

        } catch (TimerTargetNotExistException e) {
            // This Chicken isn't target in any timer.

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }

        // Runs after the Realm block has closed, because it opens its own instance. refreshTimers
        // then runs the same pruning again before reloading.
        removeInvalidTimers();

        refreshTimers();
    }

    /**
     * Timers with no targets are removed first. Targets are then checked only against the timers
     * that remain.
     */
    private void removeInvalidTimers() throws InternalException {
        try (Realm realm = Realm.getDefaultInstance()) {
            deleteTimersWithoutTarget(realm);

            deleteTimerTargetsWithoutTimer(realm);

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    /**
     * TargetがついていないTimerをすべて削除する
     */
    private void deleteTimersWithoutTarget(@NonNull Realm realm) throws InternalException {
        // For example, a timer whose target list is empty after deleteRelated is selected here and
        // deleted.
        List<ChickenTimerObject> invalidTimers =
                Stream.of(mTimerDataStore.findAll(realm))
                        .filter(it -> it.getTargets().isEmpty())
                        .collect(Collectors.toList());
        mTimerDataStore.delete(invalidTimers, realm);
    }

    /**
     * Timerからの参照が無いTimerTargetをすべて削除する
     */
    private void deleteTimerTargetsWithoutTimer(@NonNull Realm realm) throws InternalException {
        List<String> targetUuids = new ArrayList<>();
        // Gathers the UUIDs of every target that any remaining timer still refers to. For example,
        // if the timers refer to targets a and b while the store holds a, b and c, only c is
        // deleted.
        for(ChickenTimerObject timerObj : mTimerDataStore.findAll(realm)) {
            targetUuids.addAll(Stream.of(timerObj.getTargets())
                    .map(ChickenTimerTargetObject::getUuid)
                    .collect(Collectors.toList()));
        }

        List<ChickenTimerTargetObject> invalidTimerTargets =
                Stream.of(mTimerTargetDataStore.findAll(realm))
                        .filterNot(it -> targetUuids.contains(it.getUuid()))
                        .collect(Collectors.toList());

        // Returns early so the warning is logged only when something is actually found.
        if (invalidTimerTargets.isEmpty()) return;
	    Log.w(TAG, "Detect Invalid TimerTargets: " + invalidTimerTargets);
        mTimerTargetDataStore.delete(invalidTimerTargets, realm);
    }

    private void inactivateExpiredTimers() throws InternalException {
        // Read once, so every timer is judged against the same instant.
        long unixtimeOnNow = System.currentTimeMillis();

        // A timer counts as one-time when its weekday bitmask equals WeekDay.NONE. It counts as
        // expired when its expire time is at or before now. For example, a one-time timer expiring
        // at 10:00, checked at 10:05, is selected, and one expiring exactly now is too. findAll
        // runs here, but the filter runs lazily inside forEach below.
        Stream<ChickenTimer> expiredOneTimeTimers = Stream.of(findAll())
                .filter(timer -> timer.getWeekDays() == WeekDay.NONE.getRawValue()
                        && (timer.getExpireDate().getTime() <= unixtimeOnNow));

        try (Realm realm = Realm.getDefaultInstance()) {
            expiredOneTimeTimers.forEach(timer -> {
                // Only active targets are collected and set inactive. The timer row itself is not
                // written.
                List<String> targetUuids = Stream.of(timer.getTargets())
                        .filter(ChickenTimerTarget::isActive)       // ActiveなTarget毎にチェック
                        .map(ChickenTimerTarget::getUuid)
                        .collect(Collectors.toList());

                List<ChickenTimerTargetObject> targetObjects = mTimerTargetDataStore.findByUuids(targetUuids, realm);
                mTimerTargetDataStore.update(targetObjects, false, realm);
            });

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    @NonNull
    private List<ChickenTimer> toEntities(List<ChickenTimerObject> timerObjects) throws InternalException {
        // Converts each object in input order, and each conversion opens its own Realm instance.
        return Stream.of(timerObjects)
                .map(this::toEntity)
                .collect(Collectors.toList());
    }

    @NonNull
    private ChickenTimer toEntity(ChickenTimerObject timerObject) throws InternalException {
        // Reads the target UUIDs from the timer object, then loads those targets again from the
        // target data store. Each target entity is given the owning timer's timerId.
        List<String> targetUuids = Stream.of(timerObject.getTargets())
                .map(ChickenTimerTargetObject::getUuid)
                .collect(Collectors.toList());

        try (Realm realm = Realm.getDefaultInstance()) {
            List<ChickenTimerTargetObject> targetObjects = mTimerTargetDataStore.findByUuids(targetUuids, realm);

            List<ChickenTimerTarget> targets = new ArrayList<>();
            for (ChickenTimerTargetObject targetObj : targetObjects) {
                targets.add(Translator.toTimerTargetEntity(targetObj, timerObject.getTimerId()));
            }

            return Translator.toTimerEntity(timerObject, targets);

        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e.toString());
        }
    }

    /**
     * The checks run in order, and any failure means no conflict. A timer is never in conflict
     * with itself. The hour, minute and second must be equal, every chicken of newTimer must also
     * be a target chicken of the other timer, and the other timer must not be INACTIVE. After
     * that, the weekday bitmasks must share a bit.
     */
    private boolean isConflict(ChickenTimer newTimer, ChickenTimer otherTimer) {
        // 自身
        if (newTimer.getUuid().equals(otherTimer.getUuid())) return false;

        // タイマーの時刻一致
        if (newTimer.getHour() != otherTimer.getHour()
                || newTimer.getMinute() != otherTimer.getMinute()
                || newTimer.getSecond() != otherTimer.getSecond()) return false;

        // 対象鶏UUID内包
        if(!hasSameUuid(newTimer.getChickenUuids(), otherTimer.getChickenUuids())) return false;

        // 他タイマーの状態
        if(otherTimer.getState() == TimerState.INACTIVE) return false;

        // 他タイマーの実行予定日付一致
        if ((newTimer.getWeekDays() & otherTimer.getWeekDays()) > 0) return true;

        // When a bitmask equals WeekDay.NONE, it is replaced by the weekday of that timer's expire
        // date. For example, a one-time timer whose expire date falls on a day that a repeating
        // timer fires on also conflicts with it.
        int newTimerFireDatesInWeek = newTimer.getWeekDays();
        int otherTimerFireDatesInWeek = otherTimer.getWeekDays();

        if (newTimerFireDatesInWeek == WeekDay.NONE.getRawValue()) {
            newTimerFireDatesInWeek = getFireWeekDaysRaw(newTimer);
        }
        if(otherTimerFireDatesInWeek == WeekDay.NONE.getRawValue()) {
            otherTimerFireDatesInWeek = getFireWeekDaysRaw(otherTimer);
        }
        Log.v(getClass().getSimpleName(), String.format(
                Locale.getDefault(), "timerFireDates: %d & %d = %d",
                newTimerFireDatesInWeek, otherTimerFireDatesInWeek, newTimerFireDatesInWeek & otherTimerFireDatesInWeek));
        // Any shared bit means both timers fire on at least one common weekday at the same time.
        return (((newTimerFireDatesInWeek & otherTimerFireDatesInWeek) > 0));
    }

    /**
     * This is a subset check, not an equality check. For example, {A} against {A, B} is true,
     * while {A, B} against {A} is false. An empty list for newTimer is true.
     */
    private boolean hasSameUuid(List<String> newTimerTargetUuids, List<String> otherTimerTargetUuids) {
        for(String uuid : newTimerTargetUuids) {
            if (!otherTimerTargetUuids.contains(uuid)) return false;
        }
        return true;
    }

    /**
     * If the expire date still equals MyDate.getDistantFutureMillis(), a warning is logged, but
     * the weekday is still derived from that value.
     */
    private int getFireWeekDaysRaw(ChickenTimer timer) {
        if (timer.getWeekDays() == WeekDay.NONE.getRawValue()) {
            if (timer.getExpireDate().getTime() == MyDate.getDistantFutureMillis()) {
                Log.w(getClass().getSimpleName(), "`getFireWeekDaysRaw` Should set expire date before checking conflict");
            }
            return WeekDay.fromDateTime(timer.getExpireDate().getTime()).getRawValue();
        }
        return timer.getWeekDays();
    }

    @NonNull
    private List<byte[]> getTimerIds(List<ChickenTimer> timers) {
        // Keeps the list order, and the timer ID arrays are passed on as they are.
        return Stream.of(timers)
                .map(ChickenTimer::getTimerId)
                .collect(Collectors.toList());
    }

    @NonNull
    private List<ChickenTimer> remove(@NonNull List<ChickenTimer> timers, @NonNull String timerUuid) {
        Iterator<ChickenTimer> it = timers.iterator();
        while (it.hasNext()) {
            ChickenTimer timer = it.next();
            if (timer.getUuid().equals(timerUuid)) it.remove();
        }
        return timers;
    }
}
