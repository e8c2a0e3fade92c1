/*
 * Exposes Bluetooth power state and the need for location services as BehaviorSubjects seeded at
 * construction. They are then updated by store callbacks registered under this instance and by
 * checkBleState, which polls the store again on demand. Location permission is not cached and is
 * read from BleUtils on each call.
 */
package jp.co.rensalio.chicken.data.repository;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.data.data_store.BleChickenDataStore;
import jp.co.rensalio.chicken.domain.repository.BleStateRepository;
import jp.co.rensalio.chicken.util.app.BleUtils;

import rx.subjects.BehaviorSubject;

public class BleStateRepositoryImpl implements BleStateRepository {
    private final BleChickenDataStore mBleChickenDataStore;
    private final Context mContext;
    private final BehaviorSubject<Boolean> mIsBlePoweredOn;
    private final BehaviorSubject<Boolean> mIsLocationOnNeeded;


    public BleStateRepositoryImpl(@NonNull BleChickenDataStore bleChickenDataStore, @NonNull Context context) {
        mBleChickenDataStore = bleChickenDataStore;
        // Only the application context is kept, so the repository does not hold a shorter-lived
        // context.
        mContext = context.getApplicationContext();

        mIsBlePoweredOn = BehaviorSubject.create(mBleChickenDataStore.isBlePoweredOn());
        // The first value comes from BleUtils with the constructor's context; later values come
        // from the store.
        mIsLocationOnNeeded = BehaviorSubject.create(BleUtils.needLocationOn(context));

        mBleChickenDataStore.onStateChangedFor(this, (state) -> {
            // Only STATE_ON counts as powered; every other state, including turning on or off,
            // emits false.
            mIsBlePoweredOn.onNext(state == BluetoothAdapter.STATE_ON);
        });

        mBleChickenDataStore.onLocationNeedChangedFor(this, mIsLocationOnNeeded::onNext);
    }

    @Override
    public void checkBleState() {
        // Re-emits even when the values are unchanged, since BehaviorSubject does not drop
        // duplicates.
        mIsBlePoweredOn.onNext(mBleChickenDataStore.isBlePoweredOn());
        mIsLocationOnNeeded.onNext(mBleChickenDataStore.isLocationOnNeeded());
    }

    @Override
    public BehaviorSubject<Boolean> isBlePoweredOn() {
        return mIsBlePoweredOn;
    }

    @Override
    public BehaviorSubject<Boolean> isLocationOnNeeded() {
        return mIsLocationOnNeeded;
    }

    @Override
    public boolean isLocationGranted() {
        return BleUtils.isLocationGranted(mContext);
    }
}
