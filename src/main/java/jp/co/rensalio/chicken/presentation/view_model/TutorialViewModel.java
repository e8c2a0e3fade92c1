/*
 * Drives the tutorial flow: connecting a first chicken over BLE, seeing it act, setting its
 * position, offering a firmware update and ending the tutorial. The current chicken lives in
 * mNewChicken, which is fed by connect and disconnect events and by model updates with a matching
 * UUID; combined with mIsFirmwareUpdated it decides mIsNeedFirmwareUpdate. The constructor resumes
 * a half-done tutorial by taking the first stored chicken and reconnecting, then calls subscribe.
 * A second subscription set, started by subscribeForActionTest, sends an open command for each
 * updated chicken and is cleared on its own.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.BluetoothStateOffException;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.LocationOffException;
import jp.co.rensalio.chicken.domain.exception.standard.TimeoutException;
import jp.co.rensalio.chicken.domain.model.AppModel;
import jp.co.rensalio.chicken.domain.model.BleStateModel;
import jp.co.rensalio.chicken.domain.model.ChickenConnectionModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.RemoconModel;
import jp.co.rensalio.chicken.domain.model.SharingModel;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class TutorialViewModel {
    /* Stream */
    private final BehaviorSubject<Chicken> mNewChicken;
    /**
     * Starts false and is only set to true, by setFirmwareUpdated; from then on the
     * firmware-update flag stays false.
     */
    private final BehaviorSubject<Boolean> mIsFirmwareUpdated;
    private final BehaviorSubject<Boolean> mIsNeedFirmwareUpdate;

    // chicken connection
    private final PublishSubject<Void> mNewChickenConnected;
    private final PublishSubject<InternalException> mConnectionError;

    // chicken confirming
    private final PublishSubject<Void> mChickenActed;

    // chicken positioning
    private final PublishSubject<Boolean> mIsReversed;

    private final PublishSubject<InternalException> mError;

    /* Stream for return */
    // chicken connection
    public Observable<Chicken> getChicken () { return mNewChicken.asObservable().filter(chicken -> chicken != null); }
    public Observable<Void> getNewChickenConnected () {
        return mNewChickenConnected;
    }
    public Observable<InternalException> getConnectionError () {
        return mConnectionError;
    }

    // chicken confirming
    public Observable<Void> getChickenActed () {
        return mChickenActed;
    }

    // chicken positioning
    public Observable<Boolean> isReversed () {
        return mIsReversed;
    }

    /**
     * The subject itself is returned, so callers can read getValue as well as subscribe.
     */
    public BehaviorSubject<Boolean> isNeedFirmwareUpdate () {
        return mIsNeedFirmwareUpdate;
    }

    // complete
    public Observable<Void> tutorialEnded () {
        // skip(1) ignores the first emitted value, so an ended state emitted on subscribe does not
        // fire; only a later true does.
        return mAppModel.isTutorialEnded()
                .skip(1)
                .filter(tutorialEnded -> tutorialEnded)
                .map(tutorialEnded -> null);
    }

    public Observable<InternalException> getError () {
        // Merges update errors from the chicken model, remote-control errors and local errors such
        // as ChickenNotExistException into one stream.
        return Observable.merge(
                mChickenModel.getUpdateError(),
                mRemoconModel.getError(),
                mError
        );
    }

    private CompositeSubscription mCompositeSubscription;
    private CompositeSubscription mCompositeSubscriptionForActionTest;
    public void subscribe () {
        // Clearing the old set before replacing it means a repeated subscribe call does not leave
        // the earlier handlers running.
        mCompositeSubscription.clear();
        mCompositeSubscription = new CompositeSubscription();

        // Both newly connected and disconnected chickens replace the current chicken, and each
        // shared-settings apply event ends the tutorial.
        mCompositeSubscription.addAll(

                mSharingModel.getApplied().subscribe(apply -> endTutorial()),

                // 初めて、接続時
                mConnectionModel.getConnectedNew().subscribe(chicken->
                        mNewChickenConnected.onNext(null)
                ),
                Observable.merge(mConnectionModel.getConnectedNew(), mConnectionModel.getDisconnected()).subscribe(
                        mNewChicken::onNext
                ),
                mConnectionModel.getTimeoutConnectNew().subscribe(voidd->
                        mConnectionError.onNext(new TimeoutException())
                ),

                mRemoconModel.getOpeningBegan().subscribe(chickens ->
                        mChickenActed.onNext(null)
                ),

                Observable.combineLatest(mNewChicken, mIsFirmwareUpdated, (chicken, isFirmwareUpdated) -> {
                    // For example, a chicken whose hasUpdate is true gives true until
                    // setFirmwareUpdated is called, after which every emission gives false; a null
                    // chicken always gives false.
                    if (isFirmwareUpdated || chicken == null) return false;
                    return chicken.hasUpdate();
                }).subscribe(mIsNeedFirmwareUpdate::onNext),

                mChickenModel.getUpdated().filter(__ -> mNewChicken.getValue() != null).subscribe(chicken -> {
                    // Only an update for the current chicken's UUID replaces it; updates for other
                    // chickens are ignored.
                    if (chicken.getUuid().equals(mNewChicken.getValue().getUuid())) {
                        mNewChicken.onNext(chicken);
                    }
                })
        );
    }

    public void subscribeForActionTest () {
        mCompositeSubscriptionForActionTest.clear();
        // Each updated chicken triggers an open command for its UUID alone, observed on the
        // computation scheduler; clearing first keeps repeated calls from stacking handlers.
        mCompositeSubscriptionForActionTest = new CompositeSubscription();
        mCompositeSubscriptionForActionTest.addAll(

                mChickenModel.getUpdated().observeOn(Schedulers.computation()).subscribe(chicken ->
                        mRemoconModel.open(Collections.singletonList(chicken.getUuid())))
        );
    }

    public void unsubscribe () {
        // Clears both sets, while unsubscribeForActionTest clears only the action-test one.
        mCompositeSubscription.clear();
        mCompositeSubscriptionForActionTest.clear();
    }

    public void unsubscribeForActionTest () {
        mCompositeSubscriptionForActionTest.clear();
    }

    /* Model */
    private final AppModel mAppModel;
    private final BleStateModel mBleStateModel;
    private final ChickenModel mChickenModel;
    private final ChickenConnectionModel mConnectionModel;
    private final RemoconModel mRemoconModel;
    private final SharingModel mSharingModel;

    public boolean isNeedToContinueTutorial () {
        // True when the tutorial is not finished but at least one chicken is already stored; both
        // model values are assumed non-null.
        return !mAppModel.isTutorialEnded().getValue() &&
                !mChickenModel.getChickens().getValue().isEmpty();
    }

    public boolean isTutorialEnded () {
        return mAppModel.isTutorialEnded().getValue();
    }
    @NonNull public List<Chicken> getAllChickensValue() {
        return mChickenModel.getChickens().getValue();
    }
    @Nullable public Chicken getChickenValue() {
        return mNewChicken.getValue();
    }

    /* Constructor */
    public TutorialViewModel (
            @NonNull AppModel appModel,
            @NonNull BleStateModel bleStateModel,
            @NonNull ChickenModel chickenModel,
            @NonNull ChickenConnectionModel chickenConnectionModel,
            @NonNull RemoconModel remoconModel,
            @NonNull SharingModel sharingModel
    ) {
        mCompositeSubscription = new CompositeSubscription();
        mCompositeSubscriptionForActionTest = new CompositeSubscription();

        mNewChicken = BehaviorSubject.create((Chicken) null);
        mIsFirmwareUpdated = BehaviorSubject.create(false);
        mIsNeedFirmwareUpdate = BehaviorSubject.create(false);

        // chicken connection
        mNewChickenConnected = PublishSubject.create();
        mConnectionError = PublishSubject.create();

        // chicken confirming
        mChickenActed = PublishSubject.create();

        // chicken positioning
        mIsReversed = PublishSubject.create();

        mError = PublishSubject.create();

        mAppModel = appModel;
        mBleStateModel = bleStateModel;
        mChickenModel = chickenModel;
        mConnectionModel = chickenConnectionModel;
        mRemoconModel = remoconModel;
        mSharingModel = sharingModel;

        // Runs after the models are assigned because the check reads them; the first stored
        // chicken becomes current before subscribe, so the firmware check starts with it.
        if (isNeedToContinueTutorial()) {
            mNewChicken.onNext(mChickenModel.getChickens().getValue().get(0));
            reconnectChickens();
        }
        subscribe();
    }

    /* Public */
    // firmware update
    public void setFirmwareUpdated () {
        mIsFirmwareUpdated.onNext(true);
    }

    public void pauseConnecting () {
        // The connection call is handed to Async.global instead of running inline, as are the
        // other model calls below.
        Async.global(() -> mConnectionModel.pauseConnecting());
    }
    public void resumeConnecting () {
        Async.global(() -> mConnectionModel.resumeConnecting());
    }
    public void reconnectChickens () {
        Async.global(() -> {
            // resumeConnecting comes first, undoing any earlier pauseConnecting before the
            // reconnect.
            mConnectionModel.resumeConnecting();
            mConnectionModel.reconnect();
        });
    }

    // New chicken connection
    public void scanAndConnectNewChicken () {
        // Bluetooth off is checked before location; either one stops the scan and is reported on
        // getConnectionError, not getError.
        if (!mBleStateModel.isBlePoweredOn().getValue()) {
            mConnectionError.onNext(new BluetoothStateOffException());
            return;
        }
        if (mBleStateModel.isLocationOnNeeded().getValue()) {
            mConnectionError.onNext(new LocationOffException());
            return;
        }
        Async.global(() -> {
            mConnectionModel.resumeConnecting();
            mConnectionModel.connectNew();
        });
    }

    // chicken positioning
    public void setPosition (@NonNull ChickenPosition position) {
        // Needs a current chicken; it is changed in place and then re-emitted, so getChicken
        // subscribers and the firmware check see the new position.
        mNewChicken.getValue().setPosition(position);
        mNewChicken.onNext(mNewChicken.getValue());
    }

    public void saveAndOpenChicken () {
        // With no current chicken, the error goes to getError and the model is not called.
        if (mNewChicken.getValue() == null) {
            mError.onNext(new ChickenNotExistException());
            return;
        }

        // The chicken is read inside the task when it runs, not when this method is called.
        Async.global(() ->
                mChickenModel.update(mNewChicken.getValue()));
    }

    // chicken controlling
    public void stopChicken () {
        if (mNewChicken.getValue() == null) {
            mError.onNext(new ChickenNotExistException());
            return;
        }

        // Stops only the current chicken, passed as a one-element UUID list.
        Async.global(() ->
                mRemoconModel.stop(Collections.singletonList(mNewChicken.getValue().getUuid())));
    }

    // complete
    public void endTutorial () {
        // Reconnects before marking the tutorial ended; the ended flag then reaches tutorialEnded
        // subscribers. This also runs on each SharingModel apply event.
        Async.global(() -> {
            mConnectionModel.reconnect();
            mAppModel.endTutorial(true);
        });
    }
}
