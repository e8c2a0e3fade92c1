/*
 * Receives the bytes of each single indication as it arrives.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

import android.support.annotation.NonNull;

public interface BleIndicateCallback {
    void onIndicated(@NonNull byte[] data);
}
