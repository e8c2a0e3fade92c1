/*
 * Hands over the BleCorePeripheral that a connection event is about.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.data.service.ble.core.BleCorePeripheral;

public interface BlePeripheralConnectionCallback {
    void onPeripheral(@NonNull BleCorePeripheral peripheral);
}
