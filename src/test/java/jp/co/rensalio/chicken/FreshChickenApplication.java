package jp.co.rensalio.chicken;

import org.robolectric.util.ReflectionHelpers;

import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.data.service.ble.dfu.BleDfuCentralManager;

/**
 * The app as a new process starts it. Robolectric keeps static fields from one test to the next,
 * so the Bluetooth managers, one per process, would still hold the Bluetooth objects of an earlier
 * test; they are dropped before the app starts.
 */
public class FreshChickenApplication extends ChickenApplication {

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(BleCentralManager.class, "mInstance", null);
        BleDfuCentralManager.mInstance = null;
        super.onCreate();
    }
}
