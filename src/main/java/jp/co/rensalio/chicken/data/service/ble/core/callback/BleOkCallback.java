/*
 * Reports success only; there is no failure method here.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

public interface BleOkCallback {
    void onSucceeded();
}
