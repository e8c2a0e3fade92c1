/*
 * Reports an adapter state change as an int marked with the empty AdapterState annotation.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

public interface BleStateCallback {
    void onStateChanged(@AdapterState int state);

    @interface AdapterState {}
}
