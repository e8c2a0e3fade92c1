/*
 * Reports progress as a received length against a maximum length.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

public interface BleIndicateProgressCallback {
    void onProgress(int length, int maxLength);
}
