package jp.co.rensalio.chicken.data.service.ble.dfu;

import android.support.annotation.NonNull;

/**
 * Receives the BleDfuPeripheral that the central manager reports as connected or disconnected.
 */
public interface BleDfuPeripheralConnectionCallback {
    void onPeripheral(@NonNull BleDfuPeripheral peripheral);
}
