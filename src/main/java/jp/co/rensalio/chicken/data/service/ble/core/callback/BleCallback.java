/*
 * Reports a BLE operation's outcome: success without data, or failure carrying an
 * InternalException.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

public interface BleCallback {
    void onSucceeded();

    void onFailed(@NonNull InternalException e);
}
