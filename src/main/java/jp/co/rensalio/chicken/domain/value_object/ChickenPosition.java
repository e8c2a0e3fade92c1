/*
 * Encodes a left/right placement as codes 0 to 2 and can mirror it; any unknown code decodes to
 * NOT_CONFIGURED.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.support.annotation.NonNull;

public enum ChickenPosition {
    NOT_CONFIGURED(0x0),
    RIGHT(0x1),
    LEFT(0x2);

    private final int mRawValue;

    ChickenPosition(int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    /**
     * Swaps RIGHT and LEFT only when reversed is true; NOT_CONFIGURED, or a false flag, returns
     * this unchanged, so applying reverse(true) twice restores the original value.
     */
    public ChickenPosition reverse(final boolean reversed) {
        final ChickenPosition position;

        if (!reversed) {
            position = this;
        } else if (mRawValue == NOT_CONFIGURED.getRawValue()) {
            position = this;
        } else if (mRawValue == RIGHT.getRawValue()) {
            position = LEFT;
        } else if (mRawValue == LEFT.getRawValue()) {
            position = RIGHT;
        } else {
            position = this;
        }

        return position;
    }

    public boolean equals(final ChickenPosition target) {
        return target != null && target.getRawValue() == mRawValue;
    }

    @NonNull
    public static ChickenPosition fromRawValue(int rawValue) {
        // For example, raw 3 matches no constant and yields NOT_CONFIGURED.
        ChickenPosition position = NOT_CONFIGURED; // Default to non-configured.

        for (ChickenPosition value : ChickenPosition.values()) {
            if (value.getRawValue() == rawValue) {
                position = value;
                break;
            }
        }

        return position;
    }
}
