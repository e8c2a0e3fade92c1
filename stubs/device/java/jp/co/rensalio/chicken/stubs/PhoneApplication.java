package jp.co.rensalio.chicken.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.location.LocationManager;

import org.robolectric.util.ReflectionHelpers;


import jp.co.rensalio.chicken.ChickenApplication;
import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.data.service.ble.dfu.BleDfuCentralManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app started on a phone (under Robolectric) whose Bluetooth and location are on. Robolectric
 * starts the application again for every test in one JVM, so the Bluetooth managers an earlier
 * start left behind, still holding that start's application, are let go first.
 */
public class PhoneApplication extends ChickenApplication {

    @Override
    public void onCreate() {
        BleCentralManager earlier = BleCentralManager.getInstance();
        earlier.offAllEvents();
        // cleanUp also cancels its polling timer, which would restart that manager's scan.
        earlier.cleanUp();
        ReflectionHelpers.setStaticField(BleCentralManager.class, "mInstance", null);
        BleDfuCentralManager.mInstance = null;

        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf((LocationManager) getSystemService(LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        super.onCreate();
    }
}
