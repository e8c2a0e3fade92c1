/*
 * Holds the one chicken being edited in a BehaviorSubject and exposes streams the edit screen
 * binds to: the chicken itself, navigation requests, status-bar state, errors and remote-control
 * events. Each edit changes the current Chicken object in place, re-emits it, and calls save,
 * which sends it to the chicken model on a background task. The mIsRequesting flag blocks further
 * saves, deletes and name edits until the model reports an update or delete result. When the
 * model's chicken list changes, the target is replaced by the entry with the same UUID.
 * setTargetChickenUuid must find a chicken before the edit, action and navigation methods run,
 * because they read the current value without a null check.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.model.AppEventModel;
import jp.co.rensalio.chicken.domain.model.BleStateModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.RemoconModel;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.ChickenIcon;
import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.util.app.Analytics;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class ChickenEditViewModel {

    @NonNull
    private final AppEventModel mAppEventModel;

    @NonNull
    private final BleStateModel mBleStateModel;

    @NonNull
    private final ChickenModel mChickenModel;

    @NonNull
    private final RemoconModel mRemoconModel;

    @NonNull
    private final Context mContext;

    /**
     * Empty until setTargetChickenUuid finds a match; until then getValue returns null.
     */
    private final BehaviorSubject<Chicken> mChicken = BehaviorSubject.create();
    public String getChickenUuid(){
        // Throws NullPointerException if no target chicken has been set yet.
        return mChicken.getValue().getUuid();
    }
    public Observable<Chicken> getChicken() { return mChicken; }
    public Observable<Boolean> isBlePoweredOn() { return mBleStateModel.isBlePoweredOn(); }

    private final PublishSubject<Chicken> mGoToEditIconPage = PublishSubject.create();
    public Observable<Chicken> getGoToEditIconPage() { return mGoToEditIconPage; }

    private final PublishSubject<Chicken> mGoToEditPositionPage = PublishSubject.create();
    public Observable<Chicken> getGoToEditPositionPage() { return mGoToEditPositionPage; }

    private final PublishSubject<Chicken> mGoToEditDurationPage = PublishSubject.create();
    public Observable<Chicken> getGoToEditDurationPage() { return mGoToEditDurationPage; }

    private final PublishSubject<Chicken> mGoToEditMovementPage = PublishSubject.create();
    public Observable<Chicken> getGoToEditMovementPage() { return mGoToEditMovementPage; }

    private final PublishSubject<Chicken> mGoToFirmwarePage = PublishSubject.create();
    public Observable<Chicken> getGoToFirmwarePage() { return mGoToFirmwarePage; }

    public Observable<Chicken> getUpdated() { return mChickenModel.getUpdated(); }

    public Observable<Void> getDeleted() { return mChickenModel.getDeleted(); }

    public Observable<Void> getOpeningBegan() {
        // Mapping to null drops the payload, so callers learn only that the event happened. These
        // events are not filtered to this chicken.
        return mRemoconModel.getOpeningBegan().map(chicken -> null);
    }

    public Observable<Void> getClosingBegan() {
        return mRemoconModel.getClosingBegan().map(chicken -> null);
    }

    public Observable<Void> getStopped() {
        return mRemoconModel.getStopped().map(chicken -> null);
    }

    /**
     * combineLatest emits once both chicken and BLE state exist, and again on each change.
     * checkStatus re-emits the current pair on demand, such as on app resume or a location-need
     * change, once a chicken is set.
     */
    public Observable<StatusForBar> getShowStatusBar() {
        return Observable.merge(
                Observable
                        .combineLatest(
                                getChicken(),
                                mBleStateModel.isBlePoweredOn().distinctUntilChanged(),
                                StatusForBar::new
                        ),
                mCheckStatus.filter(v -> mChicken.getValue() != null)
                        .map(v -> new StatusForBar(mChicken.getValue(), mBleStateModel.isBlePoweredOn().getValue()))
        );
    }

    /**
     * Merges this class's own not-connected errors with the model's update, delete and
     * remote-control errors.
     */
    public Observable<InternalException> getError() {
        return Observable.merge(
                mError,
                mChickenModel.getUpdateError(),
                mChickenModel.getDeleteError(),
                mRemoconModel.getError()
        );
    }

    // エラーの種類
    public static final Integer DURATION_ERROR_TYPE_UNDER_LENGTH = 1;
    public static final Integer DURATION_ERROR_TYPE_OVER_LENGTH = 2;
    /**
     * Emits one of the two codes above when updateDurationWithStr rejects its input.
     */
    private PublishSubject<Integer> mDurationErrorType = PublishSubject.create();
    public Observable<Integer> getDurationErrorType() {
        return  mDurationErrorType;
    }


    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();
    /**
     * True from the moment save or delete sends a request until the model reports a result.
     */
    private boolean mIsRequesting = false;

    public ChickenEditViewModel(
            @NonNull AppEventModel appEventModel,
            @NonNull BleStateModel bleStateModel,
            @NonNull ChickenModel chickenModel,
            @NonNull RemoconModel remoconModel,
            @NonNull Context context
    ) {
        this.mAppEventModel = appEventModel;
        this.mBleStateModel = bleStateModel;
        this.mChickenModel = chickenModel;
        this.mRemoconModel = remoconModel;
        this.mContext = context;

        // Resume and location-need changes re-emit the status bar, and distinctUntilChanged
        // ignores repeated location values. Every error, including not-connected errors raised
        // here, asks the model to refreshAll. Any update or delete result clears mIsRequesting,
        // whichever chicken it concerns.
        mCompositeSubscription.addAll(
            mAppEventModel.getAppDidBecomeActive()
                .subscribe(v -> checkStatus()),

            mBleStateModel.isLocationOnNeeded()
                .distinctUntilChanged()
                .subscribe(b -> checkStatus()),

            mChickenModel.getChickens()
                .subscribe(this::updateTargetChickenFrom),

            Observable
                .merge(
                    mChickenModel.getUpdated(),
                    mChickenModel.getUpdateError(),
                    mChickenModel.getDeleted(),
                    mChickenModel.getDeleteError()
                )
                .subscribe(o -> mIsRequesting = false),

            getError().subscribe(e -> mChickenModel.refreshAll())
        );
    }

    public void unsubscribe() {
        // clear leaves the composite reusable, but the constructor's subscriptions are not added
        // again.
        mCompositeSubscription.clear();
    }

    public void setTargetChickenUuid(@NonNull String uuid) {
        // Reads the model's current list, which must already hold a value. An unknown UUID changes
        // nothing and keeps the previous target.
        for (Chicken chicken : mChickenModel.getChickens().getValue()) {
            if (chicken.getUuid().equals(uuid)) {
                setTargetChicken(chicken);
                return;
            }
        }
    }

    private void setTargetChicken(@NonNull Chicken chicken) {
        mChicken.onNext(chicken);
    }

    private void updateTargetChickenFrom(@NonNull List<Chicken> chickens) {
        // List changes are ignored until a target is set. If the target's UUID is missing from the
        // new list, for example after a delete, the old value stays.
        if(mChicken.getValue() == null){ return;}
        for (Chicken chicken : chickens) {
            if (chicken.getUuid().equals(mChicken.getValue().getUuid())) {
                mChicken.onNext(chicken);
                return;
            }
        }
    }

    private final PublishSubject<Void> mCheckStatus = PublishSubject.create();
    public void checkStatus() {
        // Sent on a PublishSubject, so the signal is lost if nothing is subscribed to
        // getShowStatusBar.
        mCheckStatus.onNext(null);
    }

    /**
     * The pair the status bar needs: the current chicken and whether BLE is powered on.
     */
    public static class StatusForBar {
        @NonNull public final Chicken chicken;
        public final boolean isBleOn;

        StatusForBar(@NonNull Chicken chicken, boolean isBleOn) {
            this.chicken = chicken;
            this.isBleOn = isBleOn;
        }
    }

    public void updateIcon(@NonNull ChickenIcon icon) {
        // The same instance is re-emitted after the change so subscribers redraw. If a request is
        // pending, the change shows locally but save returns without sending it.
        mChicken.getValue().setIcon(icon);
        mChicken.onNext(mChicken.getValue());
        save();
    }

    public void updateName(@NonNull String name) {
        // Unlike the other setters, a name edit made while a request is pending is dropped
        // entirely and the chicken is left unchanged.
        if (mIsRequesting) {
            return;
        }

        mChicken.getValue().setName(name);
        mChicken.onNext(mChicken.getValue());
        save();
    }

    public void updatePosition(@NonNull ChickenPosition position) {
        mChicken.getValue().setPosition(position);
        mChicken.onNext(mChicken.getValue());
        save();
    }

    public void updateReversed(boolean reversed) {
        mChicken.getValue().setReversed(reversed);
        mChicken.onNext(mChicken.getValue());
        save();
    }

    /**
     * Accepts 10 to 250 inclusive. For example, "5" gives UNDER_LENGTH, "300" gives OVER_LENGTH,
     * "abc" or "" fails to parse and also gives UNDER_LENGTH, and "120" is applied through
     * updateDuration.
     */
    public void updateDurationWithStr(@NonNull String durationStr) {
        try {
            int duration = Integer.parseInt(durationStr);

            if (duration < 10) {
                mDurationErrorType.onNext(DURATION_ERROR_TYPE_UNDER_LENGTH);
            } else if (duration > 250){
                mDurationErrorType.onNext(DURATION_ERROR_TYPE_OVER_LENGTH);
            } else {
                updateDuration(duration);
            }
        } catch (NumberFormatException e) {
            mDurationErrorType.onNext(DURATION_ERROR_TYPE_UNDER_LENGTH);
        }
    }

    public void updateDuration(int duration) {
        // An unchanged duration causes no save and no analytics event.
        if( duration == mChicken.getValue().getRunningDuration() ){return;}

        mChicken.getValue().setRunningDuration(duration);
        mChicken.onNext(mChicken.getValue());
        save();

        // イベント送信
        Analytics.sendChickenEditDurationEvent(mContext, duration);
    }

    public void updateMovement(@NonNull ChickenMovement movement) {
        // 押されたボタンと、設定されている値が同じ場合にはイベントを流さず反応しないようにする。
        if( movement == mChicken.getValue().getMovement() ){return;}

        mChicken.getValue().setMovement(movement);
        mChicken.onNext(mChicken.getValue());
        save();
    }

    public void act(@NonNull ActionType actionType) {
        // The UUID is read on the calling thread before the background task runs, so a later
        // target change cannot redirect this command. Action types other than OPEN, CLOSE and STOP
        // do nothing.
        List<String> uuid = Collections.singletonList(mChicken.getValue().getUuid());

        Async.global(() -> {
            switch (actionType) {
                case OPEN:
                    mRemoconModel.open(uuid);
                    break;
                case CLOSE:
                    mRemoconModel.close(uuid);
                    break;
                case STOP:
                    mRemoconModel.stop(uuid);
                    break;
            }
        });
    }

    private final PublishSubject<InternalException> mError = PublishSubject.create();

    public void requestGoToEditIconPage() {
        // The icon page is the only edit page that does not require a connected device.
        mGoToEditIconPage.onNext(mChicken.getValue());
    }

    public void requestGoToEditPositionPage() {
        // The other pages open only while the device is CONNECTED. Otherwise
        // DeviceNotConnectedException goes to getError, which also triggers refreshAll through the
        // constructor subscription.
        if (mChicken.getValue().getState() == ConnectionState.CONNECTED) {
            mGoToEditPositionPage.onNext(mChicken.getValue());
        } else {
            mError.onNext(new DeviceNotConnectedException());
        }
    }

    public void requestGoToEditDurationPage() {
        if (mChicken.getValue().getState() == ConnectionState.CONNECTED) {
            mGoToEditDurationPage.onNext(mChicken.getValue());
        } else {
            mError.onNext(new DeviceNotConnectedException());
        }
    }

    public void requestGoToEditMovementPage() {
        if (mChicken.getValue().getState() == ConnectionState.CONNECTED) {
            mGoToEditMovementPage.onNext(mChicken.getValue());
        } else {
            mError.onNext(new DeviceNotConnectedException());
        }
    }

    public void requestGoToFirmwarePage() {
        if (mChicken.getValue().getState() == ConnectionState.CONNECTED) {
            mGoToFirmwarePage.onNext(mChicken.getValue());
        } else {
            mError.onNext(new DeviceNotConnectedException());
        }
    }

    public void save() {
        // Allows one request at a time; later in-place edits travel with the next save, because
        // the whole object is sent.
        if (mIsRequesting) {
            return;
        }

        mIsRequesting = true;
        // The chicken is read when the background task runs, not when save is called.
        Async.global(() -> mChickenModel.update(mChicken.getValue()));
    }

    public void delete() {
        if (mIsRequesting) {
            return;
        }

        mIsRequesting = true;
        // The flag is cleared again by the model's getDeleted or getDeleteError result.
        Async.global(() -> mChickenModel.delete(mChicken.getValue().getUuid()));
    }

}
