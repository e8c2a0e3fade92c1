package jp.co.rensalio.chicken.util.app;

import android.support.annotation.NonNull;

import java.util.Calendar;

import jp.co.rensalio.chicken.domain.value_object.WeekDay;

/**
 * A local wall-clock time split into weekday, hour, minute and second (default time zone).
 */
public class MyDate {
    /** 4001-01-01T00:00:00Z: the expiry of repeating timers, later than any real time. */
    private static final long DISTANT_FUTURE_MILLIS = 64092211200000L;
    /** 0001-01-01T00:00:00Z: the expiry of inactive timers, earlier than any real time. */
    private static final long DISTANT_PAST_MILLIS = -62135596800000L;

    /** A single day (SUNDAY to SATURDAY). */
    @NonNull
    public final WeekDay weekDay;
    public final int hour;
    public final int minute;
    public final int second;

    private MyDate(long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        weekDay = WeekDay.fromDateTime(dateMillis);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
    }

    @NonNull
    public static MyDate fromNow() {
        return fromDateMillis(System.currentTimeMillis());
    }

    @NonNull
    public static MyDate fromDateMillis(long dateMillis) {
        return new MyDate(dateMillis);
    }

    public static long getDistantFutureMillis() {
        return DISTANT_FUTURE_MILLIS;
    }

    public static long getDistantPastMillis() {
        return DISTANT_PAST_MILLIS;
    }
}
