package jp.co.rensalio.chicken.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.common.primitives.Bytes;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import jp.co.rensalio.chicken.util.app.Crypto;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the chicken device: one Bluetooth LE robot as its firmware answers the app,
 * plugged into Robolectric's Bluetooth shadows. While powered on and unconnected it advertises
 * (to every running scan whose filter matches), takes a GATT connection, keeps its settings,
 * timers and pairing, and answers from a radio thread of its own, never the main looper.
 */
public class FakeChicken {

    private static final String TAG = "FakeChicken";

    private static final UUID APP_SERVICE = UUID.fromString("79AB0000-9DFA-4AE2-BD46-AC69B8F7D985");
    private static final UUID STATUS = UUID.fromString("79AB0001-9DFA-4AE2-BD46-AC69B8F7D985");
    private static final UUID BATTERY = UUID.fromString("79AB0002-9DFA-4AE2-BD46-AC69B8F7D985");
    private static final UUID CONTROL_SERVICE = UUID.fromString("79AB1000-9DFA-4AE2-BD46-AC69B8F7D985");
    private static final UUID CONTROL = UUID.fromString("79AB1001-9DFA-4AE2-BD46-AC69B8F7D985");
    private static final UUID SETTING = UUID.fromString("79AB1002-9DFA-4AE2-BD46-AC69B8F7D985");
    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    private static final UUID DFU_CONTROL_POINT = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String APP_NAME = "CKN";
    private static final String DFU_NAME = "DfuTarg";
    private static final long ADVERTISING_INTERVAL_MILLI = 200L;
    /**
     * Each indication waits this one fixed interval, whereas on a real link the phone and device
     * negotiate the connection interval.
     */
    private static final long CONNECTION_INTERVAL_MILLI = 50L;
    /**
     * battery() always sends this one reading, so the level never falls as a real device's battery
     * would.
     */
    private static final int BATTERY_RAW = 700; // 72 %

    private final String mAddress;
    private final BluetoothDevice mDevice;
    private final BluetoothManager mManager;
    private final ScheduledExecutorService mRadio;
    private final SecureRandom mRandom = new SecureRandom();
    private ScheduledFuture<?> mAdvertising = null;
    private final FakeDfuBootloader mBootloader;

    // ---- device state ----
    private boolean mDfuMode = false;
    private int mVersionRaw = 0x14; // 1.4
    private byte[] mId = new byte[4];
    private byte[] mToken = null;
    private int mPositionRaw = 0;
    private int mMovementRaw = 0;
    private int mDuration = 50;
    private int mTimeRefHour = 0;
    private int mTimeRefMinute = 0;
    private byte[] mClock = null;
    private int mUpdateCount = 0;
    private final List<byte[]> mTimers = new ArrayList<>();
    private int mAction = -1;

    // ---- the link ----
    private BluetoothGatt mGatt = null;
    private BluetoothGattCallback mAppCallback = null;
    private boolean mLinked = false;
    private byte[] mSeed = new byte[4];
    private boolean mLoggedIn = false;
    private final Set<UUID> mSubscribed = new HashSet<>();

    public FakeChicken(@NonNull Context context, @NonNull String address) {
        mAddress = address;
        mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mDevice = mManager.getAdapter().getRemoteDevice(address);
        mRandom.nextBytes(mId);
        mRadio = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, TAG + " " + address);
            thread.setDaemon(true);
            return thread;
        });
        mBootloader = new FakeDfuBootloader(address, mRadio, this::activated);
        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> mRadio.execute(() -> link(gatt)));
    }

    // ////////////////////////////////////////////
    // * Power
    // ////////////////////////////////////////////
    public void powerOn() {
        mRadio.execute(() -> {
            if (mAdvertising != null) return;
            // Starting up runs the application, or the bootloader when there is none.
            synchronized (this) {
                mDfuMode = !mBootloader.isApplicationValid();
            }
            mAdvertising = mRadio.scheduleWithFixedDelay(this::advertise, 0, ADVERTISING_INTERVAL_MILLI, TimeUnit.MILLISECONDS);
        });
    }

    public void powerOff() {
        mRadio.execute(() -> {
            if (mAdvertising == null) return;
            mAdvertising.cancel(false);
            mAdvertising = null;
            unlink(true);
            mBootloader.drop();
        });
    }

    /**
     * Powers off for good and waits for the radio thread to end, so that it cannot run into the
     * start of the next test's application.
     */
    public void dispose() throws InterruptedException {
        powerOff();
        mRadio.shutdown();
        mRadio.awaitTermination(5, TimeUnit.SECONDS);
    }

    // ////////////////////////////////////////////
    // * State, as the device holds it
    // ////////////////////////////////////////////
    public synchronized boolean isPaired() {
        return mToken != null;
    }

    public synchronized byte[] getToken() {
        return mToken;
    }

    public synchronized byte[] getId() {
        return mId;
    }

    public synchronized int getPositionRaw() {
        return mPositionRaw;
    }

    public synchronized int getMovementRaw() {
        return mMovementRaw;
    }

    /**
     * Running duration in seconds.
     */
    public synchronized int getDuration() {
        return mDuration;
    }

    /**
     * The weekday bit, hour, minute and second last set; null until the app sets the clock.
     */
    public synchronized byte[] getClock() {
        return mClock;
    }

    /**
     * The last action ordinal (0 open, 1 close, 2 stop), or -1 before any.
     */
    public synchronized int getAction() {
        return mAction;
    }

    /**
     * Saved timers as 6-byte records: action | timeRef << 4, weekdays, hour, minute, second, id.
     */
    public synchronized List<byte[]> getTimers() {
        return new ArrayList<>(mTimers);
    }

    public synchronized boolean isInDfuMode() {
        return mDfuMode;
    }

    /**
     * The firmware version the status reports: major << 4 | minor.
     */
    public synchronized int getVersionRaw() {
        return mVersionRaw;
    }

    public synchronized void setVersionRaw(int versionRaw) {
        mVersionRaw = versionRaw;
    }

    /**
     * As an update cut off midway leaves it: the next start runs the bootloader.
     */
    public void eraseApplication() {
        mRadio.execute(mBootloader::eraseApplication);
    }

    private synchronized void activated(int versionRaw) {
        mVersionRaw = versionRaw;
        mDfuMode = false;
    }

    // ////////////////////////////////////////////
    // * Radio
    // ////////////////////////////////////////////
    private void advertise() {
        try {
            // The app closes its side without telling: the link is lost, and the device
            // advertises again.
            if (mLinked && !shadowOf(mGatt).isConnected()) {
                unlink(false);
            }
            if (mGatt != null || mBootloader.isLinked()) return;

            UUID service = mDfuMode ? DFU_SERVICE : APP_SERVICE;
            String name = mDfuMode ? DFU_NAME : APP_NAME;
            shadowOf(mDevice).setName(name);
            ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisingData(service, name)),
                    -60, SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = shadowOf(mManager.getAdapter().getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (scan == null || scan.scanCallback() == null) continue;
                if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                    // Each matching scan gets the result at once through onScanResult as
                    // CALLBACK_TYPE_ALL_MATCHES, whatever its ScanSettings ask. Android instead
                    // batches results for a scan with a report delay, and reports first-match or
                    // match-lost scans through other callback types.
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, mAddress + " advertising failed", e);
        }
    }

    /**
     * Flags, the complete list of 128-bit service UUIDs, and the complete local name.
     */
    private static byte[] advertisingData(UUID service, String name) {
        byte[] uuid = new byte[16];
        for (int i = 0; i < 8; i++) {
            uuid[i] = (byte) (service.getLeastSignificantBits() >>> (8 * i));
            uuid[8 + i] = (byte) (service.getMostSignificantBits() >>> (8 * i));
        }
        return Bytes.concat(new byte[]{2, 0x01, 0x06, 17, 0x07}, uuid,
                new byte[]{(byte) (name.length() + 1), 0x09}, name.getBytes());
    }

    private void link(BluetoothGatt gatt) {
        // Only an advertising device can be connected; other attempts go unanswered.
        if (mAdvertising == null || mGatt != null) return;
        if (mDfuMode) {
            mBootloader.link(gatt);
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : appServices()) {
            shadow.addDiscoverableService(service);
        }
        mAppCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Wire());
        mGatt = gatt;
        synchronized (this) {
            mRandom.nextBytes(mSeed);
            mLoggedIn = false;
            mSubscribed.clear();
        }
        shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
        mLinked = true;
        shadow.notifyConnection(mAddress);
        Log.i(TAG, mAddress + " connected");
    }

    /**
     * Drops the link, telling the app when the device is the one that leaves.
     */
    private void unlink(boolean tellApp) {
        if (mGatt == null) return;
        List<?> connected = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        connected.removeIf(entry -> mDevice.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
        if (tellApp) {
            shadowOf(mGatt).notifyDisconnection(mAddress);
        }
        mGatt = null;
        mLinked = false;
        Log.i(TAG, mAddress + " disconnected");
    }

    private List<BluetoothGattService> appServices() {
        BluetoothGattService app = new BluetoothGattService(APP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        app.addCharacteristic(characteristic(STATUS, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, status()));
        app.addCharacteristic(characteristic(BATTERY, BluetoothGattCharacteristic.PROPERTY_READ, battery()));
        BluetoothGattService control = new BluetoothGattService(CONTROL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        control.addCharacteristic(characteristic(CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE, null));
        control.addCharacteristic(characteristic(SETTING, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dfu.addCharacteristic(characteristic(DFU_CONTROL_POINT, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
        return Arrays.asList(app, control, dfu);
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.setValue(value);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0) {
            ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return ch;
    }

    /**
     * Sends an indication on the control characteristic, if the app subscribed to it, one
     * connection interval later: the app listens only once its write call has returned.
     */
    private void indicate(byte[] value) {
        mRadio.schedule(() -> {
            if (!mLinked || !mSubscribed.contains(CONTROL)) return;
            BluetoothGattCharacteristic ch = mGatt.getService(CONTROL_SERVICE).getCharacteristic(CONTROL);
            ch.setValue(value);
            mAppCallback.onCharacteristicChanged(mGatt, ch, value);
        }, CONNECTION_INTERVAL_MILLI, TimeUnit.MILLISECONDS);
    }

    // ////////////////////////////////////////////
    // * Firmware
    // ////////////////////////////////////////////
    private synchronized byte[] status() {
        byte[] status = new byte[16];
        status[0] = (byte) mVersionRaw;
        status[1] = 1; // revision
        status[2] = (byte) ((mToken != null ? 1 : 0) | mPositionRaw << 1);
        status[3] = (byte) mMovementRaw;
        status[4] = (byte) mDuration;
        status[5] = (byte) mTimeRefHour;
        status[6] = (byte) mTimeRefMinute;
        status[7] = (byte) mUpdateCount;
        System.arraycopy(mSeed, 0, status, 8, 4);
        System.arraycopy(mId, 0, status, 12, 4);
        return status;
    }

    private static byte[] battery() {
        return new byte[]{(byte) BATTERY_RAW, (byte) (BATTERY_RAW >> 8)};
    }

    private synchronized int read(UUID uuid, BluetoothGattCharacteristic ch) {
        if (STATUS.equals(uuid)) {
            ch.setValue(status());
        } else if (BATTERY.equals(uuid) && mLoggedIn) {
            ch.setValue(battery());
        } else {
            return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private synchronized int write(UUID uuid, byte[] value) {
        if (mDfuMode) return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        if (STATUS.equals(uuid)) return writeStatus(value);
        if (!mLoggedIn) return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        if (CONTROL.equals(uuid)) return control(value);
        if (SETTING.equals(uuid)) return setting(value);
        if (DFU_CONTROL_POINT.equals(uuid) && Arrays.equals(value, new byte[]{0x01, 0x04})) {
            // Jump to the bootloader once the app has the write response.
            mRadio.execute(() -> {
                synchronized (this) {
                    mDfuMode = true;
                }
                unlink(true);
            });
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
    }

    private int writeStatus(byte[] value) {
        byte[] data = Arrays.copyOfRange(value, 1, value.length);
        if (value[0] == 0 && data.length == 16) { // register the token
            if (mToken != null && !Arrays.equals(mToken, data)) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
            mToken = data;
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (value[0] == 1 && data.length == 4) { // login
            mLoggedIn = mToken != null
                    && Arrays.equals(Crypto.hash32(Bytes.concat(Crypto.PRIVATE_BYTE_KEY, mSeed, mToken)), data);
            return mLoggedIn ? BluetoothGatt.GATT_SUCCESS : BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION;
        }
        return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
    }

    private int control(byte[] value) {
        if ((value[0] == 0 || value[0] == 3) && value.length == 2) { // act now, or act now at high speed
            mAction = value[1];
            return BluetoothGatt.GATT_SUCCESS;
        }
        if ((value[0] == 1 || value[0] == 2) && value.length == 7) { // set, delete a timer
            byte[] timer = Arrays.copyOfRange(value, 1, 7);
            mTimers.removeIf(t -> t[5] == timer[5]);
            if (value[0] == 1) mTimers.add(timer);
            mUpdateCount = (mUpdateCount + 1) & 0xff;
            return BluetoothGatt.GATT_SUCCESS;
        }
        if (value[0] == 0x10 && value.length == 1) { // send saved timers: header, chunks, footer
            indicate(new byte[]{0, (byte) mTimers.size(), (byte) mUpdateCount});
            if (mTimers.isEmpty()) return BluetoothGatt.GATT_SUCCESS;
            for (int i = 0; i < mTimers.size(); i += 3) {
                byte[] chunk = {1};
                for (byte[] timer : mTimers.subList(i, Math.min(i + 3, mTimers.size()))) {
                    chunk = Bytes.concat(chunk, timer);
                }
                indicate(chunk);
            }
            indicate(new byte[]{2});
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
    }

    private int setting(byte[] value) {
        switch (value[0] * 100 + value.length) {
            case 2: // position
                mPositionRaw = value[1] & 0x03;
                break;
            case 105: // clock: weekday bit, hour, minute, second
                mClock = Arrays.copyOfRange(value, 1, 5);
                break;
            case 202: // duration
                mDuration = value[1] & 0xff;
                break;
            case 303: // time reference
                mTimeRefHour = value[1];
                mTimeRefMinute = value[2];
                break;
            case 402: // movement
                mMovementRaw = value[1] & 0xff;
                break;
            case 1605: // new id
                mId = Arrays.copyOfRange(value, 1, 5);
                break;
            default:
                return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Stands between the shadow GATT and the app's callback: every request the app makes is
     * answered on the radio thread, with the status the firmware gives.
     */
    private class Wire extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mAppCallback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mRadio.execute(() -> mAppCallback.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            boolean on = !Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            mRadio.execute(() -> {
                synchronized (FakeChicken.this) {
                    if (on) mSubscribed.add(uuid); else mSubscribed.remove(uuid);
                }
                mAppCallback.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            mRadio.execute(() -> mAppCallback.onCharacteristicWrite(gatt, ch, write(ch.getUuid(), value)));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            onCharacteristicRead(gatt, ch, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            mRadio.execute(() -> {
                int result = read(ch.getUuid(), ch);
                mAppCallback.onCharacteristicRead(gatt, ch, ch.getValue(), result);
            });
        }
    }
}
