/*
 * Sends open, close and stop commands to chickens over BLE and tracks which chickens are opening
 * or closing. Each request is first compared with the last one to drop quick repeats. It is then
 * validated against Bluetooth power and connection state before any command is sent, and failures
 * go to the error subject. For each commanded chicken, OPEN or CLOSE starts a timer and moves the
 * chicken into the matching BehaviorSubject list. When that timer fires or a STOP arrives, the
 * chicken is removed from both lists and announced as stopped. High-speed mode and the unselected
 * targets are kept in AppRepository, not here.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.rensalio.chicken.domain.api.BleChickenApi;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.BluetoothStateOffException;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.EmptyChickenTargetException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.repository.AppRepository;
import jp.co.rensalio.chicken.domain.repository.BleStateRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.util.lib.MyTimer;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class RemoconModel {
    private static final long IGNORING_TIME_MILLI_FOR_SAME_REQUEST = 3000;

    /**
     * Seeded with empty lists so getValue() never returns null here. Every update emits a fresh
     * list built by removeNewList instead of changing the current one.
     */
    private final BehaviorSubject<List<Chicken>> mOpeningChickens = BehaviorSubject.create(new ArrayList<>());
    private final BehaviorSubject<List<Chicken>> mClosingChickens = BehaviorSubject.create(new ArrayList<>());
    private final PublishSubject<Chicken> mOpeningBegan = PublishSubject.create();
    private final PublishSubject<Chicken> mClosingBegan = PublishSubject.create();
    private final PublishSubject<Chicken> mStopped = PublishSubject.create();
    private final PublishSubject<InternalException> mError = PublishSubject.create();

    private final AppRepository mAppRepo;
    private final ChickenRepository mChickenRepo;
    private final BleStateRepository mBleStateRepo;
    private final BleChickenApi mBleChickenApi;
    /**
     * A chicken holds one entry at most: starting a new one cancels the earlier, so its expiry
     * cannot end the newer action. stopActingTimer cancels it.
     */
    private final List<ActingTimer> mActingTimers = new ArrayList<>();

    private class ActingTimer {
        public final String cUuid;
        public final ActionType actionType;
        public final MyTimer timer;

        public ActingTimer(@NonNull String cUuid, @NonNull ActionType actionType, @NonNull MyTimer timer) {
            this.cUuid = cUuid;
            this.actionType = actionType;
            this.timer = timer;
        }
    }

    /**
     * Snapshot of one request, used only to recognise a repeat; dateMilli is the wall-clock time
     * the request was made.
     */
    private class ActingRequest {
        public final List<String> cUuids;
        public final ActionType actionType;
        public final boolean isHighSpeed;
        public final long dateMilli;

        public ActingRequest(@NonNull List<String> cUuids, @NonNull ActionType actionType, boolean isHighSpeed, long dateMilli) {
            this.cUuids = cUuids;
            this.actionType = actionType;
            this.isHighSpeed = isHighSpeed;
            this.dateMilli = dateMilli;
        }
    }

    /**
     * Recorded before validation, so a request that then fails still counts as the latest one for
     * repeat detection.
     */
    @Nullable
    private ActingRequest mLatestRequest = null;

    public BehaviorSubject<Boolean> isRemoconHighSpeedMode() {
        return mAppRepo.isRemoconHighSpeedMode();
    }

    public BehaviorSubject<List<String>> getUnselectedChickenUuids() {
        return mAppRepo.getUnselectedRemoconTargetUuids();
    }

    public BehaviorSubject<List<Chicken>> getOpeningChickens() {
        return mOpeningChickens;
    }

    public BehaviorSubject<List<Chicken>> getClosingChickens() {
        return mClosingChickens;
    }

    public Observable<Chicken> getOpeningBegan() {
        return mOpeningBegan;
    }

    public Observable<Chicken> getClosingBegan() {
        return mClosingBegan;
    }

    public Observable<Chicken> getStopped() {
        return mStopped;
    }

    public Observable<InternalException> getError() {
        return mError;
    }

    public RemoconModel(@NonNull AppRepository appRepo, @NonNull ChickenRepository chickenRepo
            , @NonNull BleStateRepository bleStateRepo, @NonNull BleChickenApi bleChickenApi) {
        mAppRepo = appRepo;
        mChickenRepo = chickenRepo;
        mBleStateRepo = bleStateRepo;
        mBleChickenApi = bleChickenApi;
    }

    /**
     * Called by InitializeModel. It switches high-speed mode off and empties the unselected list,
     * so no chicken is left unselected.
     */
    void _cleanUp() {
        mAppRepo.setRemoconHighSpeedMode(false);
        mAppRepo.setUnselectedRemoconTargets(new ArrayList<>());
    }

    public void useHighSpeedMode(boolean isUsing) {
        mAppRepo.setRemoconHighSpeedMode(isUsing);
    }

    public void select(@NonNull List<String> unselectedUuids) {
        mAppRepo.setUnselectedRemoconTargets(unselectedUuids);
    }

    /**
     * Toggles one uuid in the unselected list. A copy is edited so the value held by the
     * repository's subject is not changed in place. For example, unselected [a] with b gives [a,
     * b], and a second call with a then gives [b].
     */
    public void changeSelection(@NonNull String chickenUuid) {
        List<String> unselectedUuids = new ArrayList<>(getUnselectedChickenUuids().getValue());
        if (unselectedUuids.contains(chickenUuid)) {
            unselectedUuids.remove(chickenUuid);
        } else {
            unselectedUuids.add(chickenUuid);
        }
        mAppRepo.setUnselectedRemoconTargets(unselectedUuids);
    }

    public void open(@NonNull List<String> chickenUuids) {
        actChickens(chickenUuids, ActionType.OPEN);
    }

    public void openByHighSpeed(@NonNull List<String> chickenUuids) {
        actChickensByHighSpeed(chickenUuids, ActionType.OPEN);
    }

    public void close(@NonNull List<String> chickenUuids) {
        actChickens(chickenUuids, ActionType.CLOSE);
    }

    public void closeByHighSpeed(@NonNull List<String> chickenUuids) {
        actChickensByHighSpeed(chickenUuids, ActionType.CLOSE);
    }

    public void stop(@NonNull List<String> chickenUuids) {
        actChickens(chickenUuids, ActionType.STOP);
    }

    /**
     * Flow for a normal-speed request: drop repeats, look up the chickens, validate the whole
     * group, then send a command and publish state for each chicken. Validation throws before the
     * loop, so one disconnected chicken means no chicken is commanded. If requestActNow throws
     * partway, chickens earlier in the loop have already been commanded and published.
     */
    private void actChickens(@NonNull List<String> uuids, @NonNull ActionType actionType) {
        ActingRequest instantRequest = new ActingRequest(uuids, actionType, false, System.currentTimeMillis());
        if (isIgnoringRequest(instantRequest)) {
            return;
        } else {
            mLatestRequest = instantRequest;
        }

        try {
            List<Chicken> chickens = mChickenRepo.findByUuids(uuids);
            valid(chickens);

            for (Chicken chicken : chickens) {
                mBleChickenApi.requestActNow(chicken.getPAddress(), actionType);
                publishActChicken(chicken, actionType);
            }
        } catch (InternalException e) {
            mError.onNext(e);
        }
    }

    /**
     * Same flow as actChickens but sends requestActNowByHighSpeed. The request is flagged as high
     * speed, so it never counts as a repeat of a normal-speed one.
     */
    private void actChickensByHighSpeed(@NonNull List<String> uuids, @NonNull ActionType actionType) {
        ActingRequest instantRequest = new ActingRequest(uuids, actionType, true, System.currentTimeMillis());
        if (isIgnoringRequest(instantRequest)) {
            return;
        } else {
            mLatestRequest = instantRequest;
        }

        try {
            List<Chicken> chickens = mChickenRepo.findByUuids(uuids);
            valid(chickens);

            for (Chicken chicken : chickens) {
                mBleChickenApi.requestActNowByHighSpeed(chicken.getPAddress(), actionType);
                publishActChicken(chicken, actionType);
            }
        } catch (InternalException e) {
            mError.onNext(e);
        }
    }

    // The same request repeated within a short time is ignored.
    private boolean isIgnoringRequest(@NonNull ActingRequest instantRequest) {
        // Example: open [a, b] at 1000 ms is recorded. Open [b, a] at 3500 ms has the same set,
        // action and speed and a gap of 2500, which is below 3000, so it is dropped and the latest
        // stays at 1000. The same request at 4000 ms gives a gap of 3000, which is not below the
        // window, so it runs and becomes the new latest.
        return mLatestRequest != null
                && equals(instantRequest.cUuids, mLatestRequest.cUuids)
                && instantRequest.actionType == mLatestRequest.actionType
                && instantRequest.isHighSpeed == mLatestRequest.isHighSpeed
                && (instantRequest.dateMilli - mLatestRequest.dateMilli) < IGNORING_TIME_MILLI_FOR_SAME_REQUEST;
    }

    /**
     * Order-insensitive comparison by equal size plus mutual containsAll, so [a, b] equals [b, a].
     * With duplicates, [a, a, b] and [a, b, b] also count as equal.
     */
    private boolean equals(@NonNull List<String> list1, @NonNull List<String> list2) {
        return list1.size() == list2.size()
                && list1.containsAll(list2)
                && list2.containsAll(list1);
    }

    /**
     * OPEN and CLOSE restart the chicken's timer and move it into the matching list, first
     * removing it from both lists so it appears only once. For example, a chicken in the closing
     * list that gets OPEN leaves closing and joins opening. STOP only ends the timer, which clears
     * both lists and emits on mStopped.
     */
    private void publishActChicken(@NonNull Chicken chicken, @NonNull ActionType actionType) {
        switch (actionType) {
            case OPEN:
                startActingTimer(chicken, actionType);

                List<Chicken> newOpeningChickens = removeNewList(mOpeningChickens.getValue(), chicken.getUuid());
                newOpeningChickens.add(chicken);
                mOpeningChickens.onNext(newOpeningChickens);
                List<Chicken> newClosingChickens = removeNewList(mClosingChickens.getValue(), chicken.getUuid());
                mClosingChickens.onNext(newClosingChickens);

                mOpeningBegan.onNext(chicken);
                break;

            case CLOSE:
                startActingTimer(chicken, actionType);

                List<Chicken> oldOpeningChickens = removeNewList(mOpeningChickens.getValue(), chicken.getUuid());
                mOpeningChickens.onNext(oldOpeningChickens);
                List<Chicken> nextClosingChickens = removeNewList(mClosingChickens.getValue(), chicken.getUuid());
                nextClosingChickens.add(chicken);
                mClosingChickens.onNext(nextClosingChickens);

                mClosingBegan.onNext(chicken);
                break;

            case STOP:
                stopActingTimer(chicken);
                break;
        }
    }

    /**
     * Checks run in this order and the first failure wins, so Bluetooth off is reported even when
     * the list is empty or holds disconnected chickens.
     */
    private void valid(@NonNull List<Chicken> chickens) throws InternalException {
        if (!mBleStateRepo.isBlePoweredOn().getValue()) throw new BluetoothStateOffException();
        else if (chickens.isEmpty()) throw new EmptyChickenTargetException();
        else if (hasDisconnectedChickens(chickens)) throw new DeviceNotConnectedException();
    }

    /**
     * Returns true as soon as any chicken is in a state other than CONNECTED, including one that
     * is still connecting.
     */
    private boolean hasDisconnectedChickens(@NonNull List<Chicken> chickens) {
        for (Chicken chicken : chickens) {
            if (chicken.getState() != ConnectionState.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels any earlier timer for this uuid first, then schedules stopActingTimer after the
     * chicken's running duration times 1000; for example, 5 gives 5000. The actionType is stored
     * on the entry, but expiry runs the same clean-up for both OPEN and CLOSE.
     */
    private void startActingTimer(@NonNull Chicken chicken, @NonNull ActionType actionType) {
        cancelActingTimers(chicken);
        MyTimer timer = new MyTimer(() -> stopActingTimer(chicken), chicken.getRunningDuration() * 1000);
        ActingTimer actingTimer = new ActingTimer(chicken.getUuid(), actionType, timer);
        mActingTimers.add(actingTimer);
    }

    /**
     * Cancels and removes every timer for this uuid.
     */
    private void cancelActingTimers(@NonNull Chicken chicken) {
        Iterator<ActingTimer> it = mActingTimers.iterator();
        while (it.hasNext()) {
            ActingTimer actingTimer = it.next();
            if (actingTimer.cUuid.equals(chicken.getUuid())) {
                actingTimer.timer.cancel();
                it.remove();
            }
        }
    }

    /**
     * Shared end point for a STOP request and a timer expiry: it drops any timer, removes the
     * chicken from both lists and emits it on mStopped. It emits even when the chicken was in
     * neither list.
     */
    private void stopActingTimer(@NonNull Chicken chicken) {
        cancelActingTimers(chicken);
        List<Chicken> newOpeningChickens = removeNewList(mOpeningChickens.getValue(), chicken.getUuid());
        mOpeningChickens.onNext(newOpeningChickens);

        List<Chicken> newClosingChickens = removeNewList(mClosingChickens.getValue(), chicken.getUuid());
        mClosingChickens.onNext(newClosingChickens);

        mStopped.onNext(chicken);
    }

    /**
     * Returns a new list without any chicken of this uuid and leaves the input untouched, so the
     * caller may add to the result before emitting it.
     */
    @NonNull
    private List<Chicken> removeNewList(@NonNull List<Chicken> chickens, @NonNull String cUuid) {
        List<Chicken> newChickens = new ArrayList<>(chickens);
        Iterator<Chicken> it = newChickens.iterator();
        while (it.hasNext()) {
            Chicken chicken = it.next();
            if (chicken.getUuid().equals(cUuid)) it.remove();
        }
        return newChickens;
    }
}
