/*
 * Holds one timer entry in public fields: raw action, time-reference and weekday codes, a time of
 * day and an id. getActionFlag packs two of the codes into one int, and the string methods build
 * debug text.
 */
package jp.co.rensalio.chicken.data.service.ble.type;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.util.app.ByteUtils;

public class BleChickenTimer {
    public int actionTypeRaw;
    public int timeRefRaw;
    public int weekDaysRaw;
    public int hour;
    public int minute;
    public int second;
    public byte[] timerId;

    public BleChickenTimer(int actionTypeRaw, int timeRefRaw, int weekDaysRaw, int hour, int minute, int second, byte[] timerId) {
        this.actionTypeRaw = actionTypeRaw;
        this.timeRefRaw = timeRefRaw;
        this.weekDaysRaw = weekDaysRaw;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.timerId = timerId;
    }

    public int getActionFlag() {
        // Shifts timeRefRaw above the low four bits, so actionTypeRaw 2 and timeRefRaw 1 give 2 +
        // 16 = 18. The two parts stay apart only while actionTypeRaw is within 0 to 15.
        return actionTypeRaw + (timeRefRaw << 4);
    }

    @NonNull
    public String toTimeString() {
        // Each time part is zero-padded to two digits, so 7:05:00 prints as "07:05:00".
        return String.format("[%s]: %02d:%02d:%02d", WeekDay.toDebugString(weekDaysRaw), hour, minute, second);
    }

    @Override
    public String toString() {
        return String.format("%s AT:%d TRef:%d TID:%s", toTimeString(), actionTypeRaw, timeRefRaw, ByteUtils.pretty(timerId));
    }

}
