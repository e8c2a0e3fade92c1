/*
 * Maps seven motor power settings to device raw codes and to a level from 1 to 7 ordered by power.
 * The raw codes do not follow that order, so getLevel uses an explicit table. fromRawValue and
 * fromLevel convert back, each with a different fallback.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public enum ChickenMovement {
    ULTRA_LOW_POWER(0x06),
    VERY_LOW_POWER(0x03),
    LOW_POWER(0x0),
    MIDDLE_LOW_POWER(0x04),
    MIDDLE_POWER(0x01),
    MIDDLE_HIGH_POWER(0x05),
    HIGH_POWER(0x02);

    public static final int MOTOR_PROTECTION_ENABLED_LEVEL = 5;

    private final int mRawValue;

    ChickenMovement(int mRawValue) {
        this.mRawValue = mRawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    /**
     * For example, VERY_LOW_POWER (0x03) is level 2 and MIDDLE_HIGH_POWER (0x05) is level 6; each
     * declared constant matches one branch, so the default 0 is never returned.
     */
    public int getLevel() {
        int level = 0; // Default value.

        if (mRawValue == ULTRA_LOW_POWER.getRawValue()) {
            level = 1;
        } else if (mRawValue == VERY_LOW_POWER.getRawValue()) {
            level = 2;
        } else if (mRawValue == LOW_POWER.getRawValue()) {
            level = 3;
        } else if (mRawValue == MIDDLE_LOW_POWER.getRawValue()) {
            level = 4;
        } else if (mRawValue == MIDDLE_POWER.getRawValue()) {
            level = 5;
        } else if (mRawValue == MIDDLE_HIGH_POWER.getRawValue()) {
            level = 6;
        } else if (mRawValue == HIGH_POWER.getRawValue()) {
            level = 7;
        }

        return level;
    }

    public boolean equals(final ChickenMovement target) {
        return target != null && target.getRawValue() == mRawValue;
    }

    @NonNull
    public static ChickenMovement fromRawValue(int rawValue) {
        // An unknown code such as 0x07 decodes to MIDDLE_LOW_POWER, which is level 4, rather than
        // null.
        ChickenMovement movement = MIDDLE_LOW_POWER; // Default to middle-low.

        for (ChickenMovement value : ChickenMovement.values()) {
            if (value.getRawValue() == rawValue) {
                movement = value;
                break;
            }
        }

        return movement;
    }

    /**
     * Unlike fromRawValue, this returns null for any level outside 1 to 7, such as 0 or 8, so
     * callers must check the result.
     */
    @Nullable
    public static ChickenMovement fromLevel(int level) {
        ChickenMovement movement = null;

        for (ChickenMovement value : ChickenMovement.values()) {
            if (value.getLevel() == level) {
                movement = value;
                break;
            }
        }

        return movement;
    }
}
