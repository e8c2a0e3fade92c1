/*
 * Represents days of the week as single bits in an int mask, so a timer's repeat days can be
 * stored as one number: Sunday is bit 0 through Saturday bit 6, and holiday is bit 7. join and
 * contains build and test such masks, while fromRawValue and fromDateTime map numbers back to
 * constants. The static toString and toDebugString split a mask into per-day labels by asking each
 * single-day constant for its own label, in Sunday-to-Saturday order.
 */
package jp.co.rensalio.chicken.domain.value_object;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.rensalio.chicken.R;

public enum WeekDay {
    NONE(0),
    SUNDAY(1),
    MONDAY(2),
    TUESDAY(4),
    WEDNESDAY(8),
    THURSDAY(16),
    FRIDAY(32),
    SATURDAY(64),
    HOLIDAY(1 << 7),
    /**
     * EVERYDAY is the seven weekday bits, 127, without the holiday bit; ALL, 255, adds the holiday
     * bit 128 on top of that.
     */
    EVERYDAY(SUNDAY.mRawValue | MONDAY.mRawValue | TUESDAY.mRawValue | WEDNESDAY.mRawValue | THURSDAY.mRawValue | FRIDAY.mRawValue | SATURDAY.mRawValue),
    ALL(255);

    /**
     * Bit pattern of this constant; all raw values are distinct, so fromRawValue maps each back to
     * exactly one constant.
     */
    private final int mRawValue;

    WeekDay(int rawValue) {
        mRawValue = rawValue;
    }

    public int getRawValue() {
        return mRawValue;
    }

    /**
     * ORs the given days together, so duplicates do not change the result and an empty array gives
     * 0, the NONE value; e.g. {MONDAY, WEDNESDAY} gives 2 | 8 = 10.
     */
    public static int join(WeekDay[] days) {
        int result = 0;
        for (WeekDay day : days) {
            result |= day.getRawValue();
        }
        return result;
    }

    /**
     * True when every bit of weekDay is set in the mask, e.g. MONDAY (2) in 10 gives 10 & 2 = 2,
     * so true. NONE has no bits, so it is contained in every mask; a combined constant like
     * EVERYDAY needs all seven day bits present.
     */
    public static boolean contains(WeekDay weekDay, int weekDayNum) {
        return ((weekDayNum & weekDay.mRawValue) == weekDay.mRawValue);
    }

    @SuppressWarnings("unused")
    public static int[] toWeekDayList(int weekDayNum) {
        int[] ret = new int[0];

        // Maps bit day-1 to the 1-based day number, Sunday = 1 through Saturday = 7, the same
        // numbering as Calendar.DAY_OF_WEEK; e.g. mask 5 (Sunday and Tuesday) gives {1, 3}. The
        // holiday bit is not examined.
        for (int day = 1; day <= 7; day++) {
            if (((1 << (day - 1)) & weekDayNum) > 0) {
                ret = Ints.concat(ret, new int[] { day });
            }
        }

        return ret;
    }

    /**
     * Overload taking a WeekDay rather than Object; it compares raw values and returns false for
     * null.
     */
    public boolean equals(WeekDay day) {
        return (day != null && day.getRawValue() == mRawValue);
    }

    @NonNull
    public static WeekDay fromRawValue(int value) {
        for (WeekDay day : values()) {
            if (day.getRawValue() == value) {
                return day;
            }
        }
        return NONE;
    }

    @NonNull
    @SuppressWarnings("unused")
    public static WeekDay fromDateTime(long datetime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datetime);

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so shifting 1 by one less
        // yields that day's bit; a Wednesday gives 4, then 1 << 3 = 8, which is WEDNESDAY. The day
        // is taken in the Calendar's default time zone.
        return WeekDay.fromRawValue(1 << (calendar.get(Calendar.DAY_OF_WEEK) - 1));
    }

    @NonNull
    public static String toString(int rawValue, Context context) {
        if (rawValue == EVERYDAY.mRawValue) {
            return EVERYDAY.toString(context);
        } else if (rawValue == NONE.mRawValue) {
            return NONE.toString(context);
        }

        List<String> days = new ArrayList<>(7);
        if (WeekDay.contains(SUNDAY,    rawValue)) days.add(SUNDAY.toString(context));
        if (WeekDay.contains(MONDAY,    rawValue)) days.add(MONDAY.toString(context));
        if (WeekDay.contains(TUESDAY,   rawValue)) days.add(TUESDAY.toString(context));
        if (WeekDay.contains(WEDNESDAY, rawValue)) days.add(WEDNESDAY.toString(context));
        if (WeekDay.contains(THURSDAY,  rawValue)) days.add(THURSDAY.toString(context));
        if (WeekDay.contains(FRIDAY,    rawValue)) days.add(FRIDAY.toString(context));
        if (WeekDay.contains(SATURDAY,  rawValue)) days.add(SATURDAY.toString(context));

        String daysStr = "";
        for (int i = 0; i < days.size(); i++) {
            if (i != 0) daysStr += " ";
            daysStr += days.get(i);
        }

        return daysStr;
    }

    @NonNull
    public String toString(Context context) {
        @StringRes final int resource;

        if (mRawValue == NONE.mRawValue) {
            resource = R.string.timer_once;
        } else if (mRawValue == SUNDAY.mRawValue) {
            resource = R.string.timer_sunday;
        } else if (mRawValue == MONDAY.mRawValue) {
            resource = R.string.timer_monday;
        } else if (mRawValue == TUESDAY.mRawValue) {
            resource = R.string.timer_tuesday;
        } else if (mRawValue == WEDNESDAY.mRawValue) {
            resource = R.string.timer_wednesday;
        } else if (mRawValue == THURSDAY.mRawValue) {
            resource = R.string.timer_thursday;
        } else if (mRawValue == FRIDAY.mRawValue) {
            resource = R.string.timer_friday;
        } else if (mRawValue == SATURDAY.mRawValue) {
            resource = R.string.timer_saturday;
        } else if (mRawValue == HOLIDAY.mRawValue) {
            resource = R.string.timer_holiday;
        } else if (mRawValue == EVERYDAY.mRawValue) {
            resource = R.string.timer_everyday;
        } else {
            return "";
        }

        return context.getString(resource);
    }

    @NonNull
    public static String toDebugString(int rawValue) {
        if (rawValue == EVERYDAY.mRawValue) {
            return EVERYDAY.toDebugString();
        } else if (rawValue == NONE.mRawValue) {
            return NONE.toDebugString();
        }

        List<String> days = new ArrayList<>(7);
        if (WeekDay.contains(SUNDAY, rawValue)) days.add(SUNDAY.toDebugString());
        if (WeekDay.contains(MONDAY, rawValue)) days.add(MONDAY.toDebugString());
        if (WeekDay.contains(TUESDAY, rawValue)) days.add(TUESDAY.toDebugString());
        if (WeekDay.contains(WEDNESDAY, rawValue)) days.add(WEDNESDAY.toDebugString());
        if (WeekDay.contains(THURSDAY, rawValue)) days.add(THURSDAY.toDebugString());
        if (WeekDay.contains(FRIDAY, rawValue)) days.add(FRIDAY.toDebugString());
        if (WeekDay.contains(SATURDAY, rawValue)) days.add(SATURDAY.toDebugString());

        String daysStr = "";
        for (int i = 0; i < days.size(); i++) {
            if (i != 0) daysStr += " ";
            daysStr += days.get(i);
        }

        return daysStr;
    }

    @NonNull
    public String toDebugString() {
        final String text;

        if (mRawValue == NONE.mRawValue) {
            text = "１回";
        } else if (mRawValue == SUNDAY.mRawValue) {
            text = "日";
        } else if (mRawValue == MONDAY.mRawValue) {
            text = "月";
        } else if (mRawValue == TUESDAY.mRawValue) {
            text = "火";
        } else if (mRawValue == WEDNESDAY.mRawValue) {
            text = "水";
        } else if (mRawValue == THURSDAY.mRawValue) {
            text = "木";
        } else if (mRawValue == FRIDAY.mRawValue) {
            text = "金";
        } else if (mRawValue == SATURDAY.mRawValue) {
            text = "土";
        } else if (mRawValue == HOLIDAY.mRawValue) {
            text = "祝";
        } else if (mRawValue == EVERYDAY.mRawValue) {
            text = "毎日";
        } else {
            return "";
        }

        return text;
    }
}
