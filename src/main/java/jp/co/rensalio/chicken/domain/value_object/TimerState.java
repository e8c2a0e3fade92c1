/*
 * Summarizes a list of per-target active flags into one timer state. It also maps each state to a
 * code from 0 to 2 and back, with INACTIVE as the fallback for unknown codes.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.support.annotation.NonNull;

import java.util.List;

public enum TimerState {
    INACTIVE(0),
    PARTIALLY_ACTIVE(1),
    ACTIVE(2);

    private final int mRawValue;

    TimerState(int mRawValue) {
        this.mRawValue = mRawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    /**
     * The tests run in this order: empty list, then no active flag, then nextTimeMs already passed
     * on the current clock, each giving INACTIVE. Only after those does all-active give ACTIVE,
     * and a mix give PARTIALLY_ACTIVE. For example, [true, false] with a future time gives
     * PARTIALLY_ACTIVE, and [true, true] with a past time gives INACTIVE. A null list, or a null
     * element when it is unboxed, throws NullPointerException.
     */
    @NonNull
    public static TimerState fromActives(final List<Boolean> states,
                                         final long nextTimeMs) {
        final TimerState state;

        if (states.isEmpty()) {
            // No timer exists.
            state = INACTIVE;
        } else {
            // Analyze the active/inactive state of each timer.
            int activeCount = 0;
            int inactiveCount = 0;

            for (boolean active : states) {
                if (active) {
                    ++activeCount;
                } else {
                    ++inactiveCount;
                }
            }

            if (activeCount == 0) {
                state = INACTIVE;
            } // In case the nextTimeMs has already expired, this timer is considered as inactive.
            else if (System.currentTimeMillis() > nextTimeMs) {
                state = INACTIVE;
            } else if (inactiveCount == 0) {
                state = ACTIVE;
            } else {
                state = PARTIALLY_ACTIVE;
            }
        }

        return state;
    }

    public boolean equals(TimerState target) {
        return target != null && target.getRawValue() == mRawValue;
    }

    @NonNull
    public static TimerState fromRawValue(int rawValue) {
        TimerState state = INACTIVE; // Default to inactive.

        for (TimerState value : TimerState.values()) {
            if (value.getRawValue() == rawValue) {
                state = value;
                break;
            }
        }

        return state;
    }
}
