package jp.co.rensalio.chicken.domain.model;

import org.junit.After;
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
import jp.co.rensalio.chicken.presentation.view_model.TimerListViewModel;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;
import jp.co.rensalio.chicken.util.app.MyDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ChickenTimerModelTest {

    @After
    public void tearDown() throws Exception {
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    public void aTimerOnlyTheChickenHoldsComesBackOnReconnectAndOnPullToRefresh() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        String uuid = TestPhone.pair().getUuid();
        Container c = Container.getInstance(RuntimeEnvironment.getApplication());
        ChickenTimerModel timers = c.getChickenTimerModel();
        timers.create(new ChickenTimer("", ActionType.CLOSE, new ArrayList<>(), Collections.singletonList(uuid),
                new byte[0], "", WeekDay.EVERYDAY.getRawValue(), 18, 30, 0, TimeReference.ABSOLUTE,
                new Date(MyDate.getDistantFutureMillis()), TimerState.ACTIVE));
        // The app forgets it; the chicken keeps it, its update count now ahead of the one the app stored.
        timers._cleanUp();
        assertTrue(timers.getTimers().getValue().isEmpty());

        device.powerOff();
        device.powerOn();
        TestPhone.await(() -> timers.getTimers().getValue().size() == 1);

        timers._cleanUp();
        new TimerListViewModel(c.getAppModel(), c.getAppEventModel(), c.getBleStateModel(), c.getChickenModel(), timers)
                .refreshAllTimersFromConnectedChickens();
        TestPhone.await(() -> timers.getTimers().getValue().size() == 1);
        ChickenTimer back = timers.getTimers().getValue().get(0);
        assertEquals(ActionType.CLOSE, back.getActionType());
        assertEquals(18, back.getHour());
        assertEquals(30, back.getMinute());
        assertEquals(Collections.singletonList(uuid), back.getChickenUuids());
    }
}
