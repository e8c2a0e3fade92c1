/*
 * Backs the timer list screen. It combines the model's timers with the current chicken list for
 * display, and builds status-bar data from chickens and BLE power. It decides which help prompt to
 * show for connected chickens. Activation, refresh and help actions are forwarded to the models on
 * Async.global. Status is re-checked when the app becomes active or the location requirement
 * changes, through subscriptions held until clear is called.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.model.AppEventModel;
import jp.co.rensalio.chicken.domain.model.AppModel;
import jp.co.rensalio.chicken.domain.model.BleStateModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.ChickenTimerModel;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class TimerListViewModel {
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private final AppModel mAppModel;
    private final BleStateModel mBleStateModel;
    private final AppEventModel mAppEventModel;
    private final ChickenModel mChickenModel;
    private final ChickenTimerModel mTimerModel;

    private final BehaviorSubject<Boolean> mIsActivationChanging = BehaviorSubject.create();
    private final PublishSubject<InternalException> mError = PublishSubject.create();
    private final PublishSubject<Void> mCheckStatus = PublishSubject.create();
    private final PublishSubject<List<Chicken>> mShowMovementHelp = PublishSubject.create();
    private final PublishSubject<List<Chicken>> mShowFirmwareHelp = PublishSubject.create();

    /**
     * Non-static inner class; each emission pairs a timer list with the chicken list read at map
     * time.
     */
    public class ItemSet {
        public List<ChickenTimer> timers;
        public List<Chicken> chickens;

        ItemSet(@NonNull List<ChickenTimer> timers, @NonNull List<Chicken> chickens) {
            this.timers = timers; this.chickens = chickens;
        }
    }

    public static class StatusForBar {
        public final List<Chicken> chickens;
        public final boolean isBleOn;

        StatusForBar(List<Chicken> chickens, boolean isBleOn) {
            this.chickens = chickens; this.isBleOn = isBleOn;
        }
    }

    @NonNull
    public Observable<ItemSet> getTimerItems() {
        // Emits on every timer change, and on every chicken change re-emits the latest timers so
        // rows can redraw with new chicken state; chicken changes before any timer list exists are
        // dropped by withLatestFrom.
        return Observable.merge(getTimers(), getChickens().withLatestFrom(mTimerModel.getTimers(), (c, t) -> t))
                .map((refreshedTimers -> new ItemSet(refreshedTimers, getChickens().getValue())));
    }

    @NonNull
    public Observable<List<ChickenTimer>> getTimers() {
        return mTimerModel.getTimers();
    }

    @NonNull
    public BehaviorSubject<List<Chicken>> getChickens() {
        return mChickenModel.getChickens();
    }

    @NonNull
    public Observable<Boolean> isBlePoweredOn() {
        return mBleStateModel.isBlePoweredOn();
    }

    @NonNull
    public Observable<Void> getCreated() {
        return mTimerModel.getCreated()
                .map(t -> null);
    }

    @NonNull
    public Observable<Void> getSaved() {
        return mTimerModel.getUpdated()
                .map(t -> null);
    }

    @NonNull
    public Observable<Void> getActivated() {
        return mTimerModel.getActivated()
                .map(t -> null);
    }

    @NonNull
    public Observable<Void> getInactivated() {
        return mTimerModel.getInactivated()
                .map(t -> null);
    }

    @NonNull
    public Observable<Void> getDeleted() {
        return mTimerModel.getDeleted()
                .map(v -> null);
    }

    @NonNull
    public Observable<Boolean> isActivationChanging() {
        return mIsActivationChanging;
    }

    @NonNull
    public Observable<StatusForBar> getShowStatusBar() {
        // The combineLatest branch reacts to data changes; the mCheckStatus branch re-emits
        // current values on demand even when nothing changed.
        return Observable.merge(
                Observable.combineLatest(mChickenModel.getChickens(), mBleStateModel.isBlePoweredOn().distinctUntilChanged(), StatusForBar::new)
                ,
                mCheckStatus.map(x -> new StatusForBar(getChickens().getValue(), mBleStateModel.isBlePoweredOn().getValue()))
        );
    }

    public void clear() {
        mCompositeSubscription.clear();
    }

    @NonNull
    public Observable<Void> getRefreshedAll() {
        return mTimerModel.getRefreshedAll(); // タイマーを全取得したことを意味する
    }

    @NonNull
    public Observable<InternalException> getRefreshAllError() {
        return mTimerModel.getRefreshAllError();
    }

    /**
     * Gathers activation, update and refresh failures along with this class's own errors into one
     * stream.
     */
    public Observable<InternalException> getError() {
        return Observable.merge(mError, mTimerModel.getActivateError(), mTimerModel.getInactivateError(),
                mTimerModel.getUpdateError(), mTimerModel.getRefreshError(), mTimerModel.getRefreshAllError());
    }

    @NonNull
    public Observable<List<Chicken>> getShowMovementHelp() {
        return mShowMovementHelp;
    }

    @NonNull
    public Observable<List<Chicken>> getShowFirmwareHelp() {
        return mShowFirmwareHelp;
    }

    public TimerListViewModel(@NonNull AppModel appModel, @NonNull AppEventModel appEventModel, @NonNull BleStateModel bleStateModel,
                              @NonNull ChickenModel chickenModel, @NonNull ChickenTimerModel timerModel) {
        mAppModel = appModel;
        mAppEventModel = appEventModel;
        mBleStateModel = bleStateModel;
        mChickenModel = chickenModel;
        mTimerModel = timerModel;

        // Both subscriptions only trigger checkStatus, re-emitting status-bar data;
        // distinctUntilChanged skips repeated location states.
        mCompositeSubscription.addAll(
                mAppEventModel.getAppDidBecomeActive()
                        .subscribe(v -> {
                            checkStatus();
                        }),
                mBleStateModel.isLocationOnNeeded().distinctUntilChanged()
                        .subscribe(need -> {
                            checkStatus();
                        })
        );

    }

    /**
     * Checks run in order: nothing happens with no connected chickens; movement help takes
     * priority while it has not ended; only after that is firmware help offered. E.g. three
     * chickens, two connected, movement help ended, one of them hasUpdate and help allowed:
     * firmware help is emitted with that one chicken.
     */
    public void checkHelp() {
        List<Chicken> connectedChickens = Stream.of(getChickens().getValue())
                .filter(c -> c.getState() == ConnectionState.CONNECTED)
                .collect(Collectors.toList());
        if (connectedChickens.isEmpty()) {
            return;
        }
        if (!mAppModel.isMovementHelpEnded().getValue()) {
            mShowMovementHelp.onNext(connectedChickens);
            return;
        }
        List<Chicken> notUpToDate = Stream.of(connectedChickens)
                .filter(Chicken::hasUpdate)
                .collect(Collectors.toList());
        if (notUpToDate.size() > 0 && mAppModel.isAbleToShowFirmwareUpdatingHelp().getValue()) {
            mShowFirmwareHelp.onNext(notUpToDate);
        }
    }

    public void endMovementHelp() {
        Async.global(() -> {
            mAppModel.setMovementHelpEnded(true);
        });
    }

    public void requestFirmwareHelpLater() {
        Async.global(() -> {
            mAppModel.requestFirmwareUpdatingHelpLater();
        });
    }

    public void activateTimer(@NonNull ChickenTimer timer, boolean stateActive) {
        // Set to true here before the request starts; this class does not set it back.
        mIsActivationChanging.onNext(true);
        if (stateActive) {
            Async.global(() -> {
                mTimerModel.activate(timer.getUuid());
            });
        } else {
            Async.global(() -> {
                mTimerModel.inactivate(timer.getUuid());
            });
        }
    }

    public void refreshAllTimersFromConnectedChickens() {
        // Logged at warning level so each full refresh request shows in the log.
        Log.w(getClass().getSimpleName(), "refreshAllTimersFromConnectedChickens");
        Async.global(() -> {
            mTimerModel.refreshAll();
        });
    }

    public void checkStatus() {
        mCheckStatus.onNext(null);
    }

}
