package jp.co.rensalio.chicken;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.rensalio.chicken.stubs.StartedServices;

import static org.robolectric.Shadows.shadowOf;

/** The phone the app runs on in a test: its settings, and time passing on it. */
public final class TestPhone {

    /** Bluetooth and location on, and the location permission the scans need granted. */
    public static void switchOnBluetoothAndLocation(Application app) {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Runs the main looper and the services the app started until the condition holds. */
    public static void await(Application app, BooleanSupplier condition) throws Exception {
        while (!condition.getAsBoolean()) {
            tick(app);
        }
    }

    public static void tick(Application app) throws Exception {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        StartedServices.run(app);
    }

    private TestPhone() {
    }
}
