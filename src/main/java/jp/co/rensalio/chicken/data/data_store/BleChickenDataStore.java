/*
 * Gives the rest of the app a narrow view of BLE state through a BleCentralManager: power and
 * location checks, connection state and peripheral name per chicken, and event registration. Each
 * on...For call registers a callback under a listener object, and the matching off...For call is
 * passed that same object. A caller should therefore keep the object it registered with. Chickens
 * are looked up by their pAddress.
 */
package jp.co.rensalio.chicken.data.data_store;

import android.content.Context;
import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.data.service.ble.callback.BleChickenPeripheralConnectionCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleLocationStateCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleStateCallback;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.util.app.BleUtils;

public class BleChickenDataStore {

    private final BleCentralManager mBcm;
    private final Context mContext;

    public BleChickenDataStore(@NonNull BleCentralManager bcm, @NonNull Context context) {
        mBcm = bcm;
        // Keeps the application context rather than the one passed in, so the store doesn't hold
        // on to a shorter-lived context such as an Activity.
        mContext = context.getApplicationContext();
    }

    public boolean isBlePoweredOn() {
        return mBcm.isBlePoweredOn();
    }

    public boolean isLocationOnNeeded() {
        return BleUtils.needLocationOn(mContext);
    }

    public boolean isConnected(@NonNull Chicken chicken) {
        return mBcm.isChickenPeripheralConnected(chicken.getPAddress());
    }

    @NonNull
    public String getPeripheralName(@NonNull Chicken chicken) {
        return mBcm.getPeripheralName(chicken.getPAddress());
    }

    public void onStateChangedFor(@NonNull Object listener, @NonNull BleStateCallback callback) {
        mBcm.onStateChangedFor(listener, callback);
    }

    public void offStateChangedFor(@NonNull Object listener) {
        mBcm.offStateChangedFor(listener);
    }

    public void onLocationNeedChangedFor(@NonNull Object listener, @NonNull BleLocationStateCallback callback) {
        mBcm.onLocationNeedChangedFor(listener, callback);
    }

    public void offLocationNeedChangedFor(@NonNull Object listener) {
        mBcm.offLocationNeedChangedFor(listener);
    }

    public void onConnectedFor(@NonNull Object listener, @NonNull BleChickenPeripheralConnectionCallback callback) {
        mBcm.onConnectedFor(listener, callback);
    }

    public void offConnectedFor(@NonNull Object listener) {
        mBcm.offConnectedFor(listener);
    }

    public void onDisconnectedFor(@NonNull Object listener, @NonNull BleChickenPeripheralConnectionCallback callback) {
        mBcm.onDisconnectedFor(listener, callback);
    }

    public void offDisconnectedFor(@NonNull Object listener) {
        mBcm.offDisconnectedFor(listener);
    }

    public void offAllEventsFor(@NonNull Object listener) {
        mBcm.offAllEventsFor(listener);
    }

    public void offAllEvents() {
        mBcm.offAllEvents();
    }

}
