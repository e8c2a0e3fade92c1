/*
 * Result listener that delivers a BleChickenSavedTimerSet through onReceived, or an
 * InternalException through onFailed.
 */
package jp.co.rensalio.chicken.data.service.ble.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.data.service.ble.type.BleChickenSavedTimerSet;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

public interface BleSavedTimersCallback {
    /**
     * timerSet is annotated non-null for implementations.
     */
    void onReceived(@NonNull BleChickenSavedTimerSet timerSet);

    void onFailed(@NonNull InternalException exception);
}
