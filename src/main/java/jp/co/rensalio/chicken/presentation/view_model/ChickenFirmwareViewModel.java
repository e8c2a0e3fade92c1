/*
 * Exposes firmware update (DFU) state and actions for one chosen chicken to a view, mostly by
 * passing through the observables and calls of the DFU, BLE state, chicken and version models.
 * setTargetChickenUuid copies the chicken from the chicken model's current list into a replaying
 * subject, and later updates of that same chicken refresh it. checkUpdatable and startDfu read
 * that held chicken. setContext stores the context that the progress listener, scan and DFU start
 * calls pass on, so it has to come before them. Errors from the DFU model and those raised here
 * share one merged stream.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.model.BleStateModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.DfuModel;
import jp.co.rensalio.chicken.domain.model.DfuVersionModel;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class ChickenFirmwareViewModel {
    private final CompositeSubscription mCompositeSubscription;
    private final BleStateModel mBleStateModel;
    private final ChickenModel mChickenModel;
    private final DfuVersionModel mDfuVersionModel;
    private final DfuModel mDfuModel;
    /**
     * Holds the target chicken and replays the latest one to new subscribers; it is null until
     * setTargetChickenUuid finds a match.
     */
    private final BehaviorSubject<Chicken> mChicken;
    /**
     * Emits the target's uuid when checkUpdatable finds it connected with an update; nothing is
     * replayed to late subscribers.
     */
    private final PublishSubject<String> mUpdatableChickenUuid;
    private final PublishSubject<InternalException> mError;

    /**
     * Chooses between updating the target chicken and recovering a device in startDfu; it starts
     * as UPDATE.
     */
    @NonNull
    private Mode mMode;
    /**
     * Set by setContext and null until then; it is passed unchanged to the DFU model calls below.
     */
    private Context mContext;

    // chicken detail
    public Observable<FirmwareVersion> getLatestFirmwareVersion() {
        return mDfuVersionModel.getLatestVersion();
    }
    public Observable<Chicken> getChicken() {
        return mChicken;
    }
    public Observable<String> getUpdatableChickenUuid() {
        return mUpdatableChickenUuid;
    }
    // bluetooth state
    public Observable<Boolean> isBlePoweredOn() {
        return mBleStateModel.isBlePoweredOn();
    }
    // connection
    public Observable<Void> getConnected() {
        return mDfuModel.getConnected();
    }
    public Observable<Void> getDisconnected() {
        return mDfuModel.getDisconnected();
    }
    // progress
    public Observable<Integer> getDfuProgressPercent() {
        return mDfuModel.getDfuProgressPercent();
    }
    // state
    public Observable<Void> getDfuStarted() {
        return mDfuModel.getDfuStarted();
    }
    public Observable<Void> getDfuAborted() {
        return mDfuModel.getDfuAborted();
    }
    public Observable<Void> getDfuCompleted() {
        return mDfuModel.getDfuCompleted();
    }
    // error
    public Observable<InternalException> getError() {
        // Subscribers get both the DFU model's errors and the ones this class emits, such as a
        // missing target or an unconnected device.
        return Observable.merge(mDfuModel.getError(), mError);
    }

    public ChickenFirmwareViewModel(@NonNull BleStateModel bleStateModel,
                                    @NonNull ChickenModel chickenModel,
                                    @NonNull DfuVersionModel dfuVersionModel,
                                    @NonNull DfuModel dfuModel) {
        mCompositeSubscription = new CompositeSubscription();
        mChicken = BehaviorSubject.create();
        mUpdatableChickenUuid = PublishSubject.create();
        mError = PublishSubject.create();
        mMode = Mode.UPDATE;
        mBleStateModel = bleStateModel;
        mChickenModel = chickenModel;
        mDfuVersionModel = dfuVersionModel;
        mDfuModel = dfuModel;

        // Only an update of the chicken chosen in setTargetChickenUuid replaces the held value.
        mCompositeSubscription.addAll(mChickenModel.getUpdated()
                .filter(chicken -> mChicken.getValue() != null && chicken.getUuid().equals(mChicken.getValue().getUuid()))
                .subscribe(chicken -> mChicken.onNext(chicken)));
    }

    // MARK - Other accessor

    public boolean isInDfuProcessing() {
        return mDfuModel.isInDfuProcessing();
    }

    @NonNull
    public Mode getMode() {
        return mMode;
    }

    public void setMode(@NonNull Mode mode) {
        mMode = mode;
    }

    public void setContext(Context context) {
        mContext = context;
        // Runs on every setContext call, so the DFU model is set up again with each new context.
        mDfuModel.setUp(context);
    }

    public void registerProgressListener() {
        mDfuModel.registerProgressListener(mContext);
    }

    public void unregisterProgressListener() {
        mDfuModel.unregisterProgressListener(mContext);
    }

    public void clear() {
        // This also stops the constructor's subscription, so afterwards updates to the target
        // chicken no longer reach getChicken.
        mCompositeSubscription.clear();
    }

    public void tearDown() {
        // Subscriptions go first, then the progress listener, which still uses the stored context,
        // then the DFU model itself.
        clear();
        unregisterProgressListener();
        mDfuModel.tearDown();
    }

    public void setTargetChickenUuid(@NonNull String chickenUuid) {
        // Searches the chicken model's current list. If no chicken has the uuid, nothing is
        // emitted and any previous target stays.
        for (Chicken chicken : mChickenModel.getChickens().getValue()) {
            if (chicken.getUuid().equals(chickenUuid)) {
                mChicken.onNext(chicken);
                // Passes the matched chicken's revision to the version model; the returned
                // observable is not kept here.
                mDfuVersionModel.getLatestVersion(chicken.getRevision());
                return;
            }
        }
    }

    public void checkUpdatable() {
        Chicken chicken = mChicken.getValue();
        if (chicken == null) {
            // Reported on getError rather than thrown, so the caller's flow is not interrupted.
            mError.onNext(new ProgramException("Should call `setTargetChickenUuid` before check updatable"));
            return;
        }

        // Both conditions must hold. A connected chicken without an update gets the same
        // DeviceNotConnectedException as a disconnected one: CONNECTED with hasUpdate false goes
        // to the else branch.
        if (chicken.getState() == ConnectionState.CONNECTED && chicken.hasUpdate()) {
            mUpdatableChickenUuid.onNext(chicken.getUuid());
        }
        else {
            mError.onNext(new DeviceNotConnectedException());
        }
    }

    public void startDfu() {
        if (mMode == Mode.UPDATE) {
            // Update mode needs the target chosen by setTargetChickenUuid; recovery mode below
            // works without it.
            if (mChicken.getValue() == null) {
                mError.onNext(new DeviceNotConnectedException());
                return;
            }
            Log.i(getClass().getSimpleName(), "Start Updating");
            mDfuModel.updateFirmware(mChicken.getValue().getUuid(), mContext);
        }
        else {
            Log.i(getClass().getSimpleName(), "Start Recoverying");
            // Recovery passes only the stored context, not a chicken uuid.
            mDfuModel.recoveryFirmware(mContext);
        }
    }

    public void scanRecoveryDevice() {
        mDfuModel.scanRecoveryDevice(mContext);
    }

    public void cancelScanningRecoveryDevice() {
        mDfuModel.cancelScanningRecoveryDevice();
    }

    // MARK - action

    public void pauseDfu() {
        mDfuModel.pauseDfu();
    }

    public void resumeDfu() {
        mDfuModel.resumeDfu();
    }

    public void abortDfu() {
        mDfuModel.abortDfu();
    }


    // MARK - Enums

    public enum Mode {
        /**
         * UPDATE is the value set in the constructor.
         */
        UPDATE, RECOVERY
    }
}
