/*
 * Maps the three actions to integer codes 0 to 2 and back, so they can be stored or sent as plain
 * numbers.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.support.annotation.NonNull;

public enum ActionType {
    OPEN(0),
    CLOSE(1),
    STOP(2);

    private final int mRawValue;

    ActionType(int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    public boolean equals(final ChickenMovement target) {
        return target != null && target.getRawValue() == mRawValue;
    }

    @NonNull
    public static ActionType fromRawValue(int rawValue) {
        // Any code that matches no constant, such as 5, falls back to OPEN, so decoding never
        // returns null.
        ActionType target = OPEN; // Default to.

        for (ActionType value : ActionType.values()) {
            if (value.getRawValue() == rawValue) {
                target = value;
                break;
            }
        }

        return target;
    }
}
