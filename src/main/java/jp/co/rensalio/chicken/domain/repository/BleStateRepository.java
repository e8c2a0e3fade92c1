/*
 * Declares access to BLE and location state: two BehaviorSubject flags, which replay their latest
 * value to new subscribers, a checkBleState trigger, and a plain synchronous location-permission
 * check.
 */
package jp.co.rensalio.chicken.domain.repository;

import rx.subjects.BehaviorSubject;

public interface BleStateRepository {
    /**
     * Location状態を表すObservableを返す。
     *
     * @return Location状態を表すObservable
     */
    BehaviorSubject<Boolean> isLocationOnNeeded();

    /**
     * Ble状態を表すObservableを返す。
     *
     * @return Ble状態を表すObservable
     */
    BehaviorSubject<Boolean> isBlePoweredOn();

    /**
     * Bleの状態をチェックする。
     */
    void checkBleState();

    /**
     * ロケーションパーミッションの状態を表すフラグを返す。
     *
     * @return ロケーションパーミッションの状態を表すフラグ
     */
    boolean isLocationGranted();
}
