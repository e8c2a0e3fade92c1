/*
 * Models a timer that runs an action on one or more devices at a given hour, minute and second,
 * either once or on a set of week days. The week-day bit field decides the expiry rule: any value
 * other than WeekDay.NONE makes calcExpireDateFrom return a far-future date, while a one-shot
 * timer expires at its next occurrence, found by createNextDate. The no-argument constructor gives
 * defaults for a new timer that is then filled through setters. cloneSelf yields a copy whose
 * lists, id array and expire date can be changed without touching the source.
 */
package jp.co.rensalio.chicken.domain.entity;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.TimeReference;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.util.app.ByteUtils;
import jp.co.rensalio.chicken.util.app.MyDate;

public class ChickenTimer {

    @NonNull
    private String mUuid;

    @NonNull
    private ActionType mActionType;

    @NonNull
    private List<ChickenTimerTarget> mTargets;

    @NonNull
    private List<String> mChickenUuids;

    @NonNull
    private byte[] mTimerId;

    @NonNull
    private String mName;

    private int mWeekDays;

    private int mHour;

    private int mMinute;

    private int mSecond;

    @NonNull
    private TimeReference mTimeReference;

    @NonNull
    private Date mExpireDate;

    @NonNull
    private TimerState mState;

    /**
     * Lists, the timer id array and the date are kept by reference; cloneSelf is the way to get
     * independent copies of them.
     */
    public ChickenTimer(@NonNull String uuid, @NonNull ActionType actionType,
                        @NonNull List<ChickenTimerTarget> targets, @NonNull List<String> chickenUuids,
                        @NonNull byte[] timerId, @NonNull String name, int weekDays, int hour, int minute,
                        int second, @NonNull TimeReference timeRef, @NonNull Date expireDate,
                        @NonNull TimerState state) {
        mUuid = uuid;
        mActionType = actionType;
        mTargets = targets;
        mChickenUuids = chickenUuids;
        mTimerId = timerId;
        mName = name;
        mWeekDays = weekDays;
        mHour = hour;
        mMinute = minute;
        mSecond = second;
        mTimeReference = timeRef;
        mExpireDate = expireDate;
        mState = state;
    }

    /**
     * タイマーを新規作成する時用のコンストラクタ
     */
    public ChickenTimer() {
        // The defaults describe an inactive one-shot timer at 00:00:00 with an empty uuid, id and
        // name, ActionType.OPEN as its action, and an expire date at epoch millisecond 0.
        mUuid = "";
        mActionType = ActionType.OPEN;
        mTargets = new ArrayList<>();
        mChickenUuids = new ArrayList<>();
        mTimerId = new byte[]{};
        mName = "";
        mWeekDays = WeekDay.NONE.getRawValue();
        mHour = 0;
        mMinute = 0;
        mSecond = 0;
        mTimeReference = TimeReference.ABSOLUTE;
        mExpireDate = new Date(0L);
        mState = TimerState.INACTIVE;
    }

    @NonNull
    public ChickenTimer cloneSelf() {
        // The copy is shallow for list elements: the new lists hold the same ChickenTimerTarget
        // objects, so changing a target's fields still affects both timers. Strings, the time
        // reference and the state are passed on as they are.
        return new ChickenTimer(getUuid(), getActionType(), new ArrayList<>(getTargets()),
                new ArrayList<>(getChickenUuids()), getTimerId().clone(), getName(), getWeekDays(),
                getHour(), getMinute(), getSecond(), getTimeReference(),
                (Date) getExpireDate().clone(), getState());
    }

    public boolean isTargetOf(@NonNull String chickenUuid) {
        // Looks only at mTargets, not mChickenUuids, and returns false when there are no targets.
        for (ChickenTimerTarget target : mTargets) {
            if (target.getChickenUuid().equals(chickenUuid)) {
                return true;
            }
        }
        return false;
    }

    // region Accessors

    @NonNull
    public String getUuid() {
        return mUuid;
    }

    public void setUuid(@NonNull String uuid) {
        mUuid = uuid;
    }

    @NonNull
    public ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(@NonNull ActionType actionType) {
        mActionType = actionType;
    }

    @NonNull
    public List<ChickenTimerTarget> getTargets() {
        // Returns the live list, so adding or removing targets through it changes this timer.
        return mTargets;
    }

    public void setTargets(@NonNull List<ChickenTimerTarget> targets) {
        mTargets = targets;
    }

    @NonNull
    public List<String> getChickenUuids() {
        return mChickenUuids;
    }

    public void setChickenUuids(@NonNull List<String> chickenUuids) {
        mChickenUuids = chickenUuids;
    }

    @NonNull
    public byte[] getTimerId() {
        return mTimerId;
    }

    public void setTimerId(@NonNull byte[] timerID) {
        mTimerId = timerID;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public void setName(@NonNull String name) {
        mName = name;
    }

    public int getWeekDays() {
        return mWeekDays;
    }

    public void setWeekDays(int weekDays) {
        mWeekDays = weekDays;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    public int getSecond() {
        return mSecond;
    }

    public void setSecond(int second) {
        mSecond = second;
    }

    @NonNull
    public TimeReference getTimeReference() {
        return mTimeReference;
    }

    public void setTimeReference(@NonNull TimeReference timeRef) {
        mTimeReference = timeRef;
    }

    @NonNull
    public Date getExpireDate() {
        return mExpireDate;
    }

    public void setExpireDate(@NonNull Date date) {
        mExpireDate = date;
    }

    @NonNull
    public TimerState getState() {
        return mState;
    }

    public void setState(@NonNull TimerState state) {
        mState = state;
    }

    // endregion

    @NonNull
    public Date calcExpireDate() {
        // Uses the current wall-clock time as the base.
        return calcExpireDateFrom(new Date(System.currentTimeMillis()));
    }

    @NonNull
    public Date calcExpireDateFrom(long baseTime) {
        return calcExpireDateFrom(new Date(baseTime));
    }

    @NonNull
    public Date calcExpireDateFrom(@NonNull Date baseDate) {
        // Example: with any week-day mask other than NONE, the hour, minute and second are ignored
        // and the result is MyDate's distant-future date.
        if (mWeekDays != WeekDay.NONE.getRawValue()) {
            // 繰り返しタイマーは永久に失効しないとみなす
            return new Date(MyDate.getDistantFutureMillis());
        }
        // For a one-shot timer the expiry is the first time at hour:minute:second that is not
        // before baseDate.
        return createNextDate(mHour, mMinute, mSecond, baseDate);
    }

    @NonNull
    public String toTimeString() {
        // For hour 9, minute 5 and second 0, the time part reads 09:05:00, after the bracketed
        // week-day text.
        return String.format("[%s]: %02d:%02d:%02d", WeekDay.toDebugString(mWeekDays), mHour, mMinute, mSecond);
    }

    @NonNull
    public static Date createNextDate(int hour, int minute, int second, @NonNull Date baseDate) {
        // Builds the candidate on baseDate's calendar day by overwriting only the time fields and
        // zeroing the milliseconds, then moves it one day ahead if it lies before baseDate.
        try {
            // The calendar starts from baseDate in the default time zone.
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(baseDate);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);
            calendar.set(Calendar.MILLISECOND, 0);

            Date created = calendar.getTime();
            // A time equal to baseDate is not before it, so it stays on baseDate's day. Example:
            // base 10:00, timer 09:30 gives the next day at 09:30, and timer 10:00 gives 10:00.
            if (created.before(baseDate)) {
                // 基準時間を過ぎていたら明日にする
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                // Adding to DAY_OF_MONTH carries across month and year ends, so 31 December
                // becomes 1 January of the next year.
                return calendar.getTime();
            } else {
                return created;
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from the calendar is logged and answered with the distant-past
            // date, so callers get a date rather than an exception.
            Log.e("ChickenTimer", "Invalid Date");
            e.printStackTrace();
            return new Date(MyDate.getDistantPastMillis());
        }
    }

    @Override
    public String toString() {
        // Combines the time text, the action type and the timer id bytes as formatted by
        // ByteUtils.pretty.
        return String.format("%s-%s TID:%s", toTimeString(), mActionType, ByteUtils.pretty(mTimerId));
    }
}
