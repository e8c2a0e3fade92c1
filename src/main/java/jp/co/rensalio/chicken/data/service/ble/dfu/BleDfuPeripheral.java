package jp.co.rensalio.chicken.data.service.ble.dfu;

import android.bluetooth.BluetoothDevice;

import jp.co.rensalio.chicken.data.service.ble.core.BleCorePeripheral;

/**
 * DFU-specific BleCorePeripheral built from a scanned device and RSSI; only this package
 * constructs it.
 */
public class BleDfuPeripheral extends BleCorePeripheral {
    BleDfuPeripheral(BluetoothDevice bluetoothDevice, int rssi) {
        super(bluetoothDevice, rssi);
    }
}
