/*
 * Reports that a BLE write completed, or the InternalException it failed with.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

public interface BleWriteCallback {
    void onWrote();

    void onWriteFailed(@NonNull InternalException e);
}
