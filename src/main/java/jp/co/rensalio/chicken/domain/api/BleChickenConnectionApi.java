/*
 * Declares connection control for BLE peripherals: a power check, a connection limit that is set
 * separately from connect(limit), disconnecting by address or all at once, and accepting or
 * ignoring connections for a time.
 */
package jp.co.rensalio.chicken.domain.api;

import android.support.annotation.NonNull;

import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;

public interface BleChickenConnectionApi {
    void clearConnection();

    boolean isBlePoweredOn();

    void updateChickenConnectionLimit(int limit);

    int getChickenConnectionLimit();

    void connect(final int limit);

    void stopConnecting();

    /**
     * Unlike the other per-peripheral methods here, this one takes a Chicken entity rather than an
     * address.
     */
    boolean isConnected(Chicken chicken);

    void disconnectPeripheral(@NonNull String address);

    void disconnectPeripherals(final @NonNull List<String> addresses);

    void disconnectAllPeripherals();

    void acceptAllPeripheralConnection();

    /**
     * durationMillis is a long count of milliseconds.
     */
    void ignorePeripheralConnection(@NonNull String address, final long durationMillis);
}
