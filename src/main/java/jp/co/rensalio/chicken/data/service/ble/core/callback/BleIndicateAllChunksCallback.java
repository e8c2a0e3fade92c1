/*
 * Receives all indicated chunks as a list of separate byte arrays, or an InternalException on
 * failure.
 */
package jp.co.rensalio.chicken.data.service.ble.core.callback;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

public interface BleIndicateAllChunksCallback {
    void onReceivedAll(@NonNull ArrayList<byte[]> chunks);

    void onFailed(@NonNull InternalException e);
}
