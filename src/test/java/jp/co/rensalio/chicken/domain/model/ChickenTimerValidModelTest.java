/*
 * Tests ChickenTimerValidModel's checks for updating, activating and inactivating timers. The fake
 * repositories are backed by in-memory maps of chickens and timers, together with a
 * Bluetooth-state subject the tests can toggle. Robolectric's shadow of the application grants or
 * denies coarse location. Any timer-repository method the fake does not otherwise handle is taken
 * as the conflict check and records its timer, so mConflictChecked shows whether a timer got past
 * every other check, and with what expiry. setUp registers one connected chicken, c1, which has no
 * timers.
 */
package jp.co.rensalio.chicken.domain.model;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.exception.standard.BluetoothStateOffException;
import jp.co.rensalio.chicken.domain.exception.standard.ChickenNotExistException;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.EmptyChickenTargetException;
import jp.co.rensalio.chicken.domain.exception.standard.LocationPermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyInLocalException;
import jp.co.rensalio.chicken.domain.exception.standard.NoTimerVacancyOnChickenException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerNotExistException;
import jp.co.rensalio.chicken.domain.repository.BleStateRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenRepository;
import jp.co.rensalio.chicken.domain.repository.ChickenTimerRepository;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.util.app.MyDate;

import rx.subjects.BehaviorSubject;

import static jp.co.rensalio.chicken.Fakes.fake;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChickenTimerValidModelTest {
    private static final String LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Returned for every BleStateRepository call. A test pushes false to make Bluetooth look off,
     * and true to restore it.
     */
    private final BehaviorSubject<Boolean> mBlePoweredOn = BehaviorSubject.create(true);
    private final Map<String, Chicken> mChickens = new HashMap<>();
    private final Map<String, ChickenTimer> mTimers = new HashMap<>();
    /**
     * Filled in call order, and only by timers that reach the repository's conflict method.
     */
    private final List<ChickenTimer> mConflictChecked = new ArrayList<>();
    /**
     * The answer to hasUnusedTimerId. Setting it to false makes the local timer ids look used up.
     */
    private boolean mHasUnusedTimerId = true;
    private Application mApp;
    private ChickenTimerValidModel mModel;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(LOCATION);
        mChickens.put("c1", chicken("c1", ConnectionState.CONNECTED, new ArrayList<>()));
        mModel = new ChickenTimerValidModel(
                fake(ChickenRepository.class, (method, args) -> {
                    if (method.equals("findByUuids")) {
                        return found(mChickens, (List<?>) args[0]);
                    }
                    return get(mChickens, args[0], new ChickenNotExistException());
                }),
                fake(ChickenTimerRepository.class, (method, args) -> {
                    switch (method) {
                        case "findByUuid": return get(mTimers, args[0], new TimerNotExistException());
                        case "findByUuids": return found(mTimers, (List<?>) args[0]);
                        case "hasUnusedTimerId": return mHasUnusedTimerId;
                        // The first argument of any other method is cast to ChickenTimer and
                        // recorded as the timer being conflict-checked.
                        default: mConflictChecked.add((ChickenTimer) args[0]); return null;
                    }
                }),
                fake(BleStateRepository.class, (method, args) -> mBlePoweredOn),
                mApp);
    }

    @Test
    public void updatingRejectsInTheOrderOfTheChecks() {
        // Each step breaks one condition and restores it before the next, so every exception below
        // comes from a single failed check.
        mBlePoweredOn.onNext(false);
        assertThrows(BluetoothStateOffException.class, () -> mModel._validUpdatingTimer(timer("", "c1")));
        mBlePoweredOn.onNext(true);

        shadowOf(mApp).denyPermissions(LOCATION);
        assertThrows(LocationPermissionException.class, () -> mModel._validUpdatingTimer(timer("", "c1")));
        shadowOf(mApp).grantPermissions(LOCATION);

        // A timer with no chicken uuids at all.
        assertThrows(EmptyChickenTargetException.class, () -> mModel._validUpdatingTimer(timer("")));

        mChickens.put("c2", chicken("c2", ConnectionState.DISCONNECTED, new ArrayList<>()));
        // c2 is known but disconnected, and it stays in the map for the rest of the test.
        assertThrows(DeviceNotConnectedException.class, () -> mModel._validUpdatingTimer(timer("", "c1", "c2")));

        // t-unknown is missing from mTimers, so looking it up throws TimerNotExistException.
        assertThrows(TimerNotExistException.class, () -> mModel._validUpdatingTimer(timer("t-unknown", "c1")));
        // c-unknown is absent from mChickens, so a single-chicken lookup of it throws, while c1 is
        // still connected.
        assertThrows(ChickenNotExistException.class, () -> mModel._validUpdatingTimer(timer("", "c1", "c-unknown")));

        mHasUnusedTimerId = false;
        assertThrows(NoTimerVacancyInLocalException.class, () -> mModel._validUpdatingTimer(timer("", "c1")));
        mHasUnusedTimerId = true;

        fillWithActiveTimers("c1");
        // c1 now lists 15 active timers.
        assertThrows(NoTimerVacancyOnChickenException.class, () -> mModel._validUpdatingTimer(timer("", "c1")));
        // None of the rejected timers reached the conflict check.
        assertEquals(0, mConflictChecked.size());
    }

    @Test
    public void validTimerIsCheckedForConflictAtItsNextFiring() {
        // The timer has no repeat days and is set two hours ahead, with % 24 wrapping past
        // midnight: at 23:10 the hour becomes 1. Its next firing therefore falls within the next
        // day.
        ChickenTimer timer = timer("", "c1");
        timer.setWeekDays(WeekDay.NONE.getRawValue());
        timer.setHour((MyDate.fromNow().hour + 2) % 24);
        long now = System.currentTimeMillis();

        mModel._validUpdatingTimer(timer);

        long expire = mConflictChecked.get(0).getExpireDate().getTime();
        // The timer handed to the conflict check carries its next firing as its expiry, which must
        // be after now and at most 24 h later.
        assertTrue(expire > now && expire <= now + 24 * 3600 * 1000L);
    }

    /** The clock can't be set here: this waits for the last seconds of a minute other than :59. */
    @Test(timeout = 150000)
    public void aOneShotTimerForTheNextWholeHourPassesInTheLastSecondsOfAMinute() throws InterruptedException {
        // Polls every 500 ms until the seconds are 51 to 57 and the minute is not 59. At minute 59
        // the next whole hour would be less than a minute away.
        MyDate now = MyDate.fromNow();
        while (now.second <= 50 || now.second >= 58 || now.minute == 59) {
            Thread.sleep(500);
            now = MyDate.fromNow();
        }
        ChickenTimer timer = timer("", "c1");
        timer.setWeekDays(WeekDay.NONE.getRawValue());
        // At 14:37:55, for example, the hour becomes 15.
        timer.setHour((now.hour + 1) % 24);

        // The test passes as long as no exception is thrown.
        mModel._validUpdatingTimer(timer);
    }

    @Test
    public void activatingAndInactivatingNeedAStoredTimer() {
        // Neither empty-uuid timer is in mTimers, so both checks throw TimerNotExistException.
        assertThrows(TimerNotExistException.class, () -> mModel._validActivatingTimer(timer("", "c1")));
        assertThrows(TimerNotExistException.class, () -> mModel._validInactivatingTimer(timer("", "c1")));
    }

    @Test
    public void activatingAnInactiveTimerNeedsRoomOnItsChickens() {
        fillWithActiveTimers("c1");
        ChickenTimer inactive = timer("t-inactive", "c1");
        // The target list is replaced with a mutable list holding one target for c1.
        inactive.setTargets(new ArrayList<>(Arrays.asList(new ChickenTimerTarget(new byte[]{1}, "c1", false))));
        mTimers.put(inactive.getUuid(), inactive);

        // c1 already lists 15 active timers, so activating one more is refused.
        assertThrows(NoTimerVacancyOnChickenException.class, () -> mModel._validActivatingTimer(inactive));
    }

    /** Gives the chicken the 15 active timers a chicken can hold. */
    private void fillWithActiveTimers(String chickenUuid) {
        // Replaces the chicken's map entry with a connected chicken whose timer list names t0 to
        // t14.
        List<String> uuids = new ArrayList<>();
        for (int i = 0; i < 15; i++) {
            ChickenTimer timer = timer("t" + i, chickenUuid);
            timer.setState(TimerState.ACTIVE);
            mTimers.put(timer.getUuid(), timer);
            uuids.add(timer.getUuid());
        }
        mChickens.put(chickenUuid, chicken(chickenUuid, ConnectionState.CONNECTED, uuids));
    }

    /** A repeating timer, so it is never too close to its firing. */
    private static ChickenTimer timer(String uuid, String... chickenUuids) {
        // The chicken uuids are copied into an ArrayList, so tests can change the list afterwards.
        ChickenTimer timer = new ChickenTimer();
        timer.setUuid(uuid);
        timer.setWeekDays(WeekDay.EVERYDAY.getRawValue());
        timer.setChickenUuids(new ArrayList<>(Arrays.asList(chickenUuids)));
        return timer;
    }

    private static Chicken chicken(String uuid, ConnectionState state, List<String> timerUuids) {
        // Only the uuid, the connection state and the timer uuids vary. The uuid is passed in two
        // places, and every other field is fixed.
        return new Chicken(uuid, new byte[]{1, 2, 3, 4}, null, "", uuid, 0, new byte[16], 50, 0, 0, 0, 0,
                0, -1, 0L, false, false, state, timerUuids);
    }

    /**
     * Returns the values for the keys found in the map, in key order. Unknown keys are dropped
     * rather than raising an error.
     */
    private static <T> List<T> found(Map<String, T> map, List<?> keys) {
        List<T> ret = new ArrayList<>();
        for (Object key : keys) {
            if (map.containsKey(key)) ret.add(map.get(key));
        }
        return ret;
    }

    /**
     * Throws the given exception for an absent key. A key mapped to null would return null.
     */
    private static <T> T get(Map<String, T> map, Object key, RuntimeException missing) {
        if (!map.containsKey(key)) throw missing;
        return map.get(key);
    }
}
