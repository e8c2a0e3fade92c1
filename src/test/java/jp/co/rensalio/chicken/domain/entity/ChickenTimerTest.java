/*
 * Checks calcExpireDateFrom on a freshly built timer. From a 10:00 base, 10:30 still lies ahead
 * that day and is returned as it is, while 9:30 has passed and moves to the next day.
 */
package jp.co.rensalio.chicken.domain.entity;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

public class ChickenTimerTest {

    @Test
    public void aOneShotTimerExpiresAtItsNextTimeFromTheBaseDate() {
        Date base = new GregorianCalendar(2020, Calendar.JUNE, 10, 10, 0, 0).getTime();
        ChickenTimer timer = new ChickenTimer();
        timer.setHour(10);
        timer.setMinute(30);
        assertEquals(new GregorianCalendar(2020, Calendar.JUNE, 10, 10, 30, 0).getTime(), timer.calcExpireDateFrom(base));

        timer.setHour(9);
        assertEquals(new GregorianCalendar(2020, Calendar.JUNE, 11, 9, 30, 0).getTime(), timer.calcExpireDateFrom(base));
    }
}
