/*
 * Exposes Bluetooth power state and whether location must be turned on, as BehaviorSubjects taken
 * from BleStateRepository. Each time the app becomes active it asks the repository to check that
 * state again, so subscribers get values refreshed on return to the foreground.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.repository.AppEventRepository;
import jp.co.rensalio.chicken.domain.repository.BleStateRepository;

import rx.subjects.BehaviorSubject;

public class BleStateModel {
    //==============================================================================================
    // Variables
    //----------------------------------------------------------------------------------------------
    private final AppEventRepository mAppEventRepo;
    private final BleStateRepository mBleStateRepo;

    //==============================================================================================
    // Getter
    //----------------------------------------------------------------------------------------------
    @NonNull
    public BehaviorSubject<Boolean> isBlePoweredOn() {
        // Returns the repository's subject directly, so the current value is available through
        // getValue() and is replayed to new subscribers.
        return mBleStateRepo.isBlePoweredOn();
    }

    @NonNull
    public BehaviorSubject<Boolean> isLocationOnNeeded() {
        return mBleStateRepo.isLocationOnNeeded();
    }

    //==============================================================================================
    // Constructor
    //----------------------------------------------------------------------------------------------
    public BleStateModel(@NonNull AppEventRepository appEventRepository,
                         @NonNull BleStateRepository bleStateRepository) {
        mAppEventRepo = appEventRepository;
        mBleStateRepo = bleStateRepository;

        // The subscription is set up here and not kept, so the re-check runs on each activation
        // for as long as the repository's stream emits.
        mAppEventRepo.getAppDidBecomeActive()
                .subscribe(aVoid -> mBleStateRepo.checkBleState());
    }
}
