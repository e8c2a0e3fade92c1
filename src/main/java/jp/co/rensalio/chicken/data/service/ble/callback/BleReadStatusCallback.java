/*
 * Result listener for a status read: onRead receives a BleAppStatus on success, and onFailed
 * receives an InternalException on failure.
 */
package jp.co.rensalio.chicken.data.service.ble.callback;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.data.service.ble.type.BleAppStatus;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

/**
 * BleServiceのチキンのアプリステータス (タイマー動作状態、中身の重さの設定情報) 読み込み操作への、成功/失敗時のコールバック
 *
 */
public interface BleReadStatusCallback {
    /**
     * appStatus is annotated non-null, so implementations can use it without checking.
     */
    void onRead(@NonNull BleAppStatus appStatus);

    void onFailed(@NonNull InternalException exception);
}
