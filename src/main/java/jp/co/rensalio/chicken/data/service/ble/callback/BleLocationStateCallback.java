/*
 * Single-method listener that gives implementers one boolean flag, needChange, per call.
 */
package jp.co.rensalio.chicken.data.service.ble.callback;

/**
 * BleServiceの端末位置情報設定有効/無効状態の変更コールバック
 */
public interface BleLocationStateCallback {
    void onLocationNeedChanged(boolean needChange);
}
