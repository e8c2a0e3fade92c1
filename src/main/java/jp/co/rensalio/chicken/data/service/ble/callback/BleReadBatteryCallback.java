/*
 * Result listener for reading battery data, with a success method and a failure method.
 */
package jp.co.rensalio.chicken.data.service.ble.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.data.service.ble.type.BleBattery;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

/**
 * BleServiceの残電量読み込み操作への、成功/失敗時のコールバック
 *
 */
public interface BleReadBatteryCallback {
    /**
     * Success path: the BleBattery argument is annotated non-null.
     */
    void onRead(@NonNull BleBattery battery);

    /**
     * Failure path: the InternalException argument is annotated non-null.
     */
    void onFailed(@NonNull InternalException exception);
}
