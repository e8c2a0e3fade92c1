/*
 * Encodes connection progress as codes 0 to 3; fromRawValue scans values() and treats any unknown
 * code, such as -1 or 4, as DISCONNECTED.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.support.annotation.NonNull;

public enum ConnectionState {
    DISCONNECTED(0),
    CONNECTING(1),
    CONNECTED(2),
    CONNECTION_ERROR(3);

    private final int mRawValue;

    ConnectionState(int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    /**
     * Compares by raw code; because it is an overload, calls with an Object-typed argument use
     * identity equals instead.
     */
    public boolean equals(ConnectionState target) {
        return target != null && target.getRawValue() == mRawValue;
    }

    @NonNull
    public static ConnectionState fromRawValue(int rawValue) {
        ConnectionState state = DISCONNECTED; // Default to disconnected.

        for (ConnectionState value : ConnectionState.values()) {
            if (value.getRawValue() == rawValue) {
                state = value;
                break;
            }
        }

        return state;
    }
}
