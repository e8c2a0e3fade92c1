/*
 * Receives the response bytes of a BLE read, or an InternalException when the read fails.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

public interface BleReadCallback {
    void onRead(@NonNull byte[] responseData);

    void onReadFailed(@NonNull InternalException e);
}
