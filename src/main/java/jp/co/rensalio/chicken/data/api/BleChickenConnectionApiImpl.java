/*
 * Passes connection requests from the domain layer straight to a BleCentralManager. These cover
 * scanning and connecting under a connection limit, disconnecting one, several or all peripherals,
 * ignoring a peripheral for a time, and reporting connection and Bluetooth power state. It keeps
 * no state of its own besides the manager.
 */
package jp.co.rensalio.chicken.data.api;

import android.support.annotation.NonNull;

import java.util.List;

import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.domain.api.BleChickenConnectionApi;
import jp.co.rensalio.chicken.domain.entity.Chicken;

public class BleChickenConnectionApiImpl implements BleChickenConnectionApi {

    // MARK: - Private properties

    @NonNull
    private final BleCentralManager mBcm;

    // MARK: - Public

    public BleChickenConnectionApiImpl(@NonNull BleCentralManager bcm) {
        mBcm = bcm;
    }

    @Override
    public void clearConnection() {
        mBcm.cleanUp();
    }

    @Override
    public boolean isConnected(Chicken chicken) {
        // Checks by the chicken's pAddress, so a null chicken throws NullPointerException here.
        return mBcm.isChickenPeripheralConnected(chicken.getPAddress());
    }

    @Override
    public void connect(int limit) {
        // The limit is updated before scanAndConnect, so it is already set when scanning starts.
        mBcm.updateChickenConnectionLimit(limit);
        mBcm.scanAndConnect();
    }

    @Override
    public void stopConnecting() {
        mBcm.cancelConnection();
    }

    @Override
    public void disconnectPeripheral(@NonNull String pAddress) {
        mBcm.disconnect(pAddress);
    }

    @Override
    public void disconnectPeripherals(@NonNull List<String> pAddressArray) {
        // One disconnect per address, in list order; an empty list does nothing.
        for (String pAddress : pAddressArray) {
            mBcm.disconnect(pAddress);
        }
    }

    @Override
    public void disconnectAllPeripherals() {
        mBcm.disconnectAll();
    }

    @Override
    public void updateChickenConnectionLimit(int limit) {
        mBcm.updateChickenConnectionLimit(limit);
    }

    @Override
    public int getChickenConnectionLimit() {
        return mBcm.getChickenConnectionLimit();
    }

    @Override
    public void ignorePeripheralConnection(@NonNull String pAddress, long durationMillis) {
        // durationMillis is passed through as given, with no range check here.
        mBcm.ignorePeripheralConnection(pAddress, durationMillis);
    }

    @Override
    public void acceptAllPeripheralConnection() {
        mBcm.acceptAllPeripheralConnection();
    }

    @Override
    public boolean isBlePoweredOn() {
        return mBcm.isBlePoweredOn();
    }
}
