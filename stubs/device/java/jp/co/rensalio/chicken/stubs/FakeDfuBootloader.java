package jp.co.rensalio.chicken.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.google.common.primitives.Bytes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.IntConsumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the chicken's DFU bootloader: the legacy DFU service (00001530) as the device
 * answers it in DFU mode, on the device's radio thread. GATT clients share the one link. The
 * control point (00001531, notifications) takes start, init packet, packet receipts, receive
 * image, validate and activate-and-reset; the packet characteristic (00001532) takes the image
 * sizes, the init packet and the image. Only an application update is taken. Receiving an image
 * erases the application; validation checks the image against the init packet's size and CRC,
 * and activation resets the device into the new application, at the version the init packet
 * names.
 */
class FakeDfuBootloader {

    private static final String TAG = "FakeDfuBootloader";

    private static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    private static final UUID CONTROL_POINT = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    private static final UUID PACKET = UUID.fromString("00001532-1212-EFDE-1523-785FEABCD123");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int OP_START = 0x01;
    private static final int OP_INIT = 0x02;
    private static final int OP_RECEIVE = 0x03;
    private static final int OP_VALIDATE = 0x04;
    private static final int OP_ACTIVATE = 0x05;
    private static final int OP_RESET = 0x06;
    private static final int OP_RECEIPT_REQUEST = 0x08;
    private static final int OP_RESPONSE = 0x10;
    private static final int OP_RECEIPT = 0x11;

    private static final int SUCCESS = 1;
    private static final int INVALID_STATE = 2;
    private static final int NOT_SUPPORTED = 3;
    private static final int DATA_SIZE = 4;
    private static final int CRC_ERROR = 5;

    private static final int TYPE_APPLICATION = 4;
    /** Device type, revision, application version, soft device count and one soft device, CRC. */
    private static final int INIT_PACKET_SIZE = 14;
    /** What the device answers reaches the phone a connection interval later. */
    private static final long CONNECTION_INTERVAL_MILLI = 30L;

    private final String mAddress;
    private final ScheduledExecutorService mRadio;
    private final IntConsumer mOnActivated;

    /** Each client's own callback; a client may disconnect on its own thread. */
    private final Map<BluetoothGatt, BluetoothGattCallback> mClients = new ConcurrentHashMap<>();
    private final Set<BluetoothGatt> mSubscribed = new HashSet<>();
    private final List<byte[]> mOutbox = new ArrayList<>();

    private boolean mApplicationValid = true;
    /** What the packet characteristic takes next: OP_START (sizes), OP_INIT, OP_RECEIVE, or 0. */
    private int mExpecting = 0;
    private int mUploadMode = 0;
    private int mImageSize = 0;
    private final ByteArrayOutputStream mInit = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mImage = new ByteArrayOutputStream();
    private int mReceiptInterval = 0;
    private int mPacketsSinceReceipt = 0;
    private boolean mValidated = false;

    /**
     * @param onActivated told, on the radio thread, the version of the application activated
     */
    FakeDfuBootloader(String address, ScheduledExecutorService radio, IntConsumer onActivated) {
        mAddress = address;
        mRadio = radio;
        mOnActivated = onActivated;
    }

    /**
     * False once an image transfer has begun, until a validated image is activated: the device
     * then starts in the bootloader.
     */
    boolean isApplicationValid() {
        return mApplicationValid;
    }

    /** An update cut off midway leaves no application behind. */
    void eraseApplication() {
        mApplicationValid = false;
    }

    /**
     * Whether a client holds the link. Clients that closed their side are let go; when the last
     * one goes, the transfer starts over.
     */
    boolean isLinked() {
        mClients.keySet().removeIf(gatt -> !shadowOf(gatt).isConnected());
        mSubscribed.retainAll(mClients.keySet());
        if (mClients.isEmpty()) restart();
        return !mClients.isEmpty();
    }

    /** A GATT client connects. */
    void link(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService dfu = new BluetoothGattService(DFU_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic controlPoint = new BluetoothGattCharacteristic(CONTROL_POINT,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        controlPoint.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        dfu.addCharacteristic(controlPoint);
        dfu.addCharacteristic(new BluetoothGattCharacteristic(PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(dfu);
        shadow.allowCharacteristicNotification(controlPoint);
        mClients.put(gatt, shadow.getGattCallback());
        shadow.setGattCallback(new Wire());
        shadow.notifyConnection(mAddress);
        Log.i(TAG, mAddress + " connected in DFU mode");
    }

    /** The device resets or powers off: every client loses the link. */
    void drop() {
        for (BluetoothGatt gatt : new ArrayList<>(mClients.keySet())) {
            if (shadowOf(gatt).isConnected()) shadowOf(gatt).notifyDisconnection(mAddress);
        }
        mClients.clear();
        mSubscribed.clear();
        restart();
    }

    private void restart() {
        mExpecting = 0;
        mReceiptInterval = 0;
        mValidated = false;
    }

    // ////////////////////////////////////////////
    // * Legacy DFU
    // ////////////////////////////////////////////
    private int write(UUID uuid, byte[] value) {
        if (CONTROL_POINT.equals(uuid)) return control(value);
        if (PACKET.equals(uuid)) {
            packet(value);
            return BluetoothGatt.GATT_SUCCESS;
        }
        return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
    }

    private int control(byte[] value) {
        switch (value[0]) {
            case OP_START: // the image sizes follow on the packet characteristic
                mUploadMode = value.length > 1 ? value[1] : TYPE_APPLICATION;
                mExpecting = OP_START;
                break;
            case OP_INIT:
                if (value.length > 1 && value[1] == 0) {
                    mInit.reset();
                    mExpecting = OP_INIT;
                } else {
                    mExpecting = 0;
                    respond(OP_INIT, mInit.size() == INIT_PACKET_SIZE ? SUCCESS : INVALID_STATE);
                }
                break;
            case OP_RECEIPT_REQUEST:
                mReceiptInterval = (value[1] & 0xff) | (value[2] & 0xff) << 8;
                break;
            case OP_RECEIVE:
                mApplicationValid = false;
                mValidated = false;
                mImage.reset();
                mPacketsSinceReceipt = 0;
                mExpecting = OP_RECEIVE;
                break;
            case OP_VALIDATE:
                byte[] init = mInit.toByteArray();
                mValidated = init.length == INIT_PACKET_SIZE && mImage.size() == mImageSize
                        && crc16(mImage.toByteArray()) == ((init[12] & 0xff) | (init[13] & 0xff) << 8);
                respond(OP_VALIDATE, mValidated ? SUCCESS : CRC_ERROR);
                break;
            case OP_ACTIVATE:
                if (!mValidated) {
                    respond(OP_ACTIVATE, INVALID_STATE);
                    break;
                }
                // Resets once the client has the write response.
                int version = ByteBuffer.wrap(mInit.toByteArray(), 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                mRadio.execute(() -> {
                    mApplicationValid = true;
                    drop();
                    Log.i(TAG, mAddress + " activated the application " + Integer.toHexString(version));
                    mOnActivated.accept(version);
                });
                break;
            case OP_RESET:
                mRadio.execute(this::drop);
                break;
            default:
                return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
        }
        return BluetoothGatt.GATT_SUCCESS;
    }

    private void packet(byte[] value) {
        if (mExpecting == OP_START && value.length == 12) {
            ByteBuffer sizes = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            int softDevice = sizes.getInt();
            int bootloader = sizes.getInt();
            mImageSize = sizes.getInt();
            boolean application = mUploadMode == TYPE_APPLICATION && softDevice == 0 && bootloader == 0;
            mExpecting = 0;
            respond(OP_START, application && mImageSize > 0 && mImageSize % 4 == 0 ? SUCCESS : NOT_SUPPORTED);
        } else if (mExpecting == OP_INIT) {
            mInit.write(value, 0, value.length);
        } else if (mExpecting == OP_RECEIVE) {
            mImage.write(value, 0, value.length);
            if (mReceiptInterval > 0 && ++mPacketsSinceReceipt == mReceiptInterval) {
                mPacketsSinceReceipt = 0;
                notifyClients(Bytes.concat(new byte[]{OP_RECEIPT},
                        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(mImage.size()).array()));
            }
            if (mImage.size() >= mImageSize) {
                mExpecting = 0;
                respond(OP_RECEIVE, mImage.size() == mImageSize ? SUCCESS : DATA_SIZE);
            }
        }
    }

    private void respond(int opCode, int status) {
        notifyClients(new byte[]{OP_RESPONSE, (byte) opCode, (byte) status});
    }

    /** Queued: the notifications go out after the write is answered. */
    private void notifyClients(byte[] value) {
        mOutbox.add(value);
    }

    private void flush() {
        List<byte[]> outbox = new ArrayList<>(mOutbox);
        mOutbox.clear();
        for (byte[] value : outbox) {
            later(() -> {
                for (BluetoothGatt gatt : new ArrayList<>(mSubscribed)) {
                    BluetoothGattCharacteristic ch = gatt.getService(DFU_SERVICE).getCharacteristic(CONTROL_POINT);
                    ch.setValue(value);
                    mClients.get(gatt).onCharacteristicChanged(gatt, ch, value);
                }
            });
        }
    }

    private void later(Runnable answer) {
        mRadio.schedule(answer, CONNECTION_INTERVAL_MILLI, TimeUnit.MILLISECONDS);
    }

    /** CRC-16-CCITT from 0xFFFF, as the init packet carries it. */
    private static int crc16(byte[] data) {
        int crc = 0xffff;
        for (byte b : data) {
            crc = (crc >>> 8 | crc << 8) & 0xffff;
            crc ^= b & 0xff;
            crc ^= (crc & 0xff) >> 4;
            crc ^= (crc << 12) & 0xffff;
            crc ^= ((crc & 0xff) << 5) & 0xffff;
        }
        return crc;
    }

    /**
     * Stands between a client's shadow GATT and its callback: every request is answered on the
     * radio thread.
     */
    private class Wire extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothGattCallback client = mClients.get(gatt);
            if (client != null) client.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mRadio.execute(() -> {
                if (mClients.containsKey(gatt)) mClients.get(gatt).onServicesDiscovered(gatt, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            boolean on = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> {
                if (!mClients.containsKey(gatt)) return;
                if (on) mSubscribed.add(gatt); else mSubscribed.remove(gatt);
                mClients.get(gatt).onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            byte[] value = ch.getValue().clone();
            Runnable answer = () -> {
                if (!mClients.containsKey(gatt)) return;
                int result = write(ch.getUuid(), value);
                mClients.get(gatt).onCharacteristicWrite(gatt, ch, result);
                flush();
            };
            // A write without response is done once the phone has sent it; a request waits for the
            // device's answer.
            if (PACKET.equals(ch.getUuid())) mRadio.execute(answer); else later(answer);
        }
    }
}
