/*
 * Runs ChickenTimerModel under Robolectric against the app's real Container, with TestPhone
 * switching on a phone and a FakeChicken device that can be paired and power-cycled. The first
 * test checks that a timer held only on the chicken is read back both on reconnect and through the
 * timer list's refresh of connected chickens. The second checks that a refresh whose chicken
 * powers off mid-request still returns. The third checks that the model's minute tick picks up a
 * timer written straight to the store and marks it inactive once it has fired. tearDown switches
 * the phone off after each test.
 */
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
import java.util.UUID;

import io.realm.Realm;

import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerTargetDataStore;
import jp.co.rensalio.chicken.data.repository.ChickenTimerRepositoryImpl;
import jp.co.rensalio.chicken.data.service.ChickenTimerIdFactory;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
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
import static org.junit.Assert.assertFalse;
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
        // pair returns the paired chicken, and its uuid is the one target of the timer below.
        FakeChicken device = TestPhone.switchOn();
        String uuid = TestPhone.pair().getUuid();
        Container c = Container.getInstance(RuntimeEnvironment.getApplication());
        ChickenTimerModel timers = c.getChickenTimerModel();
        // The timer repeats every day at 18:30:00 and expires in the distant future, so nothing in
        // the test makes it lapse. Its uuid and id are passed empty.
        timers.create(new ChickenTimer("", ActionType.CLOSE, new ArrayList<>(), Collections.singletonList(uuid),
                new byte[0], "", WeekDay.EVERYDAY.getRawValue(), 18, 30, 0, TimeReference.ABSOLUTE,
                new Date(MyDate.getDistantFutureMillis()), TimerState.ACTIVE));
        // The app forgets it; the chicken keeps it, its update count now ahead of the one the app stored.
        timers._cleanUp();
        assertTrue(timers.getTimers().getValue().isEmpty());

        // Power-cycling the device makes it reconnect. await polls until the model's list holds
        // exactly one timer again.
        device.powerOff();
        device.powerOn();
        TestPhone.await(() -> timers.getTimers().getValue().size() == 1);

        // The timer is forgotten a second time, so the view model's refresh path is checked on its
        // own rather than after the reconnect.
        timers._cleanUp();
        new TimerListViewModel(c.getAppModel(), c.getAppEventModel(), c.getBleStateModel(), c.getChickenModel(), timers)
                .refreshAllTimersFromConnectedChickens();
        TestPhone.await(() -> timers.getTimers().getValue().size() == 1);
        // The read-back timer must match what was created: its action, its time and its single
        // target chicken.
        ChickenTimer back = timers.getTimers().getValue().get(0);
        assertEquals(ActionType.CLOSE, back.getActionType());
        assertEquals(18, back.getHour());
        assertEquals(30, back.getMinute());
        assertEquals(Collections.singletonList(uuid), back.getChickenUuids());
    }

    @Test(timeout = 60000)
    public void aRefreshWhoseChickenGoesAwayBeforeItAnswersEnds() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        String uuid = TestPhone.pair().getUuid();
        ChickenTimerModel timers = Container.getInstance(RuntimeEnvironment.getApplication()).getChickenTimerModel();
        // refresh runs on its own thread because it blocks while it waits for the chicken's
        // answer.
        Thread refresh = new Thread(() -> timers.refresh(uuid));
        refresh.start();
        // Waiting means the request is out; the chicken's header comes one connection interval later.
        while (refresh.getState() != Thread.State.WAITING && refresh.isAlive()) {
            Thread.sleep(1);
        }
        // The device goes off before its answer arrives. The thread must still end within the 10 s
        // join instead of waiting forever.
        device.powerOff();

        refresh.join(10000);
        assertFalse(refresh.isAlive());
    }

    @Test(timeout = 150000)
    public void theMinuteTickLetsAOneShotTimerThatHasFiredGoInactive() throws Exception {
        // No device is paired here. The chicken exists only as a record written straight into
        // Realm.
        ChickenTimerModel timers = Container.getInstance(RuntimeEnvironment.getApplication()).getChickenTimerModel();
        Chicken chicken = new Chicken(new byte[]{3, 3, 3, 3}, "Porch", 0, new byte[16], false);
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(chicken, realm);
        }
        // Stored behind the model's back, firing in 3 s: only the tick brings it in.
        ChickenTimerRepositoryImpl elsewhere = new ChickenTimerRepositoryImpl(new ChickenDataStore(),
                new ChickenTimerDataStore(), new ChickenTimerTargetDataStore(), new ChickenTimerIdFactory());
        // The id is drawn from the second repository, and the same bytes serve both as the
        // target's timer id and as the timer's own id.
        byte[] timerId = elsewhere.genNewTimerId();
        MyDate fires = MyDate.fromDateMillis(System.currentTimeMillis() + 3000);
        // WeekDay.NONE gives a timer with no repeat days. It is set for the clock time 3 s from
        // now and expires at that same moment.
        elsewhere.create(new ChickenTimer(UUID.randomUUID().toString(), ActionType.OPEN,
                Collections.singletonList(new ChickenTimerTarget(timerId, chicken.getUuid(), true)),
                Collections.singletonList(chicken.getUuid()), timerId, "", WeekDay.NONE.getRawValue(),
                fires.hour, fires.minute, fires.second, TimeReference.ABSOLUTE,
                new Date(System.currentTimeMillis() + 3000), TimerState.ACTIVE));

        // Waits, within the 150 s limit, until a tick has loaded the timer and turned it inactive
        // after its firing time.
        TestPhone.await(() -> timers.getTimers().getValue().size() == 1
                && timers.getTimers().getValue().get(0).getState() == TimerState.INACTIVE);
    }
}
