package jp.co.rensalio.chicken.data.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import jp.co.rensalio.chicken.data.service.Translator;
import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.data.service.ble.callback.BleReadBatteryCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleReadStatusCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleSavedTimersCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleWriteCallback;
import jp.co.rensalio.chicken.data.service.ble.type.BleAppStatus;
import jp.co.rensalio.chicken.data.service.ble.type.BleBattery;
import jp.co.rensalio.chicken.data.service.ble.type.BleChickenSavedTimerSet;
import jp.co.rensalio.chicken.data.service.ble.type.BleChickenTimer;
import jp.co.rensalio.chicken.domain.api.BleChickenApi;
import jp.co.rensalio.chicken.domain.entity.ChickenStatus;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.util.app.MyDate;

/**
 * Turns the callback-based requests of BleCentralManager into blocking calls for the domain layer.
 * Each request builds a ThrowableCDLatch, which registers itself in mWaiting, then starts the BLE
 * operation with a callback that counts the latch down or records an error. awaitCallback blocks
 * until the count reaches zero, rethrows any recorded error, and unregisters the latch. A
 * disconnect listener set up in the constructor releases each pending latch that involves the
 * dropped peripheral. Read requests hand their result back through an instance field that the
 * callback writes before counting down.
 */
public class BleChickenApiImpl implements BleChickenApi {
    private static final String TAG = "BleChickenApi";

    // MARK: - Private properties

    @NonNull
    private final BleCentralManager mBcm;

    /**
     * Result slots for the three read methods: each one is reset to null before its request, set
     * by the callback before countDown, and read after await, and CountDownLatch orders these
     * steps so the value is visible to the waiting thread.
     */
    private ChickenStatus mReadStatus = null;
    private BleBattery mReadBattery = null;
    private BleChickenSavedTimerSet mRequestSendSavedTimerSet = null;

    // MARK: - Public

    /**
     * The requests still waiting for their callbacks. A chicken whose link drops never answers, so
     * its waits end at once with DeviceNotConnectedException instead of holding their threads for
     * good.
     */
    private final Set<ThrowableCDLatch> mWaiting = new CopyOnWriteArraySet<>();

    public BleChickenApiImpl(@NonNull BleCentralManager bcm) {
        mBcm = bcm;
        mBcm.onDisconnectedFor(this, peripheral -> {
            // Iterating a CopyOnWriteArraySet walks a snapshot, so latches that other threads add
            // or remove during the loop cause no ConcurrentModificationException.
            for (ThrowableCDLatch latch : mWaiting) {
                // Latches already at zero are skipped, and only those whose address list holds the
                // dropped peripheral's address are released, each with a new
                // DeviceNotConnectedException.
                if (latch.getCount() > 0 && latch.pAddresses.contains(peripheral.getAddress())) {
                    latch.throwError(new DeviceNotConnectedException());
                }
            }
        });
    }

    @Override
    @NonNull
    public ChickenStatus readStatus(@NonNull String pAddress) throws InternalException {
        // Cleared first so a value from an earlier read is not returned; Translator turns the raw
        // BLE status into the domain ChickenStatus before the latch opens.
        mReadStatus = null;
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.readChickenStatus(pAddress, new BleReadStatusCallback() {
            @Override
            public void onRead(@NonNull BleAppStatus bleStatus) {
                mReadStatus = Translator.toChickenStatus(bleStatus);
                latch.countDown();
            }
            @Override
            public void onFailed(@NonNull InternalException e) {
                latch.countDownWithError(e);
            }
        });
        // If onFailed ran or the link dropped, awaitCallback throws and the return below is not
        // reached.
        awaitCallback(latch);
        return mReadStatus;
    }

    @Override
    @NonNull
    public BleBattery readBattery(@NonNull String pAddress) throws InternalException {
        // Same pattern as readStatus, but the BleBattery from the callback is returned as is, with
        // no translation.
        mReadBattery = null;
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.readChickenBattery(pAddress, new BleReadBatteryCallback() {
            @Override
            public void onRead(@NonNull BleBattery battery) {
                mReadBattery = battery;
                latch.countDown();
            }
            @Override
            public void onFailed(@NonNull InternalException e) {
                latch.countDownWithError(e);
            }
        });
        awaitCallback(latch);
        return mReadBattery;
    }

    @Override
    public void writeNewDeviceToken(@NonNull String pAddress, @NonNull byte[] newToken) throws InternalException {
        // The single-address writes all take this shape: a latch with a count of 1, the request
        // with a callback from asyncWriteCallback, and a blocking wait that rethrows a write
        // failure.
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.writeNewDeviceTokenToChicken(pAddress, newToken, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void writeHashedDeviceToken(@NonNull String pAddress, @NonNull byte[] hashedToken) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.writeHashedDeviceTokenToChicken(pAddress, hashedToken, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestActNow(@NonNull String pAddress, @NonNull ActionType actionType) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestActChickenNow(pAddress, actionType, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestActNowByHighSpeed(@NonNull String pAddress, @NonNull ActionType actionType) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestActChickenNowByHighSpeed(pAddress, actionType, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestSetTimer(@NonNull String pAddress, @NonNull ChickenTimer timer) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        // The domain timer is converted to its BLE form before the request is sent.
        BleChickenTimer bleTimer = Translator.toBleChickenTimer(timer);
        mBcm.requestSetChickenTimer(pAddress, bleTimer, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestSetTimer(@NonNull List<String> pAddressArray, @NonNull ChickenTimer timer) throws InternalException {
        // One count per address, so this returns only after every peripheral has reported success
        // or failure. With an empty list the count is 0 and await returns at once. If several
        // fail, only the last recorded error is thrown, and only after all have answered, unless
        // one of them drops its link, which ends the wait at once.
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddressArray);
        // Converted once, and the same BLE timer is sent to every address.
        BleChickenTimer bleTimer = Translator.toBleChickenTimer(timer);
        for (String pAddress : pAddressArray) {
            // Each request gets its own callback object, but all of them count down the one shared
            // latch.
            mBcm.requestSetChickenTimer(pAddress, bleTimer, asyncWriteCallback(latch));
        }
        awaitCallback(latch);
    }

    @Override
    public void requestDeleteTimer(@NonNull String pAddress, @NonNull ChickenTimer timer) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        BleChickenTimer bleTimer = Translator.toBleChickenTimer(timer);
        mBcm.requestDeleteChickenTimer(pAddress, bleTimer, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestDeleteTimer(@NonNull List<String> pAddressArray, @NonNull ChickenTimer timer) throws InternalException {
        // Works like the multi-address requestSetTimer: one count per address, one shared latch,
        // and a return only after all have answered or one drops its link.
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddressArray);
        BleChickenTimer bleTimer = Translator.toBleChickenTimer(timer);
        for (String pAddress : pAddressArray) {
            mBcm.requestDeleteChickenTimer(pAddress, bleTimer, asyncWriteCallback(latch));
        }
        awaitCallback(latch);
    }

    @Override
    @NonNull
    public BleChickenSavedTimerSet requestSendSavedTimers(@NonNull String pAddress) throws InternalException {
        // Cleared first; onReceived fills the BleChickenSavedTimerSet, which is returned without
        // translation.
        mRequestSendSavedTimerSet = null;
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestSendSavedChickenTimers(pAddress, new BleSavedTimersCallback() {
            @Override
            public void onReceived(@NonNull BleChickenSavedTimerSet set) {
                mRequestSendSavedTimerSet = set;
                latch.countDown();
            }
            @Override
            public void onFailed(@NonNull InternalException e) {
                latch.countDownWithError(e);
            }
        });
        awaitCallback(latch);
        return mRequestSendSavedTimerSet;
    }

    @Override
    public void requestSetPosition(@NonNull String pAddress, int position) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestSetChickenPosition(pAddress, position, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestSetWeekTime(@NonNull String pAddress, int weekday, int hour, int min, int sec) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestSetChickenWeekTime(pAddress, weekday, hour, min, sec, asyncWriteCallback(latch));
        awaitCallback(latch);
    }
    @Override
    public void requestSetWeekTime(@NonNull String pAddress, long dateMillis) throws InternalException {
        // Splits the millisecond time into weekday, hour, minute and second through MyDate, then
        // sends them through the overload above, so it blocks and fails in the same way.
        MyDate d = MyDate.fromDateMillis(dateMillis);
        requestSetWeekTime(pAddress, d.weekDay.getRawValue(), d.hour, d.minute, d.second);
    }

    @Override
    public void requestSetDuration(@NonNull String pAddress, int duration) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestSetChickenDuration(pAddress, duration, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestSetTimeRef(@NonNull String pAddress, int hour, int minute) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestSetChickenTimeRef(pAddress, hour, minute, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestSetMovement(@NonNull String pAddress, int movement) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestSetChickenMovement(pAddress, movement, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestSetNewId(@NonNull String pAddress, byte[] id) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestSetChickenNewId(pAddress, id, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    @Override
    public void requestStartDfuMode(@NonNull String pAddress) throws InternalException {
        final ThrowableCDLatch latch = new ThrowableCDLatch(pAddress);
        mBcm.requestStartDfuMode(pAddress, asyncWriteCallback(latch));
        awaitCallback(latch);
    }

    // MARK: - Private

    private BleWriteCallback asyncWriteCallback(final ThrowableCDLatch latch) throws InternalException {
        // Builds a new callback bound to the given latch: success counts down once, and failure
        // records the error and counts down once, so each answering peripheral lowers the count by
        // exactly one.
        return new BleWriteCallback() {
            @Override
            public void onWrote() {
                latch.countDown();
            }
            @Override
            public void onWriteFailed(@NonNull InternalException e) {
                latch.countDownWithError(e);
            }
        };
    }

    /**
     * await has no timeout, so the caller blocks until every expected callback has arrived, or
     * until a chicken it waits on drops its link.
     */
    private void awaitCallback(final ThrowableCDLatch latch) throws InternalException {
        try {
            latch.await();
            // error holds a RuntimeException recorded by a failed callback or by throwError;
            // throwing it here sends it to the catch blocks below, which pass an InternalException
            // on unchanged and wrap any other RuntimeException in ProgramException.
            if (latch.error != null) {
                throw latch.error;
            }
        } catch (InterruptedException e) {
            // An interrupt while blocked is reported as ProgramException, not as
            // InterruptedException.
            throw new ProgramException("Interrupted Exception");
        } catch (InternalException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProgramException(e);
        } finally {
            // Runs on every exit path, so a finished latch no longer sits in mWaiting for the
            // disconnect listener to visit.
            mWaiting.remove(latch);
        }
    }

    // MARK: - Inner classes

    private class ThrowableCDLatch extends CountDownLatch {
        /**
         * Written before countDown, so the waiting thread sees it once await returns.
         */
        @Nullable
        RuntimeException error = null;
        @NonNull
        final List<String> pAddresses;

        /**
         * One count per address. The latch waits from here on, so a link that drops while the
         * request is sent still ends it.
         */
        ThrowableCDLatch(@NonNull List<String> pAddresses) {
            super(pAddresses.size());
            this.pAddresses = pAddresses;
            mWaiting.add(this);
        }

        ThrowableCDLatch(@NonNull String pAddress) {
            // A single address becomes a one-element list, which gives a count of 1.
            this(Collections.singletonList(pAddress));
        }

        void countDownWithError(@NonNull RuntimeException error) {
            this.error = error;
            countDown();
        }

        void throwError(@NonNull RuntimeException error) {
            this.error = error;
            // Records the error, then counts the latch down by whatever remains, for example twice
            // when a three-address request has one answer in, so await returns at once; any later
            // countDown from a callback finds zero, which CountDownLatch ignores.
            long count = getCount();
            for (int i = 0; i < count; i++) {
                countDown();
            }
        }
    }
}
