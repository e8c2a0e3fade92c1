/*
 * Drives one BLE device by turning app requests into byte arrays that start with a command byte
 * and writing them to GATT characteristics, and by decoding the status, battery and saved-timer
 * data it sends back. Every exchange goes through the inherited read, write, subscribe and
 * onIndicated helpers and ends in a caller callback, where parse errors become onFailed. Fetching
 * saved timers takes three indication stages: a 3-byte header with the timer count, a chunked body
 * gathered by receiveChunks, then a 1-byte footer. Each stage's handler removes itself and
 * installs the next one. Subscriptions are chained, so the DFU control characteristic is
 * subscribed only after the control characteristic succeeds.
 */
package jp.co.rensalio.chicken.data.service.ble;

import android.bluetooth.BluetoothDevice;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.primitives.Bytes;

import java.util.ArrayList;

import jp.co.rensalio.chicken.data.data_store.AuthDataStore;
import jp.co.rensalio.chicken.data.service.ble.callback.BleReadBatteryCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleReadStatusCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleSavedTimersCallback;
import jp.co.rensalio.chicken.data.service.ble.core.BleCorePeripheral;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleIndicateAllChunksCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleReadCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleWriteCallback;
import jp.co.rensalio.chicken.data.service.ble.type.BleAppStatus;
import jp.co.rensalio.chicken.data.service.ble.type.BleBattery;
import jp.co.rensalio.chicken.data.service.ble.type.BleChickenSavedTimerSet;
import jp.co.rensalio.chicken.data.service.ble.type.BleChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.util.app.ByteUtils;

/**
 * A final subclass of the core peripheral that adds the command encoding and reply decoding for
 * this device on top of the generic GATT helpers.
 */
public final class BleChickenPeripheral extends BleCorePeripheral {

    private static final String TAG = BleChickenPeripheral.class.getSimpleName();

    // ----- APP SERVICE ----- //
    private static final byte[] CMD_RESIGTER_DEVICE_TOKEN = {0};
    /**
     * Both app-service commands go to the status characteristic, and the first byte picks the
     * action: 0 registers a raw token and 1 validates a hashed one.
     */
    private static final byte[] CMD_VALIDATE_HASHED_TOKEN = {1};

    // ----- CONTROL SERVICE ----- //
    private static final byte[] CMD_ACT_NOW = {0};
    /**
     * Control-characteristic command codes: each is the first byte of a write, and its arguments
     * follow it.
     */
    private static final byte[] CMD_SET_TIMER = {1};
    private static final byte[] CMD_DELETE_TIMER = {2};
    private static final byte[] CMD_ACT_NOW_WITH_HIGH_SPEED = {3};
    /**
     * Asks the device to send its saved timers back as indications, which receiveSavedTimers
     * handles.
     */
    private static final byte[] CMD_SEND_SAVED_TIMERS = {0x10};

    /**
     * Setting-characteristic codes reuse the values 0 to 4 and 0x10 from the control table. The
     * characteristic UUID a write targets, not this byte, tells the two tables apart.
     */
    private static final byte[] CMD_SET_POSITION = {0};
    private static final byte[] CMD_SET_WEEK_TIME = {1};
    private static final byte[] CMD_SET_DURATION = {2};
    private static final byte[] CMD_SET_TIME_REF_TIME = {3};
    private static final byte[] CMD_SET_MOVEMENT = {4};
    private static final byte[] CMD_SET_NEW_ID = {0x10};

    // ----- INPUT INDICATE CONTROLS ----- //
    private static final byte CMD_INDI_TIMER_NUM = 0;
    private static final byte CMD_INDI_TIMERS_BODY = 1;
    /**
     * The footer indication must be exactly this one byte before receiveSavedTimers hands over the
     * parsed timers.
     */
    private static final byte CMD_INDI_TIMERS_ENDED = 2;

    /**
     * Package-private, so only code in this package creates instances. The device and rssi are
     * passed straight to the core peripheral.
     */
    BleChickenPeripheral(BluetoothDevice device, int rssi) {
        super(device, rssi);
    }

    // ////////////////////////////////////////////
    // * Subscribe
    // ////////////////////////////////////////////
    @Override
    protected void subscribeAll(@NonNull BleCallback callback) {
        // Runs the subscriptions one after the other. The DFU control subscription starts only
        // from the success callback of the control one, so after a first failure the second is
        // never tried and the caller gets a single onFailed.
        subscribe(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_CONTROL_UUID, false, new BleCallback() {
            @Override
            public void onSucceeded() {
                // The caller's callback is passed on as it is, so its onSucceeded fires only after
                // both subscriptions have succeeded.
                subscribe(Gatt.DFU_SERVICE_UUID, Gatt.DFU_SERVICE_CONTROL_UUID, true, callback);
            }

            @Override
            public void onFailed(@NonNull InternalException err) {
                callback.onFailed(err);
            }
        });
    }

    // ////////////////////////////////////////////
    // * APP SERVICE
    // ////////////////////////////////////////////
    void readStatus(@NonNull BleReadStatusCallback callback) {
        Log.d(TAG, getAddress() + " << Read Status");
        // Reads the status characteristic under ADVERTISING_UUID, which Gatt defines with the same
        // value as APP_SERVICE_UUID.
        read(Gatt.ADVERTISING_UUID, Gatt.APP_SERVICE_STATUS_UUID, new BleReadCallback() {
            @Override
            public void onRead(@NonNull byte[] data) {
                try {
                    // A bad length throws ProgramException, an InternalException subtype. The
                    // catch below turns it into onFailed instead of letting it escape the BLE
                    // callback.
                    BleAppStatus status = parseStatus(data);
                    callback.onRead(status);
                } catch (InternalException err) {
                    callback.onFailed(err);
                }
            }

            @Override
            public void onReadFailed(@NonNull InternalException err) {
                callback.onFailed(err);
            }
        });
    }

    /**
     * Called from readStatus. Each byte is masked with & 0xff so it reads as unsigned 0..255 and
     * not as Java's signed -128..127; for example 0xC8 gives 200, not -56.
     */
    @SuppressWarnings("ConstantConditions")
    private BleAppStatus parseStatus(@NonNull byte[] data) throws InternalException {
        // Any length other than 16 fails through the callback. Layout: version, revision, settings
        // bits, movement, duration, time-ref hour, time-ref minute, update count, 4 auth-seed
        // bytes, 4 id bytes.
        if (data.length != 16) {
            Log.e(TAG, "Expected Status length: 16, but got: " + data.length);
            throw new ProgramException();
        }

        int versionRaw = data[0] & 0xff; // 0..0xff -> 0..255
        int revisionRaw = data[1] & 0xff; // 0..0xff -> 0..255

        int settings = data[2] & 0xff; // 0..0xff -> 0..255
        // Bit 0 is the paired flag and bits 1-2 the position. For example, settings 0x05 gives
        // isPaired true and positionRaw 2.
        boolean isPaired = (settings & 0b00000001) == 1;
        int positionRaw = ((settings & 0b00000110) >> 1); // 0..3 -> 0..3

        int movementRaw = data[3] & 0xff; // 0..0xff -> 0..255

        int duration = data[4] & 0xff; // 0..0xff -> 0..255
        int timeRefHour = data[5] & 0xff; // 0..0xff -> 0..255
        int timeRefMin = data[6] & 0xff; // 0..0xff -> 0..255
        int updateCount = data[7] & 0xff; // 0..0xff -> 0..255

        // The 4-byte seed the hashed device token is computed from.
        byte[] authSeed = new byte[]{data[8], data[9], data[10], data[11]};

        // authSeed and id are new arrays, so the status object does not hold on to the array given
        // to onRead.
        byte[] id = new byte[]{data[12], data[13], data[14], data[15]};

        return new BleAppStatus(versionRaw, revisionRaw, isPaired, positionRaw, movementRaw, duration, timeRefHour, timeRefMin, updateCount, authSeed, id);
    }

    void readBattery(@NonNull BleReadBatteryCallback callback) {
        Log.d(TAG, getAddress() + " << Read Battery");
        read(Gatt.ADVERTISING_UUID, Gatt.APP_SERVICE_BATTERY_UUID, new BleReadCallback() {
            @Override
            public void onRead(@NonNull byte[] data) {
                try {
                    // A battery parse error takes the same onFailed path as a status parse error.
                    BleBattery battery = parseBattery(data);
                    callback.onRead(battery);
                } catch (InternalException err) {
                    callback.onFailed(err);
                }
            }

            @Override
            public void onReadFailed(@NonNull InternalException err) {
                callback.onFailed(err);
            }
        });
    }

    /**
     * Accepts exactly two bytes. Any other length becomes a ProgramException, which readBattery
     * reports through onFailed.
     */
    private BleBattery parseBattery(@NonNull byte[] data) throws InternalException {
        if (data.length != 2) {
            Log.e(TAG, "Expected Battery data length: 2, but got: " + data.length);
            throw new ProgramException();
        }

        // The two bytes go to ByteUtils.asLong in reverse order, data[1] first, and the result is
        // narrowed to int.
        int batteryRaw = (int) ByteUtils.asLong(new byte[]{data[1], data[0]});
        // Example: batteryRaw 600 gives 3.3*600/1023*3/1.6911764+0.15 ≈ 3.583 V, and
        // toBatteryLevel turns that into ceil((3.583-3.3)/1.2*100) = 24.
        float volt = BleHelper.toBatteryVolt(batteryRaw);
        int level = BleHelper.toBatteryLevel(batteryRaw);

        return new BleBattery(volt, level);
    }

    void writeNewDeviceToken(@NonNull byte[] devToken, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Write New Device Token(" + devToken.length + " bytes)");
        // The length check runs before any BLE traffic, so a token of the wrong size fails the
        // callback at once on this thread and nothing is written.
        if (devToken.length != AuthDataStore.AUTH_TOKEN_LENGTH) {
            callback.onWriteFailed(new ProgramException("Invalid token length (" + devToken.length + ")"));
            return;
        }
        // Payload: command byte 0, then the raw token bytes, sent to the same characteristic that
        // readStatus reads.
        write(Gatt.ADVERTISING_UUID, Gatt.APP_SERVICE_STATUS_UUID, Bytes.concat(CMD_RESIGTER_DEVICE_TOKEN, devToken), callback);
    }

    void writeHashedDeviceToken(@NonNull byte[] hashedToken, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Write Hashed Device Token(" + hashedToken.length + " bytes)");
        // The hashed token has its own expected length, also taken from AuthDataStore, and is
        // checked the same way before any write.
        if (hashedToken.length != AuthDataStore.AUTH_HASHED_TOKEN_LENGTH) {
            callback.onWriteFailed(new ProgramException("Invalid hashed token length (" + hashedToken.length + ")"));
            return;
        }
        // Same characteristic as registration; command byte 1 selects validation.
        write(Gatt.ADVERTISING_UUID, Gatt.APP_SERVICE_STATUS_UUID, Bytes.concat(CMD_VALIDATE_HASHED_TOKEN, hashedToken), callback);
    }

    // ////////////////////////////////////////////
    // * CONTROL SERVICE
    // ////////////////////////////////////////////
    void requestActNow(ActionType actionType, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Act Now - type: " + actionType.toString());
        // Two bytes: the command and the ordinal of ActionType, so reordering the enum constants
        // changes what the device receives.
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_CONTROL_UUID, Bytes.concat(CMD_ACT_NOW, ByteUtils.asByte(actionType.ordinal())), callback);
    }

    void requestActNowByHighSpeed(ActionType actionType, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Act Now with High Speed - type: " + actionType.toString());
        // Same framing as requestActNow; only the command byte, 3, differs.
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_CONTROL_UUID, Bytes.concat(CMD_ACT_NOW_WITH_HIGH_SPEED, ByteUtils.asByte(actionType.ordinal())), callback);
    }

    void requestSetTimer(@NonNull BleChickenTimer timer, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Set Timer: " + timer.toString());
        // A nonzero second is only logged. The write still goes out carrying that second.
        if (timer.second != 0) Log.w(getClass().getSimpleName(), "Should not set timer with seconds: " + timer.second);
        // Payload: command, action flag, weekday bits, hour, minute, second, then every timerId
        // byte. With a one-byte timerId that is the command plus six bytes, the same record size
        // BleHelper decodes for a saved timer.
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_CONTROL_UUID,
                Bytes.concat(CMD_SET_TIMER, ByteUtils.asByte(timer.getActionFlag()), ByteUtils.asByte(timer.weekDaysRaw), ByteUtils.asByte(timer.hour), ByteUtils.asByte(timer.minute), ByteUtils.asByte(timer.second), timer.timerId),
                callback);
    }

    void requestDeleteTimer(@NonNull BleChickenTimer timer, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Delete Timer: " + timer.toString());
        if (timer.second != 0) Log.w(getClass().getSimpleName(), "Should not delete timer with seconds: " + timer.second);
        // Sends the whole timer, not just its id, in the same layout as set-timer; only command 2
        // differs.
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_CONTROL_UUID,
                Bytes.concat(CMD_DELETE_TIMER, ByteUtils.asByte(timer.getActionFlag()), ByteUtils.asByte(timer.weekDaysRaw), ByteUtils.asByte(timer.hour), ByteUtils.asByte(timer.minute), ByteUtils.asByte(timer.second), timer.timerId),
                callback);
    }

    void requestSendSavedTimers(@NonNull BleSavedTimersCallback callback) {
        Log.d(TAG, getAddress() + " << Request Send Saved Timer");
        // The indication handler is installed before the command goes out: the chicken may send
        // the header before this thread is back from the write call, and a header with no handler
        // is dropped, leaving the caller waiting for good.
        receiveSavedTimers(callback);
        // Bytes.concat of a single array returns a one-byte copy of the command.
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_CONTROL_UUID, Bytes.concat(CMD_SEND_SAVED_TIMERS), new BleWriteCallback() {
            // A successful write needs no action, because the reply arrives later through the
            // indication handler that is already installed.
            @Override
            public void onWrote() { /* NOP */ }

            @Override
            public void onWriteFailed(@NonNull InternalException err) {
                // Clears the pending header handler before reporting, so a late indication cannot
                // reach the caller after onFailed.
                BleChickenPeripheral.this.onIndicated(null);
                callback.onFailed(err);
            }
        });
    }

    private void receiveSavedTimers(@NonNull BleSavedTimersCallback callback) {
        // Calls cancelReceiving before installing the header handler, just as the body stage does
        // when it completes or fails.
        cancelReceiving();

        // self refers to this instance inside the lambdas and anonymous callbacks below.
        final BleChickenPeripheral self = this;

        self.onIndicated(indiData -> {
            // Each stage's handler removes itself on its first indication, so each stage consumes
            // exactly one indication and installs the next stage itself.
            self.onIndicated(null); /* Remove This Callback */

            // Header layout is command byte, timer count, update count; for example {0, 4, 7}
            // announces four timers with update count 7.
            if (indiData.length != 3) {
                callback.onFailed(new ProgramException("Invalid data length - expected: 3, but got " + indiData.length));
                return;
            }

            int cmdByte = indiData[0] & 0xff;
            int timerNum = indiData[1] & 0xff;
            int updCount = indiData[2] & 0xff;

            if (cmdByte != CMD_INDI_TIMER_NUM) {
                callback.onFailed(new ProgramException("Invalid Received Indication Type: " + cmdByte));
                return;
            }

            // With zero timers, no body or footer is expected and an empty set is delivered at
            // once.
            if (timerNum == 0) {
                callback.onReceived(new BleChickenSavedTimerSet(new ArrayList<BleChickenTimer>(), updCount));
                return;
            }
            Log.v(getClass().getSimpleName(), "Received Header of SavedTimers");

            // Example: 4 timers fill 2 chunks, so receiveChunks waits for 2 header bytes + 24
            // timer bytes = 26 bytes.
            int totalBytes = getTotalBytes(timerNum);
            receiveChunks(totalBytes, new BleIndicateAllChunksCallback() {
                @Override
                public void onReceivedAll(@NonNull ArrayList<byte[]> chunksData) {
                    // Chunk reception is cancelled as soon as the body is complete, before
                    // parsing.
                    BleChickenPeripheral.this.cancelReceiving();

                    final ArrayList<BleChickenTimer> timers;
                    try {
                        // Splits the chunks into 6-byte timer records and then decodes them. A
                        // chunk or record of the wrong length fails the whole request.
                        timers = BleHelper.toChickenTimers(BleHelper.toChickenTimerDataList(chunksData, 1));
                    } catch (InternalException err) {
                        callback.onFailed(err);
                        return;
                    }
                    Log.v(getClass().getSimpleName(), "Received Body of SavedTimers");

                    // The footer handler is installed only after the body parses, and the lambda
                    // captures timers and updCount.
                    self.onIndicated(indiLastData -> {
                        self.onIndicated(null); /* Remove This Callback */

                        Log.v(getClass().getSimpleName(), "Received Footer of SavedTimers");
                        // The footer must be exactly one byte equal to 2, or the request fails
                        // even though the body parsed.
                        if (indiLastData.length != 1) {
                            callback.onFailed(new ProgramException(String.format("Invalid Received Last Indication length %d", indiLastData.length)));
                            return;
                        } else if (indiLastData[0] != CMD_INDI_TIMERS_ENDED) {
                            callback.onFailed(new ProgramException("Invalid Received Last Indication type"));
                            return;
                        }

                        // The update count delivered here comes from the header; the footer
                        // carries none.
                        callback.onReceived(new BleChickenSavedTimerSet(timers, updCount));
                    });
                }

                @Override
                public void onFailed(@NonNull InternalException err) {
                    // When chunk reception fails, reception is cancelled and the error reported,
                    // and no footer handler is installed.
                    BleChickenPeripheral.this.cancelReceiving();
                    callback.onFailed(err);
                }
            });
        });
    }

    /**
     * Adds one header byte per chunk of up to three timers to six bytes per timer; for example 7
     * timers give (6/3+1) = 3 + 42 = 45. The caller returns before reaching this when timerNum is
     * 0.
     */
    private int getTotalBytes(int timerNum) {
        return (timerNum != 0 ? ((timerNum - 1) / 3 + 1) : 1) + (6 * timerNum); // one header byte per chunk of up to 3 timers + timer bytes
    }

    /**
     * Setting commands go to the setting characteristic. The value after the command byte is
     * passed through ByteUtils.asByte as given, with no range check here.
     */
    void requestSetPosition(int u8Pos, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Set Position - raw: " + u8Pos);
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_SETTING_UUID, Bytes.concat(CMD_SET_POSITION, ByteUtils.asByte(u8Pos)), callback);
    }

    /**
     * Five bytes: command 1, weekday, hour, minute, second.
     */
    void requestSetWeekTime(int weekDayRaw, int hour, int minute, int second, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Set WeekTime - weekDayRaw: " + weekDayRaw + ", " + hour + ":" + minute + ":" + second);
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_SETTING_UUID,
                Bytes.concat(CMD_SET_WEEK_TIME, ByteUtils.asByte(weekDayRaw), ByteUtils.asByte(hour), ByteUtils.asByte(minute), ByteUtils.asByte(second)),
                callback);
    }

    void requestSetDuration(int duration, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Set Duration" + duration);
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_SETTING_UUID,
                Bytes.concat(CMD_SET_DURATION, ByteUtils.asByte(duration)),
                callback);
    }

    /**
     * Three bytes: command 3, hour, minute.
     */
    void requestSetTimeRef(int hour, int minute, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Set TimeReference: " + hour + ":" + minute);
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_SETTING_UUID,
                Bytes.concat(CMD_SET_TIME_REF_TIME, ByteUtils.asByte(hour), ByteUtils.asByte(minute)),
                callback);
    }

    void requestSetMovement(int movementRaw, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Set Movement - raw: " + movementRaw);
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_SETTING_UUID,
                Bytes.concat(CMD_SET_MOVEMENT, ByteUtils.asByte(movementRaw)),
                callback);
    }

    /**
     * Command 0x10 followed by every byte of newId as given; parseStatus reads the id back as four
     * bytes (data[12..15]).
     */
    void requestSetNewId(byte[] newId, @NonNull BleWriteCallback callback) {
        Log.d(TAG, getAddress() + " << Request Set NewID: " + ByteUtils.pretty(newId));
        write(Gatt.CONTROL_SERVICE_UUID, Gatt.CONTROL_SERVICE_SETTING_UUID,
                Bytes.concat(CMD_SET_NEW_ID, newId),
                callback);
    }

    // ////////////////////////////////////////////
    // * Recovery / DFU SERVICE
    // ////////////////////////////////////////////
    void requestStartDfu(@NonNull BleWriteCallback callback) {
        Log.d(getClass().getSimpleName(), getAddress() + " << Request Start DFU");
        // Written to the DFU control characteristic, which subscribeAll subscribes second, with a
        // fixed two-byte payload instead of a named command constant.
        write(Gatt.DFU_SERVICE_UUID, Gatt.DFU_SERVICE_CONTROL_UUID, new byte[]{0x01, 0x04}, callback);
    }

}
