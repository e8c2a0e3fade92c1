/*
 * Notified when a BLE connection is established or lost, without data.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

public interface BleConnectionCallback {
    void onConnected();
    void onDisconnected();
}
