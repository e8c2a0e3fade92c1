/*
 * Keeps timer records in the local repository in step with the chickens reached through
 * BleChickenApi. Each public action calls a package-private underscore method and publishes either
 * the result on a success subject or the exception on a paired error subject, so callers observe
 * outcomes instead of catching them. Writes go to the devices first and are stored locally only
 * after they succeed; a failed multi-device write is undone on the devices where it had already
 * succeeded. Construction starts a refresh of stored timers aligned to whole minutes, restarted
 * each time the app becomes active, and per-chicken update counts are kept alongside every remote
 * write.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.co.rensalio.chicken.data.service.Translator;
import jp.co.rensalio.chicken.data.service.ble.type.BleChickenSavedTimerSet;
import jp.co.rensalio.chicken.domain.api.BleChickenApi;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.repository.AppEventRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenTimerRepository;
import jp.co.rensalio.chicken.util.app.MyDate;
import jp.co.rensalio.chicken.util.lib.MyTimer;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class ChickenTimerModel {

    /**
     * Delegates to the repository's BehaviorSubject, which replays the latest list to new
     * subscribers, unlike the PublishSubjects below.
     */
    public BehaviorSubject<List<ChickenTimer>> getTimers() {
        return mTimerRepo.getTimers();
    }

    /**
     * PublishSubjects do not replay, so a subscriber must be attached before the matching action
     * is called or it misses that result.
     */
    private final PublishSubject<ChickenTimer> mCreated = PublishSubject.create();
    public Observable<ChickenTimer> getCreated() {
        return mCreated;
    }
    private final PublishSubject<InternalException> mCreateError = PublishSubject.create();
    public Observable<InternalException> getCreateError() {
        return mCreateError;
    }

    private final PublishSubject<ChickenTimer> mUpdated = PublishSubject.create();
    public Observable<ChickenTimer> getUpdated() {
        return mUpdated;
    }
    private final PublishSubject<InternalException> mUpdateError = PublishSubject.create();
    public Observable<InternalException> getUpdateError() {
        return mUpdateError;
    }

    private final PublishSubject<ChickenTimer> mActivated = PublishSubject.create();
    public Observable<ChickenTimer> getActivated() {
        return mActivated;
    }
    private final PublishSubject<InternalException> mActivateError = PublishSubject.create();
    public Observable<InternalException> getActivateError() {
        return mActivateError;
    }

    private final PublishSubject<ChickenTimer> mInactivated = PublishSubject.create();
    public Observable<ChickenTimer> getInactivated() {
        return mInactivated;
    }
    private final PublishSubject<InternalException> mInactivateError = PublishSubject.create();
    public Observable<InternalException> getInactivateError() {
        return mInactivateError;
    }

    /**
     * Delete and refresh-all carry no payload, so they emit null as a completion signal.
     */
    private final PublishSubject<Void> mDeleted = PublishSubject.create();
    public Observable<Void> getDeleted() {
        return mDeleted;
    }
    private final PublishSubject<InternalException> mDeleteError = PublishSubject.create();
    public Observable<InternalException> getDeleteError() {
        return mDeleteError;
    }

    private final PublishSubject<Chicken> mRefreshed = PublishSubject.create();
    public Observable<Chicken> getRefreshed() {
        return mRefreshed;
    }
    private final PublishSubject<InternalException> mRefreshError = PublishSubject.create();
    public Observable<InternalException> getRefreshError() {
        return mRefreshError;
    }

    private final PublishSubject<Void> mRefreshedAll = PublishSubject.create();
    public Observable<Void> getRefreshedAll() {
        return mRefreshedAll;
    }
    private final PublishSubject<InternalException> mRefreshAllError = PublishSubject.create();
    public Observable<InternalException> getRefreshAllError() {
        return mRefreshAllError;
    }


    private final AppEventRepository mAppEventRepo;
    private final ChickenRepository mChickenRepo;
    private final ChickenTimerRepository mTimerRepo;
    private final BleChickenApi mBleChickenApi;
    private final ChickenTimerValidModel mTimerValidModel;

    /**
     * Waits until the next whole minute and then starts cronTimer; both are held so offCheckTimer
     * can cancel either stage.
     */
    @Nullable private MyTimer preCronTimer = null;
    @Nullable private MyTimer cronTimer = null;

    public ChickenTimerModel(
        @NonNull AppEventRepository appEventRepo,
        @NonNull ChickenRepository chickenRepo,
        @NonNull ChickenTimerRepository timerRepo,
        @NonNull BleChickenApi bleChickenApi,
        @NonNull ChickenTimerValidModel timerValidModel
    ) {
        mAppEventRepo = appEventRepo;
        mChickenRepo = chickenRepo;
        mTimerRepo = timerRepo;
        mBleChickenApi = bleChickenApi;
        mTimerValidModel = timerValidModel;
        // Each time the app becomes active the minute timer is rebuilt; the direct call below
        // covers the period before the first such event.
        mAppEventRepo.getAppDidBecomeActive().subscribe(v -> this.onCheckTimer());
        onCheckTimer();
    }

    /**
     * Clears only local records; nothing is sent to the devices.
     */
    void _cleanUp() throws InternalException {
        mTimerRepo.deleteAll();
    }


    /**
     * Wrapper pattern shared by all actions: InternalException is published as is, and any other
     * exception is wrapped in ProgramException so the error stream carries a single type.
     */
    public void create(@NonNull ChickenTimer timer) {
        try { mCreated.onNext(_create(timer)); }
        catch (InternalException e) { mCreateError.onNext(e); }
        catch (Exception e) { mCreateError.onNext(new ProgramException(e)); }
    }

    public void update(@NonNull ChickenTimer timer) {
        try { mUpdated.onNext(_update(timer)); }
        catch (InternalException e) { mUpdateError.onNext(e); }
        catch (Exception e) { mUpdateError.onNext(new ProgramException(e)); }
    }
    public void activate(@NonNull String uuid) {
        try { mActivated.onNext(_activate(uuid)); }
        catch (InternalException e) { mActivateError.onNext(e); }
        catch (Exception e) { mActivateError.onNext(new ProgramException(e)); }
    }

    public void inactivate(@NonNull String uuid) {
        try { mInactivated.onNext(_inactivate(uuid)); }
        catch (InternalException e) { mInactivateError.onNext(e); }
        catch (Exception e) { mInactivateError.onNext(new ProgramException(e)); }
    }
    /**
     * With force set, device failures are ignored and the local record is removed regardless.
     */
    public void delete(@NonNull String uuid, boolean force) {
        try { _delete(uuid, force); mDeleted.onNext(null); }
        catch (InternalException e) { mDeleteError.onNext(e); }
        catch (Exception e) { mDeleteError.onNext(new ProgramException(e)); }
    }

    public void refresh(@NonNull String chickenUuid) {
        try { mRefreshed.onNext(_refresh(chickenUuid)); }
        catch (InternalException e) { mRefreshError.onNext(e); }
        catch (Exception e) { mRefreshError.onNext(new ProgramException(e)); }
    }
    public void refreshAll() {
        try { _refreshAll(); mRefreshedAll.onNext(null); }
        catch (InternalException e) { mRefreshAllError.onNext(e); }
        catch (Exception e) { mRefreshAllError.onNext(new ProgramException(e)); }
    }


    private void onCheckTimer() {
        offCheckTimer();
        // Milliseconds left until the next whole minute, e.g. 15000 ms past the minute gives 60000
        // - 15000 = 45000.
        long delay = 1000*60 - new Date().getTime() % (1000*60);
        preCronTimer = new MyTimer(() -> {
            // Once aligned, a repeating timer is created with an initial delay of 0 and a period
            // of one minute.
            cronTimer = new MyTimer(() -> {
                // Failures are discarded so nothing propagates out of the timer callbacks.
                try { mTimerRepo.refreshTimers(); } catch (Exception e) { }
            }, 0, 1000*60);
            try { mTimerRepo.refreshTimers(); } catch (Exception e) { }
        }, delay);
    }

    /**
     * Cancelling both stages stops repeated onCheckTimer calls from stacking timers.
     */
    private void offCheckTimer() {
        if (preCronTimer != null) preCronTimer.cancel();
        if (cronTimer != null) cronTimer.cancel();
    }


    @NonNull
    ChickenTimer _create(@NonNull ChickenTimer timer) throws InternalException {
        // Validation runs first, so an invalid timer throws before a timer id is reserved.
        mTimerValidModel._validUpdatingTimer(timer);

        final ChickenTimer newTimer = timer.cloneSelf();
        // Reserves a fresh id from the repository; the catch below hands it back if an
        // InternalException occurs.
        newTimer.setTimerId(mTimerRepo.genNewTimerId());

        try {
            // The device write happens before a uuid is assigned and before anything is stored, so
            // a device failure leaves no local record.
            setRemoteTimer(newTimer);

            newTimer.setUuid(UUID.randomUUID().toString());
            // Every chicken listed on the timer gets an active target.
            newTimer.setTargets(genChickenTargets(timer, true));
            newTimer.setExpireDate(timer.calcExpireDate());
            return mTimerRepo.create(newTimer);
            // todo: We need to handle the case where error happened after created data.

        } catch (InternalException e) {
            mTimerRepo.reuseTimerId(newTimer.getTimerId());
            throw e;
        }
    }
    @NonNull
    ChickenTimer _update(@NonNull ChickenTimer timer) throws InternalException {
        // Update is validated the same way as create and also takes a new timer id instead of
        // keeping the old one.
        mTimerValidModel._validUpdatingTimer(timer);
        final ChickenTimer newTimer = timer.cloneSelf();
        newTimer.setTimerId(mTimerRepo.genNewTimerId());

        try {
            // Moves the timer on the devices from the stored chicken set to the new one, restoring
            // the old state on failure before throwing.
            updateRemoteTimer(newTimer);

            newTimer.setTargets(genChickenTargets(timer, true));
            newTimer.setExpireDate(newTimer.calcExpireDate());
            return mTimerRepo.update(newTimer);

        } catch (InternalException e) {
            mTimerRepo.reuseTimerId(newTimer.getTimerId());
            throw e;
        }
    }

    @NonNull
    ChickenTimer _activate(@NonNull String uuid) throws  InternalException {
        // Loads the stored timer and modifies that same instance in place, unlike create and
        // update, which work on a clone.
        ChickenTimer timer = mTimerRepo.findByUuid(uuid);
        mTimerValidModel._validActivatingTimer(timer);
        // Sends the timer only to chickens whose stored target is inactive, as computed in
        // setRemoteTimer.
        setRemoteTimer(timer);

        timer.setTargets(genChickenTargets(timer, true));
        timer.setExpireDate(timer.calcExpireDate());
        return mTimerRepo.update(timer);
        // todo: We need to handle the case where error happened after updated data.
    }
    @NonNull
    ChickenTimer _inactivate(@NonNull String uuid) throws InternalException {
        ChickenTimer timer = mTimerRepo.findByUuid(uuid);
        mTimerValidModel._validInactivatingTimer(timer);
        // Removes the timer from every chicken stored on the record; failures are not ignored
        // here.
        deleteRemoteTimer(timer, false);

        timer.setTargets(genChickenTargets(timer, false));
        // A distant-past expiry combined with all-inactive targets marks the timer as no longer
        // running.
        timer.setExpireDate(new Date(MyDate.getDistantPastMillis()));
        return mTimerRepo.update(timer);
        // todo: We need to handle the case where error happened after updated data.
    }

    /**
     * The device deletion comes first; the local delete and the return of the timer id happen only
     * if it does not throw, which with ignoreFailures set it does not for device errors.
     */
    void _delete(@NonNull String uuid, boolean ignoreFailures) throws InternalException {
        ChickenTimer delTimer = mTimerRepo.findByUuid(uuid);
        deleteRemoteTimer(delTimer, ignoreFailures);
        mTimerRepo.delete(uuid);
        mTimerRepo.reuseTimerId(delTimer.getTimerId());
    }


    @NonNull
    Chicken _refresh(@NonNull String chickenUuid) throws InternalException {
        // Validated once per call, so _refreshAll validates again for every chicken.
        mTimerValidModel._validRefreshingTimer();

        final Chicken chicken = mChickenRepo.findByUuid(chickenUuid);
        // Reads the device's timers and also overwrites the chicken's stored update count with the
        // device's value.
        final List<ChickenTimer> remoteTimers = fetchRemoteTimersOf(chicken);

        // Runs before the loop, which then gives this chicken an active target on each timer the
        // device reports.
        mTimerRepo.updateTimerTargetsFor(chickenUuid, false);

        for (ChickenTimer remoteTimer : remoteTimers) {
            final ChickenTimerTarget target = new ChickenTimerTarget(
                    remoteTimer.getTimerId(), chickenUuid, true);

            ChickenTimer dbTimer;
            try {
                // get(0) throws IndexOutOfBoundsException on an empty match list, a
                // RuntimeException, so the catch turns "no match" into creating a new record.
                dbTimer = mTimerRepo
                        .findBySameTimerWithoutChickenIds(remoteTimer)
                        .get(0);
            } catch (RuntimeException e) {
                // no matching local timer: register the remote one as new
                remoteTimer.setUuid(UUID.randomUUID().toString());
                remoteTimer.setChickenUuids(Collections.singletonList(target.getChickenUuid()));
                remoteTimer.setTargets(Collections.singletonList(target));
                remoteTimer.setExpireDate(remoteTimer.calcExpireDate());
                mTimerRepo.create(remoteTimer);
                continue;
            }

            // Replaces this chicken's old target with the new active one while keeping other
            // chickens' targets, e.g. [A inactive, B active] refreshed for A becomes [B active, A
            // active].
            List<ChickenTimerTarget> dbTargets = Stream.of(dbTimer.getTargets())
                    .filterNot(t -> t.getChickenUuid().equals(target.getChickenUuid()))
                    .collect(Collectors.toList());

            dbTargets.add(target);
            // chickenUuids is rebuilt from the targets so the two lists stay consistent, giving
            // [B, A] in the example above.
            dbTimer.setChickenUuids(Stream.of(dbTargets)
                    .map(ChickenTimerTarget::getChickenUuid)
                    .collect(Collectors.toList()));
            dbTimer.setTargets(dbTargets);
            dbTimer.setExpireDate(dbTimer.calcExpireDate());
            mTimerRepo.update(dbTimer);
        }

        return chicken;
    }

    void _refreshAll() throws InternalException {
        mTimerValidModel._validRefreshingTimer();
        // Takes the current snapshot of the chickens subject; the first failing chicken stops the
        // loop and its error propagates, so later chickens are not refreshed.
        final List<Chicken> chickens = mChickenRepo.getChickens().getValue();
        for (Chicken chicken : chickens) {
            _refresh(chicken.getUuid());
        }
    }


    @NonNull
    private List<ChickenTimerTarget> genChickenTargets(@NonNull ChickenTimer timer, boolean setActive) {
        // One target per chicken uuid, all carrying the timer's id and the same active flag; no
        // chicken uuids gives an empty list.
        final List<ChickenTimerTarget> res = new ArrayList<>(timer.getChickenUuids().size());
        for (String uuid : timer.getChickenUuids()) {
            res.add(new ChickenTimerTarget(timer.getTimerId(), uuid, setActive));
        }
        return res;
    }


    private void setRemoteTimer(@NonNull ChickenTimer timer) throws InternalException {
        final List<String> uuids = new ArrayList<>(timer.getChickenUuids().size());
        try {
            // When a stored record exists, only chickens whose targets are inactive are collected;
            // when the lookup throws, the catch falls back to every chicken uuid on the timer.
            ChickenTimer oldTimer = mTimerRepo.findByUuid(timer.getUuid());

            for (ChickenTimerTarget target : oldTimer.getTargets()) {
                if (target.isActive()) continue;
                uuids.add(target.getChickenUuid());
            }
        } catch (Exception e) {
            uuids.addAll(timer.getChickenUuids());
        }

        final List<Chicken> chickens = mChickenRepo.findByUuids(uuids);
        final ChickenResult results = setRemoteTimer(timer, chickens, false);
        if (results.error != null) {
            // Undoes the write on the chickens that succeeded before rethrowing; since the set
            // result is all-or-nothing, that list is empty on failure.
            deleteRemoteTimer(timer, results.succeededChickens, false, true);
            throw results.error;
        }
    }

    private void updateRemoteTimer(@NonNull ChickenTimer timer) throws InternalException {

        final ChickenTimer newTimer = timer.cloneSelf();
        // The stored record supplies the old chicken set, while the passed timer supplies the new
        // one.
        final ChickenTimer oldTimer = mTimerRepo.findByUuid(timer.getUuid());

        final List<Chicken> oldChickens = mChickenRepo.findByUuids(oldTimer.getChickenUuids());
        final List<Chicken> newChickens = mChickenRepo.findByUuids(newTimer.getChickenUuids());

        // Both start as empty successes so the rollback in the catch is valid whichever step
        // fails.
        ChickenResult resDeleted = new ChickenResult(new ArrayList<>(), null);
        ChickenResult resCreated = new ChickenResult(new ArrayList<>(), null);

        try {
            // Deletion from the old chickens must succeed before the new timer is written; if it
            // fails, resCreated is still empty and the rollback does nothing.
            resDeleted = deleteRemoteTimer(oldTimer, oldChickens, false, false);
            if (resDeleted.error != null) throw resDeleted.error;

            resCreated = setRemoteTimer(newTimer, newChickens, false);
            if (resCreated.error != null) throw resCreated.error;

        } catch (InternalException e) {
            // Rollback order: remove the new timer where it was written, then put the old timer
            // back on the chickens it was removed from, ignoring failures.
            deleteRemoteTimer(newTimer, resCreated.succeededChickens, false, true);
            setRemoteTimer(oldTimer, resDeleted.succeededChickens, true);
            throw e;
        }
    }

    private void deleteRemoteTimer(@NonNull ChickenTimer timer, boolean ignoreFailures) throws InternalException {

        // Re-reads the stored record so the chickens to delete from come from storage, not from
        // the passed object.
        final ChickenTimer delTimer = mTimerRepo.findByUuid(timer.getUuid());
        final List<Chicken> chickens = mChickenRepo.findByUuids(delTimer.getChickenUuids());
        final ChickenResult results = deleteRemoteTimer(delTimer, chickens, ignoreFailures, false);
        if (results.error != null) {
            // Restores the passed timer on chickens that already deleted it, ignoring failures,
            // then rethrows the original error.
            setRemoteTimer(timer, results.succeededChickens, true );
            throw results.error;
        }
    }

    @NonNull
    private List<ChickenTimer> fetchRemoteTimersOf(@NonNull Chicken chicken) throws InternalException {
        final BleChickenSavedTimerSet result = mBleChickenApi.requestSendSavedTimers(chicken.getPAddress());
        setChickenUpdateCount(chicken, result.updateCount);
        return Translator.toChickenTimers(result.timers);
    }

    /**
     * Single-device form: one BLE request, then that chicken's update count is bumped.
     */
    private void setRemoteTimer(@NonNull ChickenTimer timer, @NonNull Chicken chicken) throws InternalException {
        mBleChickenApi.requestSetTimer(chicken.getPAddress(), timer);
        incrementChickenUpdateCount(chicken.getUuid());
    }

    @NonNull
    private ChickenResult setRemoteTimer(
        @NonNull ChickenTimer timer,
        @NonNull List<Chicken> chickens,
        boolean ignoreFailures
    ) {
        // All addresses go in a single request, so success or failure applies to the whole chicken
        // list.
        final List<String> paddresses = new ArrayList<>(chickens.size());
        for (Chicken chicken : chickens) paddresses.add(chicken.getPAddress());

        try {
            mBleChickenApi.requestSetTimer(paddresses, timer);
            // Success reports every chicken as succeeded; failure reports none, which is what the
            // rollback callers rely on.
            return new ChickenResult(chickens, null);
        } catch (InternalException e) {
            return new ChickenResult(new ArrayList<>(), e);
        }
    }

    private void deleteRemoteTimer(@NonNull ChickenTimer timer, @NonNull Chicken chicken) throws InternalException {
        mBleChickenApi.requestDeleteTimer(chicken.getPAddress(), timer);
        incrementChickenUpdateCount(chicken.getUuid());
    }


    /**
     * Same all-or-nothing result as the set variant, unless failures are ignored.
     */
    @NonNull
    private ChickenResult deleteRemoteTimer(
        @NonNull ChickenTimer timer,
        @NonNull List<Chicken> chickens,
        boolean ignoreFailures,
        boolean silentFailure
    ) {
        final List<String> paddresses = new ArrayList<>(chickens.size());
        for (Chicken chicken : chickens) paddresses.add(chicken.getPAddress());

        try {
            mBleChickenApi.requestDeleteTimer(paddresses, timer);
            return new ChickenResult(chickens, null);
        } catch (InternalException e) {
            // The request went to every chicken: the ones that could be reached have deleted it.
            if (ignoreFailures) return new ChickenResult(chickens, null);
            // Without ignoreFailures the result matches a failed set: no succeeded chickens plus
            // the error.
            return new ChickenResult(new ArrayList<>(), e);
        }
    }


    /**
     * A count of -1 or below is left as is, so after a reset only a value read from the device
     * brings counting back.
     */
    private void incrementChickenUpdateCount(@NonNull String chickenUuid) throws InternalException {
        final Chicken chicken = mChickenRepo.findByUuid(chickenUuid);
        if (chicken.getUpdateCount() <= -1) return;
        setChickenUpdateCount(chicken, chicken.getUpdateCount() + 1);
    }

    private void resetChickenUpdateCount(@NonNull String chickenUuid) throws InternalException {
        Log.d(getClass().getSimpleName(), String.format("Chicken Reset UpdateCount - %s", chickenUuid));
        final Chicken chicken = mChickenRepo.findByUuid(chickenUuid);
        // -1 makes incrementChickenUpdateCount skip this chicken until fetchRemoteTimersOf stores
        // the device's count.
        setChickenUpdateCount(chicken, -1);
    }

    private void setChickenUpdateCount(@NonNull Chicken chicken,  int updateCount) throws InternalException {
        // Wraps into the 0 to 255 range with a single subtraction, e.g. 255 + 1 = 256 is stored as
        // 0.
        chicken.setUpdateCount(updateCount >= 256 ? updateCount - 256 : updateCount);
        Log.d(getClass().getSimpleName(), String.format("Chicken UpdateCount -> %d - %s", chicken.getUpdateCount(), chicken.getUuid()));
        mChickenRepo.update(chicken);
    }


    /**
     * A null error means the operation succeeded on succeededChickens.
     */
    private class ChickenResult {
        List<Chicken> succeededChickens;
        @Nullable public InternalException error = null;

        ChickenResult(@NonNull List<Chicken> succeededChickens, @Nullable InternalException error) {
            this.succeededChickens = succeededChickens;
            this.error = error;
        }
    }
}
