/*
 * Listener through which a BleChickenPeripheral object is handed to the implementing class.
 */
package jp.co.rensalio.chicken.data.service.ble.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.data.service.ble.BleChickenPeripheral;

/**
 * BleServiceのチキンとの接続関係のイベントコールバック
 *
 */
public interface BleChickenPeripheralConnectionCallback {
    /**
     * The peripheral argument is annotated non-null, so implementations need no null check.
     */
    void onPeripheral(@NonNull BleChickenPeripheral peripheral);
}
