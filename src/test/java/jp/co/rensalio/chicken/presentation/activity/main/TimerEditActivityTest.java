package jp.co.rensalio.chicken.presentation.activity.main;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class TimerEditActivityTest {

    @Test(timeout = 60000)
    public void aTimerSavedOnTheTimerScreenLandsOnTheChicken() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        TestPhone.pair();
        Activity screen = Robolectric.buildActivity(TimerEditActivity.class,
                TimerEditActivity.createIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;

        TestPhone.tap(screen.findViewById(R.id.llTime));
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.tap(screen.findViewById(R.id.tvSave));

        TestPhone.await(() -> device.getTimers().stream().anyMatch(t -> t[2] == hour && t[3] == 30));
    }
}
