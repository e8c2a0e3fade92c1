/*
 * Wraps one Bluetooth LE device as a GATT client. connect opens the link, and a single
 * BluetoothGattCallback from initGattCallbacks stores the GATT handle, runs service discovery and
 * subscribeAll, then reports onConnected or onDisconnected. read, write and subscribe each check
 * the location permission and the handle, and keep at most one pending request of their kind in a
 * callback field; the matching GATT response frees that field before it delivers the result or the
 * error mapped by checkError. Incoming values go to an optional public listener and, during
 * receiveData or receiveChunks, to an internal listener that collects chunks until a set byte
 * count is reached.
 */
package jp.co.rensalio.chicken.data.service.ble.core;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.annimon.stream.Stream;
import com.google.common.primitives.Bytes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import jp.co.rensalio.chicken.data.service.ble.Gatt;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleConnectionCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleIndicateAllBytesCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleIndicateAllChunksCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleIndicateCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleIndicateProgressCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleReadCallback;
import jp.co.rensalio.chicken.data.service.ble.core.callback.BleWriteCallback;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceNotConnectedException;
import jp.co.rensalio.chicken.domain.exception.standard.DevicePermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.DeviceWorkingInProgressException;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.LocationPermissionException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.exception.standard.UnexpectedException;
import jp.co.rensalio.chicken.util.app.BleUtils;
import jp.co.rensalio.chicken.util.app.ByteUtils;

public class BleCorePeripheral {

    private static final String TAG = "BleCorePeripheral";

    /**
     * Status value that checkError reports as DeviceNotConnectedException instead of a permission
     * or unexpected error.
     */
    private static final int GATT_TIMEOUT_OR_SOMETHING = 133;

    private BluetoothDevice mDevice;
    /**
     * Filled in by onConnectionStateChange rather than by connect, and set to null by disconnect;
     * every request throws DeviceNotConnectedException while it is null.
     */
    @Nullable
    private BluetoothGatt mGatt = null;
    /**
     * Read from the device once in the constructor; setDevice does not change it.
     */
    private String mAddress;

    private int mRssi;

    // ---- callbacks ----
    @Nullable
    private Context mContext = null;
    /**
     * Receives onConnected after discovery and subscribeAll succeed, and onDisconnected on each
     * disconnected state; when it is null those events are only logged.
     */
    @Nullable
    private BleConnectionCallback mConnectionCallback = null;
    /**
     * Built on first need and then reused for later connections, so all GATT events for this
     * peripheral reach the same handler object.
     */
    @Nullable
    private BluetoothGattCallback mGattCallback = null;
    /**
     * Pending read, write and subscribe callbacks: a non-null value means a request of that kind
     * is in flight, and new requests of that kind are refused until the response handler frees it.
     */
    @Nullable
    private BleReadCallback mReadCallback = null;
    @Nullable
    private BleWriteCallback mWriteCallback = null;
    /**
     * Public listener for every incoming notification or indication, set through onIndicated; it
     * is independent of any receive.
     */
    @Nullable
    private BleIndicateCallback mIndicateCallback = null;
    /**
     * Armed by the private receiveChunks while a receive is running; for each incoming value it is
     * invoked after the public listener.
     */
    @Nullable
    private BleIndicateCallback mInternalIndicateCallback = null;
    @Nullable
    private BleCallback mSubscribeCallback = null;
    /**
     * Chunks collected so far in the current receive. They are trimmed on arrival, so their
     * combined length never exceeds mReceiveTotalLen.
     */
    @NonNull
    private ArrayList<byte[]> mReceivedChunks = new ArrayList<>();
    /**
     * Byte count that completes the current receive; cancelReceiving resets it to zero.
     */
    private int mReceiveTotalLen = 0;
    @Nullable
    private BleIndicateProgressCallback mReceiveProgressCallback = null;
    /**
     * A single receiveData or receiveChunks call sets only one of the two completion callbacks;
     * finishReceivingAllChunks invokes whichever of them is non-null.
     */
    @Nullable
    private BleIndicateAllBytesCallback mReceiveAllBytesCallback = null;
    @Nullable
    private BleIndicateAllChunksCallback mReceiveAllChunksCallback = null;

    // ---- getters/setters ----
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public void setDevice(BluetoothDevice device) {
        mDevice = device;
    }

    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getRssi() {
        return mRssi;
    }

    public void setRssi(int rssi) {
        mRssi = rssi;
    }

    // ---- Constructors ----
    public BleCorePeripheral(BluetoothDevice device, int rssi) {
        // The address is read here, so device must not be null.
        mDevice = device;
        mAddress = mDevice.getAddress();
        mRssi = rssi;
    }

    /**
     * As written it reports success at once, so onConnected follows service discovery directly.
     * Because it is protected, a subclass can override it to subscribe characteristics before the
     * connection is reported; failure then drops the link.
     */
    protected void subscribeAll(@NonNull BleCallback callback) {
        callback.onSucceeded();
    }

    /**
     * Stores the context used by the permission checks in read, write and subscribe, and connects
     * with autoConnect false, so one direct attempt is made. The handle returned by connectGatt is
     * not kept; mGatt is set when onConnectionStateChange fires.
     */
    public void connect(@NonNull Context context) {
        mContext = context;
        if (null == mGattCallback) {
            mGattCallback = initGattCallbacks();
        }
        mDevice.connectGatt(context, false, mGattCallback);
    }

    /**
     * Closes and disconnects the handle, then clears it and every pending callback. Later requests
     * fail with DeviceNotConnectedException, and a response that still arrives finds no callback
     * and is only logged. A second call only logs a warning.
     */
    public void disconnect() {
        if (mGatt != null) {
            mGatt.close();
            mGatt.disconnect();
            mGatt = null;
            clearRequestCallbacks();
            Log.i(TAG, "Request Disconnect P: " + mDevice.getAddress());
        } else {
            Log.w(TAG, "Request Disconnect P: " + mDevice.getAddress() + ", but GATT is already null.");
        }
    }

    public void setConnectionCallback(BleConnectionCallback connectionCallback) {
        mConnectionCallback = connectionCallback;
    }

    // ------- GATT Read -------
    public void read(@NonNull String serviceUuid, @NonNull String characteristicUuid,
                     @NonNull BleReadCallback callback) {
        // Every check throws inside this try, so the caller learns of each failure, including a
        // refused request, through onReadFailed rather than through a thrown exception. Exceptions
        // other than InternalException are wrapped in UnexpectedException.
        try {
            Log.v(TAG, "Try to Read Value From Charact: " + characteristicUuid);
            // The context is set only by connect, so before the first connect every request fails
            // here with LocationPermissionException.
            if (!isLocationGranted(mContext)) {
                throw new LocationPermissionException();
            }
            if (mGatt == null) {
                throw new DeviceNotConnectedException();
            }
            // Only one read may be pending; the slot is freed in onCharacteristicRead, or at once
            // when the stack refuses the request.
            if (mReadCallback != null) {
                // reading now, can not accept new request
                throw new DeviceWorkingInProgressException();
            }
            if (null == mGattCallback) {
                mGattCallback = initGattCallbacks();
            }

            // getService returns null for a service the device does not have, and the chained call
            // then throws NullPointerException. That exception, or the IllegalArgumentException
            // from a malformed UUID string, reaches the generic catch and is reported as
            // UnexpectedException.
            BluetoothGattCharacteristic target = mGatt.getService(UUID.fromString(serviceUuid))
                    .getCharacteristic(UUID.fromString(characteristicUuid));

            // The slot is taken before the request is issued, so a fast response already finds its
            // callback.
            mReadCallback = callback;
            Log.v(TAG, "Read Characteristic Begin on thread: " + Thread.currentThread());
            final boolean success = mGatt.readCharacteristic(target);
            // false means the stack did not queue the read, so no response will come. The slot is
            // freed here; otherwise every later read would be refused as in progress.
            if (!success) {
                Log.e(TAG, String.format("%s : %s", mGatt.getDevice().getAddress(),
                        "Read Characteristic Failed"));
                mReadCallback = null;
                throw new ProgramException();
            }
            Log.i(TAG, "Read with Callback : " + mGattCallback);

        } catch (InternalException e) {
            Log.e(TAG, "Read Characteristic failed: " + e);
            callback.onReadFailed(e);
        } catch (Exception e) {
            Log.e(TAG, "Read Characteristic failed: " + e);
            callback.onReadFailed(new UnexpectedException(e));
        }
    }

    // ------- GATT Write -------
    public void write(@NonNull String serviceUuid, @NonNull String characteristicUuid,
                      @NonNull byte[] value, @Nullable BleWriteCallback callback) {
        // Follows the same pattern as read, but with a null callback every failure is only logged.
        try {
            Log.v(TAG, "Try to Write Value To Charact: " + characteristicUuid + ", with bytes: "
                      + ByteUtils.pretty(value));
            if (!isLocationGranted(mContext)) {
                throw new LocationPermissionException();
            }
            if (mGatt == null) {
                throw new DeviceNotConnectedException();
            }
            if (mWriteCallback != null) {
                // writing now, can not accept new request.
                throw new DeviceWorkingInProgressException();
            }
            if (null == mGattCallback) {
                mGattCallback = initGattCallbacks();
            }

            BluetoothGattCharacteristic target = mGatt.getService(UUID.fromString(serviceUuid))
                    .getCharacteristic(UUID.fromString(characteristicUuid));

            // The value is stored on the characteristic object, and writeCharacteristic then sends
            // the value it holds.
            target.setValue(value);
            // A null callback selects a write without response. mWriteCallback then stays null, so
            // the next write is accepted at once, and any onCharacteristicWrite that still arrives
            // is only logged. With a callback, the acknowledged default write type is used and
            // completion arrives in onCharacteristicWrite.
            if (null == callback) {
                target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            } else {
                target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            }
            mWriteCallback = callback;
            final boolean success = mGatt.writeCharacteristic(target);
            if (!success) {
                Log.e(TAG, String.format("%s : %s", mGatt.getDevice().getAddress(),
                        "Write Characteristic Failed"));
                mWriteCallback = null;
                throw new ProgramException();
            }
        } catch (InternalException e) {
            Log.e(TAG, "Write Characteristic failed: " + e);
            if (callback != null) {
                callback.onWriteFailed(e);
            }
        } catch (Exception e) {
            Log.e(TAG, "Write Characteristic failed: " + e);
            if (callback != null) {
                callback.onWriteFailed(new UnexpectedException(e));
            }
        }
    }

    // ------- GATT Indicate -------
    public void onIndicated(@Nullable BleIndicateCallback callback) {
        // Replaces the public listener; null stops delivery to it but not to a receive in
        // progress. Nothing is subscribed here, so values arrive only for characteristics already
        // enabled through subscribe.
        mIndicateCallback = callback;
    }

    // ------- GATT Subscribe -------
    protected void subscribe(@NonNull String serviceUuid, @NonNull String characteristicUuid,
                           boolean asNotification,
                           @NonNull BleCallback callback) {
        // Enabling takes two steps. setCharacteristicNotification makes the local stack deliver
        // the characteristic's values, and the descriptor write asks the device to start sending
        // them; the outcome is reported when onDescriptorWrite answers.
        try {
            Log.v(TAG, "Try to Subscribe From Charact: " + characteristicUuid);
            if (!isLocationGranted(mContext)) {
                throw new LocationPermissionException();
            }
            if (null == mGatt) {
                throw new DeviceNotConnectedException();
            }
            if (mSubscribeCallback != null) {
                // subscribing now, can not accept new request
                throw new DeviceWorkingInProgressException();
            }
            if (null == mGattCallback) {
                mGattCallback = initGattCallbacks();
            }

            final BluetoothGattCharacteristic target = mGatt.getService(UUID.fromString(serviceUuid))
                    .getCharacteristic(UUID.fromString(characteristicUuid));
            mGatt.setCharacteristicNotification(target, true);

            // Client Characteristic Configuration descriptor
            BluetoothGattDescriptor descriptor = target.getDescriptor(
                    UUID.fromString(Gatt.DESCRIPTOR_UUID));
            // asNotification selects unacknowledged notifications; otherwise indications are
            // enabled, which the device sends with acknowledgement.
            if (asNotification) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            }

            // A second subscribe started before onDescriptorWrite answers this one fails with
            // DeviceWorkingInProgressException, so several subscriptions have to be chained
            // through their callbacks.
            mSubscribeCallback = callback;

            final boolean success = mGatt.writeDescriptor(descriptor);
            if (!success) {
                Log.e(TAG, String.format("%s : %s", mGatt.getDevice().getAddress(),
                        "Subscribe Characteristic Failed"));
                mSubscribeCallback = null;
                throw new ProgramException();
            }

        } catch (InternalException e) {
            Log.e(TAG, "Subscribe Characteristic failed: " + e);
            callback.onFailed(e);
        } catch (Exception e) {
            Log.e(TAG, "Subscribe Characteristic failed: " + e);
            callback.onFailed(new UnexpectedException(e));
        }
    }

    // ------ Application utilities (just for BleCore or interface Param) ------

    /**
     * Receive all bytes data, without progress callback
     *
     * @param totalLen total receiving length should be known before calling
     * @param callback all received bytes callback
     */
    public void receiveData(int totalLen, @NonNull BleIndicateAllBytesCallback callback) {
        receiveData(totalLen, null, callback);
    }

    /**
     * Receive all bytes data, with progress callback
     *
     * @param totalLen total receiving length should be known before calling
     * @param progress current and total len progress callback
     * @param callback all received bytes callback
     */
    public void receiveData(int totalLen, @Nullable BleIndicateProgressCallback progress,
                            @NonNull BleIndicateAllBytesCallback callback) {

        // A receive counts as busy while chunks are held or any receive callback is set. The new
        // request is refused through its own callback, and the current receive goes on untouched.
        if (isInReadingOrIndicatingProgress()) {
            Log.v(TAG, "Already Receiving");
            callback.onFailed(new DeviceWorkingInProgressException());
            return;
        }

        mReceivedChunks.clear();
        mReceiveTotalLen = totalLen;
        mReceiveProgressCallback = progress;
        mReceiveAllBytesCallback = callback;

        // No GATT request is sent here. The data must arrive as notifications or indications from
        // a characteristic already subscribed, and only values that arrive after this call are
        // counted.
        receiveChunks();
    }

    /**
     * Receive all chunks data, without progress callback
     *
     * @param totalLen total receiving length should be known before calling
     * @param callback all received chunks callback
     */
    public void receiveChunks(int totalLen, @NonNull BleIndicateAllChunksCallback callback) {
        receiveChunks(totalLen, null, callback);
    }

    /**
     * Receive all chunks data, with progress callback
     *
     * @param totalLen total receiving length should be known before calling
     * @param progress current and total len progress callback
     * @param callback all received chunks callback
     */
    public void receiveChunks(int totalLen, @Nullable BleIndicateProgressCallback progress,
                              @NonNull BleIndicateAllChunksCallback callback) {

        if (isInReadingOrIndicatingProgress()) {
            Log.v(TAG, "Already Receiving");
            callback.onFailed(new DeviceWorkingInProgressException());
            return;
        }

        mReceivedChunks.clear();
        mReceiveTotalLen = totalLen;
        mReceiveProgressCallback = progress;
        mReceiveAllChunksCallback = callback;

        receiveChunks();
    }

    /**
     * Resets every receive field and disarms the internal listener, which makes
     * isInReadingOrIndicatingProgress false again. The cancelled receive's completion callbacks
     * are not invoked, and the public listener from onIndicated is kept.
     */
    public void cancelReceiving() {
        mReceivedChunks.clear();
        mReceiveTotalLen = 0;
        mReceiveProgressCallback = null;
        mReceiveAllBytesCallback = null;
        mReceiveAllChunksCallback = null;
        mInternalIndicateCallback = null;
    }

    /**
     * Drops the pending read, write and subscribe callbacks and the public listener without
     * invoking them, then cancels any receive.
     */
    public void clearRequestCallbacks() {
        mReadCallback = null;
        mWriteCallback = null;
        mSubscribeCallback = null;
        mIndicateCallback = null;
        cancelReceiving();
    }

    // ---- privates ----
    private boolean isLocationGranted(@Nullable Context context) {
        if (null == context) {
            Log.w(TAG, "Check isLocationGranted but Context is null");
            return false;
        }
        return BleUtils.isLocationGranted(context);
    }

    /**
     * True while chunks are held or any progress or completion callback is set; the internal
     * listener field itself is not part of the test.
     */
    private boolean isInReadingOrIndicatingProgress() {
        return !(mReceivedChunks.isEmpty()
                 && null == mReceiveProgressCallback
                 && null == mReceiveAllChunksCallback
                 && null == mReceiveAllBytesCallback);
    }

    /**
     * Arms the internal listener that onCharacteristicChanged calls with each value. Each value is
     * trimmed, appended and summed, and the progress callback sees the running total. When the
     * total equals mReceiveTotalLen, the listener disarms itself and finishes the receive. Example
     * with a target of 10 and incoming values of 4 bytes: totals 4 and 8 only report progress,
     * then the third value is cut to 2 bytes and the total of 10 completes the receive.
     */
    private void receiveChunks() {

        mInternalIndicateCallback = value -> {
            // Trim too much received data
            byte[] trimmedData = trimReceivedData(value);
            mReceivedChunks.add(trimmedData);
            int totalLen = getReceivedTotalLen();
            Log.d(TAG, String.format("Received chunks : %d / %d", totalLen, mReceiveTotalLen));
            if (null != mReceiveProgressCallback) {
                mReceiveProgressCallback.onProgress(totalLen, mReceiveTotalLen);
            }
            // Trimming keeps the total from passing the target, so an exact match is enough to
            // detect completion.
            if (totalLen == mReceiveTotalLen) {
                // all data received
                Log.i(TAG, "Received all chunks completed");
                mInternalIndicateCallback = null;
                // A copy is passed because cancelReceiving clears mReceivedChunks before the
                // chunks callback runs.
                finishReceivingAllChunks(new ArrayList<>(mReceivedChunks));
            }
        };
    }

    /**
     * Returns the value unchanged when it fits within the target. Otherwise it returns a copy of
     * only the leading bytes that reach the target. Example: with 8 bytes held and a target of 10,
     * a 4-byte value gives totalLen 12 and removingLen 2, so a 2-byte copy is returned.
     */
    private byte[] trimReceivedData(byte[] value) {
        int totalLen = getReceivedTotalLen() + value.length;
        if (totalLen <= mReceiveTotalLen) { // simply received
            return value;
        } else { // receiving too much data
            int removingLen = totalLen - mReceiveTotalLen;
            return Arrays.copyOf(value, value.length - removingLen);
        }
    }

    /**
     * Sums the chunk lengths again on each call, so the cost of each incoming value grows with the
     * number of chunks already held.
     */
    private int getReceivedTotalLen() {
        return Stream.of(mReceivedChunks)
                .map(chunk -> chunk.length)
                .reduce(0, (sum, length) -> sum + length);
    }

    private void finishReceivingAllChunks(@NonNull ArrayList<byte[]> chunks) {
        // Concatenates the chunks in arrival order, starting from an empty array, so an empty list
        // gives a zero-length result.
        byte[] allBytes = Stream.of(chunks)
                .reduce(new byte[0], Bytes::concat);
        // clear all cache before callback
        BleIndicateAllBytesCallback allBytesCallback = mReceiveAllBytesCallback;
        BleIndicateAllChunksCallback allChunksCallback = mReceiveAllChunksCallback;
        // The callbacks are held in locals and the state is reset first, so a completion callback
        // can start a new receive without being refused as already receiving.
        cancelReceiving();
        if (allBytesCallback != null) {
            allBytesCallback.onReceivedAll(allBytes);
        }
        if (allChunksCallback != null) {
            allChunksCallback.onReceivedAll(chunks);
        }
    }

    // ---- others ----
    private BluetoothGattCallback initGattCallbacks() {
        // Every request result and incoming value for this peripheral arrives through the one
        // object returned here. Each response handler takes its pending callback and frees the
        // slot before it invokes that callback.
        return new BluetoothGattCallback() {

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // This is where mGatt gets its value after connect. It is overwritten on each
                // state change, including disconnection.
                BleCorePeripheral.this.mGatt = gatt;

                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // The connection is not reported yet; onConnected waits for
                        // onServicesDiscovered and subscribeAll.
                        Log.d(TAG, "Conencted GATT: " + gatt);
                        // start discovering Service
                        gatt.discoverServices();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        Log.d(TAG, "Disconencted GATT: " + gatt);
                        // Only the loss is reported here. Pending request callbacks stay set until
                        // disconnect or clearRequestCallbacks clears them.
                        if (null != mConnectionCallback) {
                            mConnectionCallback.onDisconnected();
                        } else {
                            Log.e(TAG, "    but, Missing mConnectionCallback");
                        }
                        break;
                    default:
                        Log.d(TAG, "Other connection GATT: " + gatt + ", state: " + newState);
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);
                Log.d(TAG, "Discovered Services GATT: " + gatt);

                // onConnected fires only after the discovery and subscribeAll succeed. If either
                // fails, the link is dropped, so mConnectionCallback hears onDisconnected instead.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    gatt.disconnect();
                    return;
                }
                BleCorePeripheral.this.subscribeAll(new BleCallback() {
                    @Override
                    public void onSucceeded() {
                        Log.i(TAG, "Peripheral Connection Completed: " + gatt.getDevice().getAddress());
                        if (null != mConnectionCallback) {
                            mConnectionCallback.onConnected();
                        } else {
                            Log.e(TAG, "    but, Missing mConnectionCallback");
                        }
                    }

                    @Override
                    public void onFailed(@NonNull InternalException e) {
                        Log.e(TAG, "Peripheral Subscribe Failed: " + e);
                        gatt.disconnect();
                    }
                });
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                if (null == mReadCallback) {
                    Log.e(TAG, "Unexpected Read Response (callback is null).");
                    return;
                }
                // The slot is freed before the callback runs, so the callback can issue the next
                // read at once.
                BleReadCallback callback = mReadCallback;
                mReadCallback = null; // remove callback before invoke it
                try {
                    // A non-success status becomes the exception chosen by checkError; a null
                    // characteristic or value is reported as UnexpectedException.
                    checkError(status);
                    if (null == characteristic || null == characteristic.getValue()) {
                        throw new UnexpectedException();
                    }
                    Log.i(TAG, gatt.getDevice().getAddress() + " >> On Read: "
                               + ByteUtils.pretty(characteristic.getValue()));
                    callback.onRead(characteristic.getValue());
                } catch (InternalException e) {
                    callback.onReadFailed(e);
                } catch (RuntimeException e) {
                    callback.onReadFailed(new ProgramException(e));
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                if (null == mWriteCallback) {
                    Log.e(TAG, "Unexpected Write Response (callback is null).");
                    return;
                }
                // Same handling as the read response: the slot is freed first, and a failed status
                // or a RuntimeException from onWrote ends in onWriteFailed.
                BleWriteCallback callback = mWriteCallback;
                mWriteCallback = null;
                try {
                    Log.i(TAG, gatt.getDevice().getAddress() + " >> On Write");
                    checkError(status);
                    callback.onWrote();
                } catch (InternalException e) {
                    callback.onWriteFailed(e);
                } catch (RuntimeException e) {
                    callback.onWriteFailed(new ProgramException(e));
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                // Values that arrive with neither listener set are logged and dropped.
                if (null == mIndicateCallback && null == mInternalIndicateCallback) {
                    Log.e(TAG, "Unexpected Indicate Response (callbacks are null).");
                    return;
                }
                byte[] value = characteristic.getValue();
                Log.i(TAG, gatt.getDevice().getAddress() + " >> On Indicate: " + ByteUtils.pretty(value));
                // The internal listener is read before the public one runs. The value still
                // reaches the receive that was active when it arrived, even if the public listener
                // cancels or restarts receiving.
                BleIndicateCallback callback = mInternalIndicateCallback;
                if (null != mIndicateCallback) {
                    mIndicateCallback.onIndicated(value);
                }
                if (null != callback) {
                    callback.onIndicated(value);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                          int status) {
                super.onDescriptorWrite(gatt, descriptor, status);
                if (null == mSubscribeCallback) {
                    Log.e(TAG, "Unexpected Subscribe Response (callback is null).");
                    return;
                }
                Log.i(TAG, gatt.getDevice().getAddress() + " >> On Subscribe changed");
                // Any descriptor write answers the pending subscribe, since subscribe is the only
                // method in this class that writes a descriptor.
                BleCallback callback = mSubscribeCallback;
                mSubscribeCallback = null;
                try {
                    checkError(status);
                    callback.onSucceeded();
                } catch (InternalException e) {
                    callback.onFailed(e);
                } catch (RuntimeException e) {
                    callback.onFailed(new ProgramException(e));
                }
            }
        };
    }

    /**
     * Returns normally only for GATT_SUCCESS. The status held by GATT_TIMEOUT_OR_SOMETHING becomes
     * DeviceNotConnectedException. Each named status listed below becomes
     * DevicePermissionException with the status name as its message, and any other value becomes
     * UnexpectedException carrying the number.
     */
    private void checkError(int status) throws InternalException {
        if (status != BluetoothGatt.GATT_SUCCESS) {

            // Status 133 is not a named GATT status; treat it as a connection error
            if (status == GATT_TIMEOUT_OR_SOMETHING) {
                Log.w(TAG, "UNEXPECTED GATT STATUS: " + status + ", It might be connection error");
                throw new DeviceNotConnectedException();
            }

            switch (status) {
                case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                    Log.w(TAG, "GATT_READ_NOT_PERMITTED");
                    throw new DevicePermissionException("GATT_READ_NOT_PERMITTED");
                case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                    Log.w(TAG, "GATT_WRITE_NOT_PERMITTED");
                    throw new DevicePermissionException("GATT_WRITE_NOT_PERMITTED");
                case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                    Log.w(TAG, "GATT_INSUFFICIENT_AUTHENTICATION");
                    throw new DevicePermissionException("GATT_INSUFFICIENT_AUTHENTICATION");
                case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                    Log.w(TAG, "GATT_REQUEST_NOT_SUPPORTED");
                    throw new DevicePermissionException("GATT_REQUEST_NOT_SUPPORTED");
                case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                    Log.w(TAG, "GATT_INSUFFICIENT_ENCRYPTION");
                    throw new DevicePermissionException("GATT_INSUFFICIENT_ENCRYPTION");
                case BluetoothGatt.GATT_INVALID_OFFSET:
                    Log.w(TAG, "GATT_INVALID_OFFSET");
                    throw new DevicePermissionException("GATT_INVALID_OFFSET");
                case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                    Log.w(TAG, "GATT_INVALID_ATTRIBUTE_LENGTH");
                    throw new DevicePermissionException("GATT_INVALID_ATTRIBUTE_LENGTH");
                case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                    Log.w(TAG, "GATT_CONNECTION_CONGESTED");
                    throw new DevicePermissionException("GATT_CONNECTION_CONGESTED");
                case BluetoothGatt.GATT_FAILURE:
                    Log.w(TAG, "GATT_FAILURE");
                    throw new DevicePermissionException("GATT_FAILURE");
                default:
                    Log.e(TAG, "UNEXPECTED GATT STATUS: " + status);
                    throw new UnexpectedException("UNEXPECTED GATT STATUS: " + status);
            }
        } else {
            Log.v(TAG, "GATT_SUCCESS");
        }
    }
}
