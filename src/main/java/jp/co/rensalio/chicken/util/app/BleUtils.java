/*
 * Reports whether the device is ready for Bluetooth LE use: whether the adapter is switched on,
 * whether coarse location permission is granted, and, from Android 6.0, whether location services
 * are on. Each check reads current system state through the application context and keeps nothing.
 */
package jp.co.rensalio.chicken.util.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

public class BleUtils {
    public static boolean isBlePoweredOn(@NonNull Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing manager or adapter, as on a device without Bluetooth, counts as not powered
        // on.
        if (bluetoothManager == null || bluetoothManager.getAdapter() == null) return false;
        return (bluetoothManager.getAdapter().getState() == BluetoothAdapter.STATE_ON);
    }

    public static boolean isLocationGranted(@NonNull Context context) {
        return (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean needLocationOn(@NonNull Context context) {
        // Below Android 6.0 this is always false, so location state is checked only on 6.0 and
        // later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isLocationOn(context);
    }

    private static boolean isLocationOn(@NonNull Context context) {
        final LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        final boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either the GPS provider or the network provider being enabled is enough.
        return isGps || isNetwork;
    }
}
