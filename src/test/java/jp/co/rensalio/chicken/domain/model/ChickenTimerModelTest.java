package jp.co.rensalio.chicken.domain.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.TimeReference;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;
import jp.co.rensalio.chicken.util.app.MyDate;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ChickenTimerModelTest {

    @Test(timeout = 60000)
    public void aCreatedTimerLandsOnTheChicken() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        String uuid = TestPhone.pair().getUuid();
        ChickenTimer timer = new ChickenTimer("", ActionType.CLOSE, new ArrayList<>(), Collections.singletonList(uuid),
                new byte[0], "", WeekDay.EVERYDAY.getRawValue(), 18, 30, 0, TimeReference.ABSOLUTE,
                new Date(MyDate.getDistantFutureMillis()), TimerState.ACTIVE);

        Container.getInstance(RuntimeEnvironment.getApplication()).getChickenTimerModel().create(timer);

        TestPhone.await(() -> device.getTimers().stream().anyMatch(t ->
                t[0] == ActionType.CLOSE.getRawValue() && t[1] == WeekDay.EVERYDAY.getRawValue() && t[2] == 18 && t[3] == 30));
    }
}
