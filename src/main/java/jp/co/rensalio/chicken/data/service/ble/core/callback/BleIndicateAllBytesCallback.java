/*
 * Receives the complete indicated data as one byte array, or an InternalException when receiving
 * fails.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

public interface BleIndicateAllBytesCallback {
    void onReceivedAll(byte[] networkByteData);

    void onFailed(@NonNull InternalException e);
}
