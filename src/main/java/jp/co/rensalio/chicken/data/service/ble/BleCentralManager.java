/*
 * Finds, connects and drives BLE peripherals that advertise one service UUID, through one manager
 * per process. setUp wires the system Bluetooth objects and a broadcast receiver. scanAndConnect
 * starts a low-latency filtered scan and a one-second polling timer; each tick connects the
 * strongest discovered peripheral, with at most one in the connecting list, until the connected
 * count reaches mChickenConnectionLimit. Peripherals move between the discovered, connecting and
 * connected lists as scan results, timer ticks and each peripheral's connection callback arrive.
 * Listeners register per owner object for adapter state, location need, connect and disconnect
 * events, and command methods forward reads and writes to a connected peripheral or report
 * DeviceNotConnectedException through the given callback.
 */
package jp.co.rensalio.chicken.data.service.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import jp.co.rensalio.chicken.data.data_store.AuthDataStore;
import jp.co.rensalio.chicken.data.service.ble.callback.BleChickenPeripheralConnectionCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleLocationStateCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleReadBatteryCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleReadStatusCallback;
import jp.co.rensalio.chicken.data.service.ble.callback.BleSavedTimersCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleConnectionCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleStateCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleWriteCallback;
import jp.co.rensalio.chicken.data.service.ble.type.BleChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.util.app.BleUtils;
import jp.co.rensalio.chicken.util.lib.Async;
import jp.co.rensalio.chicken.util.lib.MyTimer;

@TargetApi(21)
public class BleCentralManager {

    private static final String TAG = "BleCentralManager";

    /**
     * Number of polling ticks between scan restarts in connectWithDiscoveredPeripheral; with the
     * 1000 ms period below, a running scan is restarted about every five seconds.
     */
    private static final int RETRY_CONNECTING_COUNT_LIMIT = 5;
    private static final long RETRY_CONNECTING_PERIOD_MILLI = 1000L;
    /**
     * Listened for next to the adapter state action so changes to location providers reach
     * handleLocationNeedChanged.
     */
    private static final String ACTION_LOCATION_PROVIDERS_CHANGED = "android.location.PROVIDERS_CHANGED";
    private static BleCentralManager mInstance = null;

    /**
     * Creates the manager lazily on the first call; it holds no Bluetooth objects until setUp
     * runs.
     */
    @NonNull
    public static BleCentralManager getInstance() {
        if (mInstance == null) {
            Log.i(TAG, "Init BleCentralManager --");
            mInstance = new BleCentralManager();
        }
        return mInstance;
    }


    /**
     * Filled in by setUp; needSetUp reports whether that has happened.
     */
    private volatile BluetoothManager mBluetoothManager;
    private volatile BluetoothAdapter mBluetoothAdapter;
    /**
     * Fetched again in scanAndConnect and when location becomes needed, because
     * getBluetoothLeScanner returns null while Bluetooth is off.
     */
    private volatile BluetoothLeScanner mBluetoothLeScanner;
    private Context mContext;
    /**
     * Created once in setUp and reused, so stopScan in cancelConnection is given the same callback
     * that startScan was given.
     */
    private volatile ScanCallback mScanCallback;

    /**
     * The scan callback, the polling timer and the GATT callbacks all change these lists on their
     * own threads, so every method that reads or changes them is synchronized on this manager.
     */
    private volatile ArrayList<BleChickenPeripheral> mDiscoveredPeripherals = new ArrayList<>();
    private volatile ArrayList<BleChickenPeripheral> mConnectingPeripherals = new ArrayList<>();
    private volatile ArrayList<BleChickenPeripheral> mConnectedPeripherals = new ArrayList<>();
    /**
     * With the default 0, every tick sees 0 >= 0 and stops instead of connecting, so
     * updateChickenConnectionLimit must run before any connection is attempted.
     */
    private volatile int mChickenConnectionLimit = 0;
    /**
     * Set by scanAndConnect and by the limit branch of the tick, cleared by cancelConnection; the
     * tick returns early while it is false.
     */
    private volatile boolean mIsScanning = false;
    @Nullable
    private volatile Timer mConnectionTimer;
    /**
     * Counts ticks since the last scan restart. Starting at the limit means the first tick after
     * the first scanAndConnect restarts the scan at once, unless cancelConnection has reset it to
     * 0.
     */
    private volatile int mRetryConnectingCount = RETRY_CONNECTING_COUNT_LIMIT;
    /**
     * Guarded by the manager's lock; holds at most one entry per address because
     * ignorePeripheralConnection removes any earlier entry first.
     */
    private final ArrayList<IgnoredPeripheral> mIgnoredPeripherals = new ArrayList<>(); // 接続しない端末
    /**
     * Set on a tick that finds location permission missing; a later tick that finds it granted
     * clears it and restarts scanning.
     */
    private volatile boolean isPausingForLocation = false;

    /**
     * Keys are held weakly, so an entry disappears once its listener object is garbage collected;
     * registering the same listener again replaces its callback.
     */
    private final WeakHashMap<Object, BleStateCallback> mStateChangedCallbacks
            = new WeakHashMap<>();
    private final WeakHashMap<Object, BleLocationStateCallback> mLocationNeedChangedCallbacks
            = new WeakHashMap<>();
    private final WeakHashMap<Object, BleChickenPeripheralConnectionCallback> mConnectedCallbacks
            = new WeakHashMap<>();
    private final WeakHashMap<Object, BleChickenPeripheralConnectionCallback> mDisconnectedCallbacks
            = new WeakHashMap<>();

    /*=====================================
     * Public Functions
     =====================================*/

    public boolean needSetUp() {
        // The scanner is not part of this check because it can be null while Bluetooth is off and
        // is fetched again later.
        return mContext == null || mBluetoothManager == null || mBluetoothAdapter == null;
    }

    /**
     * Must run before scanAndConnect, which reads mBluetoothAdapter without a null check. One
     * receiver handles both actions and tells them apart by the intent action.
     */
    public void setUp(@NonNull Context context) {

        mContext = context;
        mContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        mContext.registerReceiver(mReceiver, new IntentFilter(ACTION_LOCATION_PROVIDERS_CHANGED));
        mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        mScanCallback = initCallbacks();
    }

    public synchronized void cleanUp() {
        // Order matters. Ignore timers are cancelled first, then scanning stops and pending
        // attempts go back to discovered, then connected peripherals are disconnected with
        // callbacks. Only then are all lists cleared, including what cancelConnection moved back.
        // The polling timer is cancelled too; scanAndConnect starts a new one.
        acceptAllPeripheralConnection();
        cancelConnection();
        disconnectAll();
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
        }

        mDiscoveredPeripherals.clear();
        mConnectingPeripherals.clear();
        mConnectedPeripherals.clear();
    }

    /**
     * Unlike cleanUp, also drops every registered listener, so later events reach no one until
     * listeners register again.
     */
    public void tearDown() {
        cleanUp();
        offAllEvents();
    }

    /*-------------------------------------
    - Event Callbacks
    -------------------------------------*/

    public void onStateChangedFor(@NonNull Object listener, @NonNull BleStateCallback stateCallback) {
        mStateChangedCallbacks.put(listener, stateCallback);
    }

    public void offStateChangedFor(@NonNull Object listener) {
        mStateChangedCallbacks.remove(listener);
    }

    public void onLocationNeedChangedFor(@NonNull Object listener,
                                         @NonNull BleLocationStateCallback stateCallback) {
        mLocationNeedChangedCallbacks.put(listener, stateCallback);
    }

    public void offLocationNeedChangedFor(@NonNull Object listener) {
        mLocationNeedChangedCallbacks.remove(listener);
    }

    public void onConnectedFor(@NonNull Object listener,
                               @NonNull BleChickenPeripheralConnectionCallback connectedCallback) {
        mConnectedCallbacks.put(listener, connectedCallback);
    }

    public void offConnectedFor(@NonNull Object listener) {
        mConnectedCallbacks.remove(listener);
    }

    public void onDisconnectedFor(@NonNull Object listener,
                                  @NonNull BleChickenPeripheralConnectionCallback disconnectedCallback) {
        mDisconnectedCallbacks.put(listener, disconnectedCallback);
    }

    public void offDisconnectedFor(@NonNull Object listener) {
        mDisconnectedCallbacks.remove(listener);
    }

    public void offAllEventsFor(@NonNull Object listener) {
        mStateChangedCallbacks.remove(listener);
        mLocationNeedChangedCallbacks.remove(listener);
        mConnectedCallbacks.remove(listener);
        mDisconnectedCallbacks.remove(listener);
    }

    public void offAllEvents() {
        mStateChangedCallbacks.clear();
        mLocationNeedChangedCallbacks.clear();
        mConnectedCallbacks.clear();
        mDisconnectedCallbacks.clear();
    }

    private void handleBleStateChanged(@BleStateCallback.AdapterState int newState) {
        // Any adapter state, STATE_ON included, first drops all connected peripherals and fires
        // their disconnected callbacks, so listeners hear of those before onStateChanged.
        disconnectAll();

        for (BleStateCallback stateCallback : mStateChangedCallbacks.values()) {
            stateCallback.onStateChanged(newState);
        }
    }

    private void handleLocationNeedChanged(boolean needLocation) {

        // Re-fetches the adapter and scanner. The scan callback and the receiver are kept, so a
        // running scan can still be stopped and each broadcast is handled once.
        if (needLocation) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        for (BleLocationStateCallback stateCallback : mLocationNeedChangedCallbacks.values()) {
            stateCallback.onLocationNeedChanged(needLocation);
        }
    }

    private void handleConnected(@NonNull BleChickenPeripheral peripheral) {
        // Reached from a peripheral's onConnected after it has been moved into the connected list,
        // so listeners already find it there.
        for (BleChickenPeripheralConnectionCallback connCallback : mConnectedCallbacks.values()) {
            connCallback.onPeripheral(peripheral);
        }
    }

    private void handleDisconnected(@NonNull BleChickenPeripheral peripheral) {
        // Reached from both disconnect overloads' path, from disconnectAll and from a peripheral's
        // own onDisconnected callback.
        for (BleChickenPeripheralConnectionCallback disconnCallback : mDisconnectedCallbacks.values()) {
            disconnCallback.onPeripheral(peripheral);
        }
    }

    /*-------------------------------------
    - Ignoring Peripheral
    -------------------------------------*/

    public synchronized void ignorePeripheralConnection(@NonNull String peripheralAddress,
                                                        long ignoringMilli) {

        // Drops any earlier entry for this address and cancels its timer, so a repeated call
        // replaces the ignore period instead of stacking a second entry.
        acceptPeripheralConnection(peripheralAddress);

        // Only later scan results are filtered by this entry; a peripheral already in one of the
        // lists, connected or not, stays where it is. The timeout callback removes the entry again
        // through the same synchronized method.
        IgnoredPeripheral ignored = new IgnoredPeripheral(peripheralAddress,
                ignoringMilli, () -> acceptPeripheralConnection(peripheralAddress));

        mIgnoredPeripherals.add(ignored);

        Log.d(TAG, "Ignore peripheral: " + peripheralAddress);

    }

    public synchronized void acceptPeripheralConnection(@NonNull String peripheralAddress) {

        // Removes the first matching entry and stops, which is enough because
        // ignorePeripheralConnection keeps one entry per address; breaking also avoids skipping an
        // index after remove.
        for (int i = 0; i < mIgnoredPeripherals.size(); i++) {
            if (mIgnoredPeripherals.get(i).pAddress.equals(peripheralAddress)) {

                mIgnoredPeripherals.get(i).timer.cancel();
                mIgnoredPeripherals.remove(i);

                break;
            }
        }
    }

    public synchronized void acceptAllPeripheralConnection() {

        for (IgnoredPeripheral ignored : mIgnoredPeripherals) {
            ignored.timer.cancel();
        }

        mIgnoredPeripherals.clear();
        Log.d(TAG, "Accept All Peripherals");
    }

    /*-------------------------------------
    - Scan, Connect Peripheral
    -------------------------------------*/

    public void updateChickenConnectionLimit(int connectionLimit) {
        // Read on every tick, so a new value applies on the next tick. Lowering it below the
        // connected count disconnects nothing; the tick only stops the scan and returns pending
        // attempts to discovered.
        mChickenConnectionLimit = connectionLimit;
    }

    public int getChickenConnectionLimit() {
        return mChickenConnectionLimit;
    }

    public void scanAndConnect() {
        Log.d(TAG, "Scan And Connect");

        // Only advertisements carrying Gatt.ADVERTISING_UUID as a service UUID reach onScanResult.
        ArrayList<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        ParcelUuid uuid = ParcelUuid.fromString(Gatt.ADVERTISING_UUID);
        builder.setServiceUuid(uuid);

        ScanFilter filter = builder.build();
        filters.add(filter);

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        ScanSettings settings = settingsBuilder.build();

        // Set before the scanner checks, so ticks keep running even when the scan cannot start,
        // and the restart on every fifth tick tries startScan again.
        mIsScanning = true;

        // mBluetoothAdapter is dereferenced here without a check, which is why setUp has to come
        // first.
        if (mBluetoothLeScanner == null) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        if (mBluetoothLeScanner != null && isBlePoweredOn()) {
            // A start while a scan is already running can be rejected with
            // SCAN_FAILED_ALREADY_STARTED, which onScanFailed logs at debug level.
            mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
        }

        // The polling timer is restarted whether or not the scan started.
        collectDiscoveredPeripherals(RETRY_CONNECTING_PERIOD_MILLI);
    }

    private void collectDiscoveredPeripherals(long interval) {
        if (mConnectionTimer != null) {
            mConnectionTimer.cancel();
        }
        // Runs on its own daemon thread; schedule with delay 0 runs the first tick at once, then
        // repeats with a fixed delay of interval milliseconds between runs.
        mConnectionTimer = new Timer(true);
        mConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                connectWithDiscoveredPeripheral();
            }
        }, 0, interval);
    }

    /**
     * Runs on the timer thread once per period. A tick either waits for location permission, stops
     * scanning at the connection limit, or starts at most one connection attempt and restarts the
     * scan on every fifth tick.
     */
    private void connectWithDiscoveredPeripheral() {

        if (!BleUtils.isLocationGranted(mContext)) {
            isPausingForLocation = true;
        }

        // The permission is read separately from the check above, so this branch runs once it
        // reads granted after having read missing. scanAndConnect cancels this timer and schedules
        // a new one, but the current run still finishes the rest of the method with mIsScanning
        // true.
        if (isPausingForLocation && BleUtils.isLocationGranted(mContext)) {
            isPausingForLocation = false;
            cancelConnection();
            scanAndConnect();
        }


        // After cancelConnection from outside, ticks idle here until scanAndConnect runs again;
        // the timer itself keeps running.
        if (!mIsScanning || isPausingForLocation) {
            return;
        }

        /*-------------------------------
        - すでに接続限界に達している場合
        -------------------------------*/
        if (mConnectedPeripherals.size() >= mChickenConnectionLimit) {

            // At the limit the scan stops and a pending attempt returns to discovered, yet
            // mIsScanning goes back to true so ticks keep checking. Example: limit 2, two
            // connected, one drops; the next tick attempts a connection, the count goes 5 to 6,
            // reaches the limit and the scan restarts in the same run.
            cancelConnection();

            mIsScanning = true;
            mRetryConnectingCount = RETRY_CONNECTING_COUNT_LIMIT;

            return;
        }

        /*-------------------------------
        - 端末に接続を試行
        -------------------------------*/

        connectDiscoveredPeripheral(); // 接続を試行する（毎回の検出端末から）
        // From a count of 0, ticks one to four only attempt connections and the fifth resets the
        // count and restarts the scan.
        mRetryConnectingCount++;

        if (mRetryConnectingCount >= RETRY_CONNECTING_COUNT_LIMIT) {
            mRetryConnectingCount = 0;
            // Calls startScan again without a stopScan, and the new timer runs its first tick at
            // once.
            scanAndConnect();
        }
    }

    /**
     * Nothing starts while a peripheral sits in connecting. Index 0 holds the strongest signal
     * because each scan result re-sorts discovered by RSSI, highest first.
     */
    private synchronized void connectDiscoveredPeripheral() {

        Log.v(TAG, "connectDiscoveredPeripheral");
        if (!isBlePoweredOn()) {
            return;
        }

        if (mDiscoveredPeripherals.isEmpty()) {
            return;
        }

        if (mConnectingPeripherals.size() > 0) {
            return;
        }

        BleChickenPeripheral peripheral = mDiscoveredPeripherals.get(0);
        // Moving it into connecting blocks further attempts until onConnected moves it to
        // connected, onDisconnected drops it, cancelConnection returns it, or a new scan result
        // for it moves it back into discovered.
        setPeripheralToList(peripheral, mConnectingPeripherals);

        peripheral.connect(mContext);

        Log.d(TAG, "    Try to Connect P: " + peripheral.getAddress());
    }

    /**
     * Stops the scan but not the polling timer. Returned peripherals are appended after the
     * RSSI-sorted entries and are sorted again only on the next scan result.
     */
    public synchronized void cancelConnection() {

        Log.v(TAG, "Cancel Connection");

        mIsScanning = false;
        mRetryConnectingCount = 0;

        if (mBluetoothLeScanner != null && isBlePoweredOn()) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        }

        mDiscoveredPeripherals.addAll(mConnectingPeripherals);
        mConnectingPeripherals.clear();
    }

    /*-------------------------------------
    - Disconnect Peripheral
    -------------------------------------*/

    public void disconnect(@NonNull String peripheralAddress) {
        disconnect(getConnectedPeripheral(peripheralAddress));
    }

    /**
     * Acts only if a peripheral with the same address is in the connected list; discovered and
     * connecting entries are left alone. The passed object, not the one found by address, is
     * disconnected and removed, and listeners are told before this returns.
     */
    public void disconnect(@Nullable BleChickenPeripheral peripheral) {

        if (peripheral == null) {
            return;
        }

        if (getConnectedPeripheral(peripheral.getAddress()) == null) {
            return;
        }

        peripheral.disconnect();
        removePeripheralFromAllLists(peripheral);
        handleDisconnected(peripheral);
    }

    public synchronized void disconnectAll() {

        Log.d(TAG, "Disconnect All");

        // Disconnected peripherals leave tracking instead of returning to discovered; a later scan
        // result creates a new BleChickenPeripheral for the device because getPeripheral no longer
        // finds it. Discovered and connecting lists are untouched.
        Stream.of(mConnectedPeripherals)
                .forEach(peripheral -> {
                    peripheral.disconnect();
                    handleDisconnected(peripheral);
                });

        mConnectedPeripherals.clear();
    }

    /*-------------------------------------
    - Helper
    -------------------------------------*/

    public boolean isChickenPeripheralConnected(@NonNull String address) {

        // Membership in any of the three lists only makes the lookup succeed; the answer comes
        // from BluetoothManager's GATT connection state for the device, not from which list holds
        // it.
        BleChickenPeripheral peripheral = getPeripheral(address);

        return peripheral != null
                    && peripheral.getDevice() != null
                    && mBluetoothManager != null
                    && BluetoothProfile.STATE_CONNECTED ==
                        mBluetoothManager.getConnectionState(
                                peripheral.getDevice(),
                                BluetoothProfile.GATT);
    }

    public boolean isBlePoweredOn() {
        // Requiring getState() to equal STATE_ON makes the TURNING_ON and TURNING_OFF states count
        // as off.
        return mBluetoothAdapter != null
                && mBluetoothAdapter.isEnabled()
                && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @NonNull
    public synchronized String getPeripheralName(@NonNull String address) {

        // Searches discovered, then connecting, then connected, and returns "" when no entry
        // matches or has a device with a name.
        return Stream.of(Arrays.asList(
                            mDiscoveredPeripherals, mConnectingPeripherals, mConnectedPeripherals))
                .flatMap(Stream::of)
                .filter(p -> p.getAddress().equals(address) && p.getDevice() != null
                        && p.getDevice().getName() != null)
                .map(p -> p.getDevice().getName())
                .findFirst()
                .orElse("");
    }

    /**
     * Returns the live list itself, not a copy, so callers see later changes made by the manager.
     */
    public ArrayList<BleChickenPeripheral> getDiscoveredPeripherals() {
        return mDiscoveredPeripherals;
    }

    public ArrayList<BleChickenPeripheral> getConnectingPeripherals() {
        return mConnectingPeripherals;
    }

    public ArrayList<BleChickenPeripheral> getConnectedPeripherals() {
        return mConnectedPeripherals;
    }

    /*-------------------------------------
    - Commands to Peripheral
    -------------------------------------*/

    public void readChickenStatus(@NonNull String peripheralAddress,
                                  @NonNull BleReadStatusCallback callback) {

        // Every command method below looks only in the connected list; a discovered or connecting
        // peripheral fails with DeviceNotConnectedException, passed to the callback before the
        // method returns rather than thrown.
        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onFailed(new DeviceNotConnectedException());
        } else {
            peripheral.readStatus(callback);
        }
    }

    public void readChickenBattery(@NonNull String peripheralAddress,
                                   @NonNull BleReadBatteryCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onFailed(new DeviceNotConnectedException());
        } else {
            peripheral.readBattery(callback);
        }
    }

    public void writeNewDeviceTokenToChicken(@NonNull String peripheralAddress,
                                             @NonNull byte[] newToken,
                                             @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else if (newToken.length != AuthDataStore.AUTH_TOKEN_LENGTH) {
            callback.onWriteFailed(new ProgramException("Invalid token length (" + newToken.length + ")"));
        } else {
            peripheral.writeNewDeviceToken(newToken, callback);
        }
    }

    public void writeHashedDeviceTokenToChicken(@NonNull String peripheralAddress,
                                                @NonNull byte[] hashedToken,
                                                @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else if (hashedToken.length != AuthDataStore.AUTH_HASHED_TOKEN_LENGTH) {
            callback.onWriteFailed(
                    new ProgramException(
                            "Invalid hashed token length (" + hashedToken.length + ")"));
        } else {
            peripheral.writeHashedDeviceToken(hashedToken, callback);
        }
    }

    public void requestActChickenNow(@NonNull String peripheralAddress,
                                     ActionType actionType,
                                     @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestActNow(actionType, callback);
        }
    }

    public void requestActChickenNowByHighSpeed(@NonNull String peripheralAddress,
                                                ActionType actionType,
                                                @NonNull BleWriteCallback callback) {


        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestActNowByHighSpeed(actionType, callback);
        }
    }

    public void requestSetChickenTimer(@NonNull String peripheralAddress,
                                       BleChickenTimer timer,
                                       @NonNull BleWriteCallback callback) {
        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestSetTimer(timer, callback);
        }
    }

    public void requestDeleteChickenTimer(@NonNull String peripheralAddress,
                                          BleChickenTimer timer,
                                          @NonNull BleWriteCallback callback) {
        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestDeleteTimer(timer, callback);
        }
    }

    public void requestSendSavedChickenTimers(@NonNull String address,
                                              @NonNull BleSavedTimersCallback callback) {
        BleChickenPeripheral peripheral = getConnectedPeripheral(address);

        if (peripheral == null) {
            callback.onFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestSendSavedTimers(callback);
        }
    }

    public void requestSetChickenPosition(@NonNull String peripheralAddress,
                                          int position,
                                          @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestSetPosition(position, callback);
        }
    }

    public void requestSetChickenWeekTime(@NonNull String peripheralAddress,
                                          int week, int hour, int minute, int second,
                                          @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestSetWeekTime(week, hour, minute, second, callback);
        }
    }

    public void requestSetChickenDuration(@NonNull String peripheralAddress,
                                          int duration,
                                          @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestSetDuration(duration, callback);
        }
    }

    public void requestSetChickenTimeRef(@NonNull String peripheralAddress,
                                         int hour, int minute,
                                         @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestSetTimeRef(hour, minute, callback);
        }
    }

    public void requestSetChickenMovement(@NonNull String peripheralAddress,
                                          int movement,
                                          @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestSetMovement(movement, callback);
        }
    }

    public void requestSetChickenNewId(@NonNull String peripheralAddress,
                                       byte[] newId,
                                       @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(peripheralAddress);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            // newId is passed on without a length check, unlike the two token writes.
            peripheral.requestSetNewId(newId, callback);
        }
    }

    public void requestStartDfuMode(@NonNull String address,
                                    @NonNull BleWriteCallback callback) {

        BleChickenPeripheral peripheral = getConnectedPeripheral(address);

        if (peripheral == null) {
            callback.onWriteFailed(new DeviceNotConnectedException());
        } else {
            peripheral.requestStartDfu(callback);
        }
    }


    /*=====================================
     * Callbacks
     =====================================*/

    private ScanCallback initCallbacks() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                if (result != null && result.getDevice() != null) {

                    BluetoothDevice device = result.getDevice();

                    // Ignored addresses are dropped before any peripheral object is created or
                    // updated, so their RSSI is not refreshed either.
                    if (!isIgnoredPeripheral(device.getAddress())) {
                        // A result for a known device updates its RSSI and moves it into
                        // discovered from whichever list held it, connecting or connected
                        // included.
                        initOrUpdateDiscoveredPeripheral(device, result.getRssi());
                        Log.d(TAG, "Did discovered peripheral: " + device + ", RSSI: " + result.getRssi());
                    } else {
                        Log.v(TAG, "Ignored Peripheral: " + device.getAddress());
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Only logged; the settings from scanAndConnect set no report delay, so results
                // arrive one by one through onScanResult.
                super.onBatchScanResults(results);
                Log.v(TAG, "onBatchScanResults: " + results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // An already running scan is expected after a restart from the tick; other codes
                // are logged as errors, and the next restart from the polling tick tries again.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Log.d(TAG, "Try to scan, but central is already scanning");
                } else {
                    Log.e(TAG, "Scan failed code: " + errorCode);
                }
            }
        };
    }

    /*=====================================
     * Private Functions
     =====================================*/

    private boolean isExpectedChickenName(@NonNull String peripheralName) {

        // Accepts exactly "CKN" or "MC" followed by one character from A to Z or 0 to 9; for
        // example "MC7" and "MCA" match, while "MCAB" and "mca" do not.
        if (peripheralName.equals("CKN")) {
            return true;
        }

        for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".length(); i++) {
            if (peripheralName.equals(
                    "MC" + "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".charAt(i))) {
                return true;
            }
        }

        return false;
    }

    private synchronized boolean isIgnoredPeripheral(@NonNull String peripheralAddress) {

        for (IgnoredPeripheral ignored : mIgnoredPeripherals) {
            // Exact, case-sensitive match on the address string.
            if (ignored.pAddress.equals(peripheralAddress)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void setPeripheralToList(BleChickenPeripheral peripheral,
                                                  ArrayList<BleChickenPeripheral> peripherals) {
        if (peripheral == null) {
            return;
        }

        // Removing from all three lists first keeps each peripheral object in at most one list,
        // and is what moves it between discovered, connecting and connected.
        removePeripheralFromAllLists(peripheral);
        peripherals.add(peripheral);
    }

    private synchronized BleChickenPeripheral initOrUpdateDiscoveredPeripheral(BluetoothDevice device,
                                                                               int rssi) {

        // Looks up by device address across all lists, so one BleChickenPeripheral is reused for a
        // device as long as some list holds it.
        BleChickenPeripheral peripheral = getPeripheral(device);

        if (peripheral == null) {
            peripheral = initPeripheral(device, rssi);
        } else {
            peripheral.setRssi(rssi);
        }

        setPeripheralToList(peripheral, mDiscoveredPeripherals);
        // Sorting after every result keeps index 0 the strongest signal for
        // connectDiscoveredPeripheral.
        sortPeripheralsByRssi(mDiscoveredPeripherals);

        return peripheral;
    }

    private BleChickenPeripheral initPeripheral(BluetoothDevice device, int rssi) {

        // The connection callback below captures this object, so its events refer to it whichever
        // list it is in at the time.
        final BleChickenPeripheral peripheral = new BleChickenPeripheral(device, rssi);

        peripheral.setConnectionCallback(new BleConnectionCallback() {

            @Override
            public void onConnected() {

                // Moves it into connected from wherever it is, even after cancelConnection has
                // returned it to discovered, then notifies listeners.
                setPeripheralToList(peripheral, mConnectedPeripherals);
                handleConnected(peripheral);

            }

            @Override
            public void onDisconnected() {

                // Drops the peripheral from tracking entirely; it comes back only through a later
                // scan result.
                removePeripheralFromAllLists(peripheral);
                handleDisconnected(peripheral);
            }
        });

        return peripheral;
    }

    private synchronized BleChickenPeripheral getPeripheral(@NonNull String address) {

        // Searches discovered, then connecting, then connected, and returns the first match; a hit
        // scans its list twice.
        if (getPeripheralFromList(address, mDiscoveredPeripherals) != null) {
            return getPeripheralFromList(address, mDiscoveredPeripherals);
        }
        if (getPeripheralFromList(address, mConnectingPeripherals) != null) {
            return getPeripheralFromList(address, mConnectingPeripherals);
        }
        if (getPeripheralFromList(address, mConnectedPeripherals) != null) {
            return getPeripheralFromList(address, mConnectedPeripherals);
        }

        return null;
    }

    /**
     * Only the connected list counts here, which is what makes the command methods refuse
     * discovered and connecting peripherals.
     */
    private BleChickenPeripheral getConnectedPeripheral(@NonNull String address) {
        return getPeripheralFromList(address, mConnectedPeripherals);
    }

    private synchronized BleChickenPeripheral getPeripheral(BluetoothDevice device) {

        if (getPeripheralFromList(device, mDiscoveredPeripherals) != null) {
            return getPeripheralFromList(device, mDiscoveredPeripherals);
        }

        if (getPeripheralFromList(device, mConnectingPeripherals) != null) {
            return getPeripheralFromList(device, mConnectingPeripherals);
        }

        if (getPeripheralFromList(device, mConnectedPeripherals) != null) {
            return getPeripheralFromList(device, mConnectedPeripherals);
        }

        return null;
    }

    private synchronized BleChickenPeripheral getPeripheralFromList(BluetoothDevice device,
                                                                    ArrayList<BleChickenPeripheral> peripherals) {

        // Matches by address, not by object, so another BluetoothDevice instance for the same
        // hardware still finds the entry.
        if (device == null || peripherals == null || peripherals.isEmpty()) {
            return null;
        }

        for (BleChickenPeripheral p : peripherals) {
            if (p.getAddress().equals(device.getAddress())) {
                return p;
            }
        }

        return null;
    }

    private synchronized BleChickenPeripheral getPeripheralFromList(@NonNull String address,
                                                                    ArrayList<BleChickenPeripheral> peripherals) {

        if (peripherals == null || peripherals.isEmpty()) {
            return null;
        }

        for (BleChickenPeripheral p : peripherals) {
            if (p.getAddress().equals(address)) {
                return p;
            }
        }

        return null;
    }

    private void removePeripheralFromList(BleChickenPeripheral peripheral,
                                          ArrayList<BleChickenPeripheral> peripherals) {

        if (peripheral == null || peripherals == null || peripherals.isEmpty()) {
            return;
        }

        // ArrayList.remove(Object) removes the first element equal to peripheral and does nothing
        // when there is none.
        peripherals.remove(peripheral);
    }

    private synchronized void removePeripheralFromAllLists(BleChickenPeripheral peripheral) {

        removePeripheralFromList(peripheral, mDiscoveredPeripherals);
        removePeripheralFromList(peripheral, mConnectingPeripherals);
        removePeripheralFromList(peripheral, mConnectedPeripherals);
    }

    private void sortPeripheralsByRssi(@NonNull ArrayList<BleChickenPeripheral> peripherals) {

        if (peripherals.size() < 2) {
            return;
        }

        // Highest RSSI first: comparing (-70, -40) gives -40 - (-70) = 30, so -70 sorts after -40.
        // Collections.sort is stable, so equal values keep their order.
        Collections.sort(peripherals, (p1, p2) -> p2.getRssi() - p1.getRssi());
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // A missing extra reads as -1 and, like any state not listed below, is reported as
                // STATE_OFF.
                final int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

                // The handling is passed to Async.global instead of running inside onReceive.
                Async.global(() -> {
                    switch (btState) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            handleBleStateChanged(BluetoothAdapter.STATE_TURNING_ON);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            handleBleStateChanged(BluetoothAdapter.STATE_ON);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            handleBleStateChanged(BluetoothAdapter.STATE_TURNING_OFF);
                            break;
                        default:
                            handleBleStateChanged(BluetoothAdapter.STATE_OFF);
                            break;
                    }

                });
            }

            if (ACTION_LOCATION_PROVIDERS_CHANGED.equals(action)) {
                // needLocationOn is evaluated inside the task, with the context the receiver was
                // given.
                Async.global(() -> handleLocationNeedChanged(BleUtils.needLocationOn(context)));
            }
        }
    };


    /*=====================================
     * Class
     =====================================*/

    private class IgnoredPeripheral {

        /**
         * An inner class, so each entry keeps a reference to the manager. The lambda below reads
         * this field when it runs, after the constructor has assigned it.
         */
        MyTimer timer = null;
        @NonNull final String pAddress;
        final long ignoringMilli;
        @NonNull final IgnoredPeripheralTimeoutCallback callback;

        IgnoredPeripheral(@NonNull String address,
                          long ignoringMilli,
                          @NonNull IgnoredPeripheralTimeoutCallback timeoutCallback) {
            pAddress = address;
            this.ignoringMilli = ignoringMilli;
            this.callback = timeoutCallback;
            // When the task runs it cancels its own timer and then runs the callback, which from
            // ignorePeripheralConnection removes this entry through acceptPeripheralConnection.
            timer = new MyTimer(() -> {
                timer.cancel();
                callback.onTimeout();
                Log.d(TAG, "Timeout Ignoring peripheral connection: " + pAddress);
            }, ignoringMilli);
        }

    }

    /**
     * A single-method interface, so ignorePeripheralConnection can pass a lambda.
     */
    interface IgnoredPeripheralTimeoutCallback {
        void onTimeout();
    }

}
