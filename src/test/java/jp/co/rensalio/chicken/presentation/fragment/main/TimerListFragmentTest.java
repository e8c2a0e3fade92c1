package jp.co.rensalio.chicken.presentation.fragment.main;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.model.ChickenTimerModel;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.TimeReference;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;
import jp.co.rensalio.chicken.util.app.MyDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class TimerListFragmentTest {

    @Test(timeout = 60000)
    public void aTimersSwitchTakesItOffTheChickenAndPutsItBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeChicken device = TestPhone.switchOn();
        String chickenUuid = TestPhone.pair().getUuid();
        ChickenTimerModel timers = Container.getInstance(app).getChickenTimerModel();
        timers.create(new ChickenTimer("", ActionType.OPEN, new ArrayList<>(), Collections.singletonList(chickenUuid),
                new byte[0], "", WeekDay.EVERYDAY.getRawValue(), 7, 5, 0, TimeReference.ABSOLUTE,
                new Date(MyDate.getDistantFutureMillis()), TimerState.ACTIVE));

        // The timers page is where the main screen opens.
        Activity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_TIMERS)).setup().get();
        RecyclerView list = main.findViewById(R.id.list_timer);
        TestPhone.await(() -> list.getChildCount() == 1);
        assertEquals("07:05", ((TextView) list.getChildAt(0).findViewById(R.id.tvTimerTime)).getText().toString());
        CompoundButton onOff = list.getChildAt(0).findViewById(R.id.swEnable);
        assertTrue(onOff.isChecked());

        onOff.performClick();
        TestPhone.await(() -> device.getTimers().isEmpty() && timers.getTimers().getValue().get(0).getState() == TimerState.INACTIVE);
        TestPhone.await(() -> !((CompoundButton) list.getChildAt(0).findViewById(R.id.swEnable)).isChecked());
        ((CompoundButton) list.getChildAt(0).findViewById(R.id.swEnable)).performClick();
        TestPhone.await(() -> device.getTimers().size() == 1 && timers.getTimers().getValue().get(0).getState() == TimerState.ACTIVE);
    }
}
