/*
 * Encodes the three time references as codes 0 to 2; fromRawValue scans values() and returns
 * ABSOLUTE for any unmatched code, never null.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.support.annotation.NonNull;

public enum TimeReference {
    ABSOLUTE(0),
    SUN_UP_OR_DOWN(1),
    WAKE_TIME(2);

    private final int mRawValue;

    TimeReference(int mRawValue) {
        this.mRawValue = mRawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    /**
     * Matches by raw code; as an overload, it is chosen only when the argument's static type is
     * TimeReference.
     */
    public boolean equals(final TimeReference target) {
        return target != null && target.getRawValue() == mRawValue;
    }

    @NonNull
    public static TimeReference fromRawValue(int rawValue) {
        TimeReference reference = ABSOLUTE; // Default value.

        for (TimeReference value : TimeReference.values()) {
            if (value.getRawValue() == rawValue) {
                reference = value;
                break;
            }
        }

        return reference;
    }
}
