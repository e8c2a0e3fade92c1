/*
 * Exercises the chicken and timer repositories against their Realm data stores, wired in setUp the
 * way the tests need them. Each test writes through create or update and reads back through
 * findById, findByUuid or the list values. The checks are that fields survive the round trip, that
 * creating a timer links it to its chicken, and that one-shot timers past their expiry come back
 * inactive while weekly ones get a far-future expiry. They also check that per-chicken target
 * states survive an update. newTimer builds every timer the tests store.
 */
package jp.co.rensalio.chicken.data.repository;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import jp.co.rensalio.chicken.data.data_store.BleChickenDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenFirmwareDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenTimerTargetDataStore;
import jp.co.rensalio.chicken.data.service.ChickenTimerIdFactory;
import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.util.app.MyDate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The repositories over the Realm data stores, as the Container builds them. */
@RunWith(RobolectricTestRunner.class)
public class ChickenTimerRepositoryImplTest {
    private ChickenRepositoryImpl mChickenRepo;
    private ChickenTimerRepositoryImpl mTimerRepo;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // ChickenRepositoryImpl's constructor takes the BLE store and the BLE state repository,
        // but the tests below make no Bluetooth calls.
        BleChickenDataStore bleDataStore = new BleChickenDataStore(BleCentralManager.getInstance(), app);
        // Both repositories get the same ChickenDataStore and ChickenTimerDataStore instances, so
        // a timer created through mTimerRepo is linked to the chicken that mChickenRepo stored.
        ChickenDataStore chickenDataStore = new ChickenDataStore();
        ChickenTimerDataStore timerDataStore = new ChickenTimerDataStore();
        mChickenRepo = new ChickenRepositoryImpl(chickenDataStore, timerDataStore, new ChickenFirmwareDataStore(),
                bleDataStore, new BleStateRepositoryImpl(bleDataStore, app));
        mTimerRepo = new ChickenTimerRepositoryImpl(chickenDataStore, timerDataStore,
                new ChickenTimerTargetDataStore(), new ChickenTimerIdFactory());
    }

    @Test
    public void chickensAndTimersAreStoredAndReadBack() {
        // A token with one nonzero byte, so the array comparison below would catch a token lost or
        // zeroed on its way through the store.
        byte[] token = new byte[16];
        token[0] = 7;
        Chicken chicken = mChickenRepo.create(new Chicken(new byte[]{1, 2, 3, 4}, "Porch", 0, token, true));
        ChickenTimer timer = newTimer(chicken, WeekDay.MONDAY.getRawValue() | WeekDay.FRIDAY.getRawValue(), 6);
        timer.setActionType(ActionType.CLOSE);
        mTimerRepo.create(timer);

        Chicken readChicken = mChickenRepo.findById(new byte[]{1, 2, 3, 4});
        assertEquals("Porch", readChicken.getName());
        assertArrayEquals(token, readChicken.getToken());
        assertTrue(readChicken.isReversed());
        // Only the timer was created after the chicken, yet its uuid must now be among the stored
        // chicken's related timers.
        assertEquals(Collections.singletonList(timer.getUuid()), readChicken.getRelatedTimerUuids());
        assertEquals(1, mChickenRepo.getChickens().getValue().size());

        ChickenTimer readTimer = mTimerRepo.findByUuid(timer.getUuid());
        assertEquals(ActionType.CLOSE, readTimer.getActionType());
        // 34 is the raw MONDAY | FRIDAY mask given at creation, read back unchanged.
        assertEquals(34, readTimer.getWeekDays());
        assertEquals(6, readTimer.getHour());
        assertArrayEquals(timer.getTimerId(), readTimer.getTimerId());
        assertEquals(Collections.singletonList(chicken.getUuid()), readTimer.getChickenUuids());
        assertEquals(1, mTimerRepo.getTimers().getValue().size());
    }

    @Test
    public void oneShotTimersExpireAndRepeatingOnesDoNot() {
        Chicken chicken = mChickenRepo.create(new Chicken(new byte[]{5, 6, 7, 8}, "Attic", 0, new byte[16], false));
        // Two hours ahead, wrapped at midnight: at 23 o'clock this gives 1, so a timer at this
        // hour still lies ahead when created.
        int laterHour = (MyDate.fromNow().hour + 2) % 24;
        ChickenTimer passed = newTimer(chicken, WeekDay.NONE.getRawValue(), laterHour);
        // Replaces the expiry newTimer computed with one a minute in the past and keeps the same
        // hour, so only the date marks this timer as passed.
        passed.setExpireDate(new Date(System.currentTimeMillis() - 60000));
        ChickenTimer coming = newTimer(chicken, WeekDay.NONE.getRawValue(), laterHour);
        ChickenTimer weekly = newTimer(chicken, WeekDay.SUNDAY.getRawValue(), laterHour);
        mTimerRepo.create(passed);
        mTimerRepo.create(coming);
        mTimerRepo.create(weekly);

        // A one-shot timer past its expiry reads back INACTIVE, down to its single target, while
        // the identical timer still ahead stays ACTIVE.
        ChickenTimer readPassed = mTimerRepo.findByUuid(passed.getUuid());
        assertEquals(TimerState.INACTIVE, readPassed.getState());
        assertFalse(readPassed.getTargets().get(0).isActive());
        assertEquals(TimerState.ACTIVE, mTimerRepo.findByUuid(coming.getUuid()).getState());
        // A weekly timer reads back ACTIVE, with its expiry at MyDate's distant-future value.
        ChickenTimer readWeekly = mTimerRepo.findByUuid(weekly.getUuid());
        assertEquals(TimerState.ACTIVE, readWeekly.getState());
        assertEquals(MyDate.getDistantFutureMillis(), readWeekly.getExpireDate().getTime());
    }

    @Test
    public void anUpdatedTimerKeepsEachTargetOnItsOwnChicken() {
        Chicken first = mChickenRepo.create(new Chicken(new byte[]{1, 1, 1, 1}, "First", 0, new byte[16], false));
        Chicken second = mChickenRepo.create(new Chicken(new byte[]{2, 2, 2, 2}, "Second", 0, new byte[16], false));
        ChickenTimer timer = newTimer(second, WeekDay.SUNDAY.getRawValue(), 7);
        // Two targets with opposite states, so the update below would show if one chicken's state
        // overwrote the other's.
        timer.setTargets(Arrays.asList(new ChickenTimerTarget(timer.getTimerId(), second.getUuid(), true),
                new ChickenTimerTarget(timer.getTimerId(), first.getUuid(), false)));
        timer.setChickenUuids(Arrays.asList(second.getUuid(), first.getUuid()));
        mTimerRepo.create(timer);

        // Only the hour changes, so any flipped isActive can come only from update rewriting the
        // targets.
        timer.setHour(8);
        mTimerRepo.update(timer);

        // Each target must be active exactly when it belongs to the second chicken, as set at
        // creation.
        for (ChickenTimerTarget target : mTimerRepo.findByUuid(timer.getUuid()).getTargets()) {
            assertEquals(target.getChickenUuid().equals(second.getUuid()), target.isActive());
        }
    }

    @Test
    public void chickensUpdatedTogetherComeBackWithTheirNewValues() {
        Chicken chicken = mChickenRepo.create(new Chicken(new byte[]{3, 3, 3, 3}, "Shed", 0, new byte[16], false));
        // The edit goes on cloneSelf's result, which is then passed to the list form of update
        // that takes several chickens at once.
        Chicken renamed = chicken.cloneSelf();
        renamed.setName("Barn");

        List<Chicken> updated = mChickenRepo.update(Collections.singletonList(renamed));

        // update returns the chickens as stored, and they must carry the new name.
        assertEquals(1, updated.size());
        assertEquals("Barn", updated.get(0).getName());
    }

    @Test
    public void aChickensBatterySyncDateIsStored() {
        Chicken chicken = mChickenRepo.create(new Chicken(new byte[]{4, 4, 4, 4}, "Coop", 0, new byte[16], false));
        Chicken synced = chicken.cloneSelf();
        synced.setBatteryLevel(72);
        // A fixed epoch-millisecond value, so the read-back can be compared to the exact
        // millisecond.
        synced.setBatteryLastSyncDate(new Date(1500000000000L));

        mChickenRepo.update(synced);

        // Read by uuid, a different lookup from the findById used in the first test.
        Chicken read = mChickenRepo.findByUuid(chicken.getUuid());
        assertEquals(72, read.getBatteryLevel());
        assertEquals(1500000000000L, read.getBatteryLastSyncDate().getTime());
    }

    /** An active timer on one chicken, expiring at its next firing. */
    private ChickenTimer newTimer(Chicken chicken, int weekDays, int hour) {
        ChickenTimer timer = new ChickenTimer();
        timer.setUuid(UUID.randomUUID().toString());
        // The timer id comes from the repository's generator and is set before the target, which
        // is built from it.
        timer.setTimerId(mTimerRepo.genNewTimerId());
        timer.setTargets(Collections.singletonList(new ChickenTimerTarget(timer.getTimerId(), chicken.getUuid(), true)));
        timer.setChickenUuids(Collections.singletonList(chicken.getUuid()));
        timer.setWeekDays(weekDays);
        timer.setHour(hour);
        // Set last, after the hour and weekdays from which calcExpireDate works out the date.
        timer.setExpireDate(timer.calcExpireDate());
        return timer;
    }
}
