/*
 * Lazily created singleton that scans for DFU peripherals advertising one service UUID, connects
 * to the first whose device name is in a resource list, and notifies registered listeners on
 * connect and disconnect. scanAndConnect first builds the Bluetooth objects from a Context, then
 * starts a low-latency scan; an accepted scan result becomes mPeripheral and is connected. The
 * peripheral's connection callback stops scanning and notifies connected listeners, while a
 * disconnect of the tracked peripheral clears it, scans again and notifies disconnected listeners.
 * Listeners live in WeakHashMaps keyed by an owner object. cleanUp stops scanning and then
 * disconnects.
 */
package jp.co.rensalio.chicken.data.service.ble.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleConnectionCallback;

/**
 * DFUのCentral Manager
 */
public class BleDfuCentralManager {
    private static final String TAG = "BleDfuCentralManager";
    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    public static BleDfuCentralManager mInstance = null;

    /**
     * Dfu Peripheral
     */
    @Nullable
    private BleDfuPeripheral mPeripheral = null;
    /**
     * Set by the first accepted scan result; null before that, after disconnect(), and after the
     * tracked peripheral reports a disconnect.
     */
    @Nullable
    public BleDfuPeripheral getPeripheral() {
        return mPeripheral;
    }

    /**
     * Callbacks
     */
    private final WeakHashMap<Object, BleDfuPeripheralConnectionCallback> mConnectedCallbacks = new WeakHashMap<>();
    /**
     * Both maps hold callbacks by owner with weak keys, so an owner has at most one callback per
     * event, registering again replaces it, and entries disappear once the owner is garbage
     * collected.
     */
    private final WeakHashMap<Object, BleDfuPeripheralConnectionCallback> mDisconnectedCallbacks = new WeakHashMap<>();

    /**
     * Getter
     */
    @NonNull
    public static BleDfuCentralManager getInstance() {
        if (mInstance == null) {
            Log.i(TAG, "Init BleDfuCentralManager --");
            mInstance = new BleDfuCentralManager();
        }

        return mInstance;
    }

    /**
     * 後処理
     */
    public void cleanUp() {
        // Scanning stops before disconnecting; otherwise a scan result arriving once mPeripheral
        // is null could create and connect a new peripheral.
        Log.v(TAG, "Clean Up");
        cancelConnection();
        disconnect();
    }

    /**
     * イベントのセット
     */
    public void onConnectedFor(@NonNull Object forObject, @NonNull BleDfuPeripheralConnectionCallback callback) {
        // A second call with the same owner overwrites its earlier callback.
        this.mConnectedCallbacks.put(forObject, callback);
    }
    public void offConnectedFor(@NonNull Object forObject) {
        this.mConnectedCallbacks.remove(forObject);
    }

    public void onDisconnectedFor(@NonNull Object forObject, @NonNull BleDfuPeripheralConnectionCallback callback) {
        this.mDisconnectedCallbacks.put(forObject, callback);
    }
    public void offDisconnectedFor(@NonNull Object forObject) {
        this.mDisconnectedCallbacks.remove(forObject);
    }

    public void offAllEventsFor(@NonNull Object forObject) {
        this.mConnectedCallbacks.remove(forObject);
        this.mDisconnectedCallbacks.remove(forObject);
    }
    /**
     * Removes the callbacks of every owner, not only one.
     */
    public void offAllEvents() {
        this.mConnectedCallbacks.clear();
        this.mDisconnectedCallbacks.clear();
    }

    /**
     * イベントの処理
     */
    private void handleConnected(@NonNull BleDfuPeripheral peripheral) {
        // The map is iterated directly in unspecified order, so a callback must not call the
        // on/off methods of this manager from inside onPeripheral.
        for (BleDfuPeripheralConnectionCallback callback: this.mConnectedCallbacks.values()) {
            callback.onPeripheral(peripheral);
        }
    }
    private void handleDisconnected(@NonNull BleDfuPeripheral peripheral) {
        for (BleDfuPeripheralConnectionCallback callback: this.mDisconnectedCallbacks.values()) {
            callback.onPeripheral(peripheral);
        }
    }

    /**
     * Setup Ble
     */
    @Nullable
    private BluetoothManager mBluetoothManager = null;
    @Nullable
    private BluetoothAdapter mBluetoothAdapter = null;
    @Nullable
    private BluetoothLeScanner mBluetoothLeScanner = null;
    @Nullable
    private ScanCallback mScanCallback = null;
    @Nullable
    private String[] mPeripheralNames = null;
    private boolean mIsScanning = false;
    @Nullable
    private Context mContext = null;

    private void setUpIfNeeded(@NonNull Context context) {
        // The context is replaced on every call and is the one later handed to peripheral.connect.
        mContext = context;

        // Each object is created once and kept; later calls only fill in what is still null.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager)(context.getSystemService(Context.BLUETOOTH_SERVICE));
        }
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (mBluetoothLeScanner == null) {
            // getBluetoothLeScanner returns null while Bluetooth is off; it stays null here, scan
            // then starts nothing, and a later scanAndConnect tries again.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }
        if (mScanCallback == null) {
            mScanCallback = initCallbacks();
        }
        if (mPeripheralNames == null) {
            // Names are loaded once, from the first context passed in.
            mPeripheralNames = context.getResources().getStringArray(R.array.dfu_peripheral_names);
        }
    }

    /**
     * Scan
     */
    public void scanAndConnect(@NonNull Context context) {
        Log.d(TAG, "Scan And Connect DFU");
        // Setup must come first because scan needs the scanner and the scan callback.
        setUpIfNeeded(context);
        scan();
    }

    private void scan() {
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter.Builder builder = new ScanFilter.Builder();
        // The system filters by advertised service UUID; the name check is done afterwards in
        // onScanResult.
        builder.setServiceUuid(ParcelUuid.fromString(DfuGatt.ADVERTISING_UUID));
        filters.add(builder.build());

        ScanSettings.Builder settingsBuilder = new ScanSettings.Builder();
        settingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        ScanSettings settings = settingsBuilder.build();

        mIsScanning = true;
        // With no scanner nothing is started.
        if (mBluetoothLeScanner != null)
            mBluetoothLeScanner.startScan(filters, settings, mScanCallback);
    }

    /**
     * Connect
     */
    private void connect(@NonNull BleDfuPeripheral peripheral) {
        // When the adapter is not STATE_ON nothing connects, yet mPeripheral stays set, so further
        // scan results create no peripheral until it is cleared.
        if (!isBlePoweredOn()) return;
        peripheral.connect(mContext);
    }

    /**
     * Cancel connection
     * Scanを停止する
     */
    public void cancelConnection() {
        Log.v(TAG, "Cancel Connection");
        mIsScanning = false;
        // stopScan must get the same ScanCallback instance passed to startScan, which identifies
        // the scan to stop.
        if (mBluetoothLeScanner != null) mBluetoothLeScanner.stopScan(mScanCallback);
    }

    /**
     * Disconnect
     */
    public void disconnect() {
        Log.v(TAG, "Disconnect");

        // mPeripheral is cleared here, so the peripheral's own onDisconnected sees null and
        // returns: no rescan and no disconnected listeners for a disconnect started this way.
        if (mPeripheral != null) {
            mPeripheral.disconnect();
            mPeripheral = null;
        }
    }

    /**
     * Is Ble Powered On?
     * @return True if ble was powered on.
     */
    public boolean isBlePoweredOn() {
        // False until setUpIfNeeded has run, since the adapter is still null.
        return mBluetoothAdapter != null &&
                mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    /**
     * Callbacks Init
     * @return Scan callback
     */
    private ScanCallback initCallbacks(){
        return new ScanCallback() {

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                if (result == null || result.getDevice() == null) return;

                BluetoothDevice blePeripheral = result.getDevice();
                if (!isAcceptablePeripheral(blePeripheral)) {
                    Log.v(TAG, "Ignored Peripheral: " + blePeripheral.getAddress());
                    return;
                }
                Log.d(TAG, "Did discovered peripheral: " + blePeripheral + ", RSSI: " + result.getRssi());

                // Only the first accepted result while nothing is tracked is used; later matches
                // are ignored until mPeripheral is cleared.
                if (mPeripheral == null) {
                    mPeripheral = initPeripheral(blePeripheral, result.getRssi());
                    connect(mPeripheral);
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // This code comes back when startScan is called while the same scan is still
                // running, for example after repeated scanAndConnect calls.
                if (errorCode == SCAN_FAILED_ALREADY_STARTED) {
                    Log.d(TAG, "Try to scan, but central is already scanning");
                } else {
                    Log.e(TAG, "Scan failed code: " + errorCode);
                }
            }
        };
    }

    /**
     * 接続対象のPeripheralかどうか
     * @param peripheral BluetoothDevice
     * @return Is acceptable peripheral?
     */
    private boolean isAcceptablePeripheral(@NonNull BluetoothDevice peripheral) {
        // Without loaded names every device is rejected.
        String[] acceptableNames = mPeripheralNames;
        if (acceptableNames == null)
            return false;

        for (String acceptableName: acceptableNames) {
            // TextUtils.equals matches a null device name only against a null entry, so an unnamed
            // device is rejected by non-null name entries.
            if (TextUtils.equals(peripheral.getName(), acceptableName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Peripheral Init
     */
    @NonNull
    private BleDfuPeripheral initPeripheral(@NonNull BluetoothDevice bluetoothDevice, int rssi) {
        final BleDfuPeripheral peripheral = new BleDfuPeripheral(bluetoothDevice, rssi);
        peripheral.setConnectionCallback(new BleConnectionCallback() {
            @Override
            public void onConnected() {
                Log.d(TAG, "On Connected P");
                // Tracks this peripheral again if mPeripheral was cleared while the connection was
                // still pending.
                if (mPeripheral == null) mPeripheral = peripheral;
                // Once connected, scanning stops so no further devices are picked up.
                cancelConnection();
                BleDfuCentralManager.this.handleConnected(peripheral);
            }

            @Override
            public void onDisconnected() {
                // Ignores disconnects from a peripheral other than the tracked one, compared by
                // address, and any that arrive after disconnect() cleared it.
                if (mPeripheral == null || !mPeripheral.getAddress().equals(peripheral.getAddress())) return;
                Log.d(TAG, "On Disconnected P");
                // Must be cleared before scanning, because onScanResult only accepts a device
                // while mPeripheral is null.
                mPeripheral = null;
                BleDfuCentralManager.this.scan();
                BleDfuCentralManager.this.handleDisconnected(peripheral);
            }
        });
        return peripheral;
    }
}
