/*
 * Drives the app's connection handling against a FakeChicken switched on through TestPhone,
 * checking both what the device ends up holding and what ChickenModel shows. All but the last test
 * pair first through TestPhone.pair. They then change the stored chicken, the device's power or
 * the shadowed GATT write result, and wait with TestPhone.await, which also runs the main looper
 * and the started services. tearDown switches the phone off after every test, so the device's
 * radio thread and any resumed screen do not reach into the next one.
 */
package jp.co.rensalio.chicken.domain.model;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.realm.Realm;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.realm_object.ChickenObject;
import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.SharingValue;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ChickenConnectionModelTest {

    @After
    public void tearDown() throws Exception {
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    public void pairingRegistersTheAppsTokenOnTheChickenAndSetsItsClock() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();

        assertTrue(device.isPaired());
        // The token the app stored for the chicken is the one the device now holds.
        assertArrayEquals(chicken.getToken(), device.getToken());
        assertArrayEquals(chicken.getId(), device.getId());
        // The clock's first byte must be today's weekday in WeekDay's raw form, so pairing wrote
        // the phone's current time.
        assertEquals(WeekDay.fromDateTime(System.currentTimeMillis()).getRawValue(), device.getClock()[0]);
    }

    @Test(timeout = 60000)
    public void aChickenRefusesTheLoginOfAWrongTokenAndTheAppMarksIt() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.beginTransaction();
            // Writes 16 zero bytes straight into the stored chicken, so the next login uses a
            // token the device never got.
            realm.where(ChickenObject.class).findFirst().setToken(new byte[16]);
            realm.commitTransaction();
        }
        // Power-cycling drops the link, so the app must connect and log in again.
        device.powerOff();
        device.powerOn();

        ChickenModel chickens = Container.getInstance(RuntimeEnvironment.getApplication()).getChickenModel();
        TestPhone.await(() -> chickens.getChickens().getValue().get(0).getState() == ConnectionState.CONNECTION_ERROR);
        // The device still holds the token from pairing, so the refused login left it unchanged.
        assertArrayEquals(chicken.getToken(), device.getToken());
    }

    @Test(timeout = 60000)
    public void aSharedChickenWhoseIdWasTakenGetsItsNewIdWhenItConnects() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        TestPhone.pair();
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        ChickenModel chickens = container.getChickenModel();
        SharingModel sharing = container.getSharingModel();
        List<String> codes = new ArrayList<>();
        List<SharingValue> applied = new ArrayList<>();
        // Plain lists, and codes.get(0) is read straight after generateEncryptedString, so the
        // test counts on generated having emitted by then.
        sharing.getGenerated().subscribe(codes::add);
        sharing.getApplied().subscribe(applied::add);
        sharing.generateEncryptedString(Collections.singletonList(chickens.getChickens().getValue().get(0).getUuid()));
        device.powerOff();
        // Waits for the disconnect, so the chicken is not connected while this phone's data is
        // cleared.
        TestPhone.await(() -> chickens.getChickens().getValue().get(0).getState() != ConnectionState.CONNECTED);
        // Another phone: one of its own chickens has that id, and the chicken comes to it by the code.
        chickens._cleanUp();
        try (Realm realm = Realm.getDefaultInstance()) {
            // A chicken of this phone's own, stored directly with the device's id and a zero
            // token, so the shared chicken applied next conflicts with it.
            new ChickenDataStore().create(new Chicken(device.getId(), "Mine", 0, new byte[16], false), realm);
        }
        // Makes the model load the chicken written straight to the store.
        chickens.refreshAll();
        sharing.applyEncryptedString(codes.get(0));
        // The uuid the shared chicken got on this phone, used below to find it among the two
        // chickens.
        String copyUuid = applied.get(0).getChickens().get(0).getUuid();
        // A CopyOnWriteArrayList, so additions from the reconnected stream and await's reads on
        // the test thread can overlap.
        List<Chicken> connected = new CopyOnWriteArrayList<>();
        container.getChickenConnectionModel().getReconnected().subscribe(connected::add);

        device.powerOn();
        container.getChickenConnectionModel().reconnect();
        TestPhone.await(() -> !connected.isEmpty());
        Chicken copy = stored(chickens, copyUuid);
        // After the reconnect, the copy must be connected at the device's address, with no
        // conflicted id left, and must carry the id the device now reports.
        assertEquals(ConnectionState.CONNECTED, copy.getState());
        assertEquals(TestPhone.ADDRESS, copy.getPAddress());
        assertNull(copy.getConflictedId());
        assertArrayEquals(copy.getId(), device.getId());
    }

    @Test(timeout = 60000)
    public void aReversedChickenStillShowsItsSideAfterItReconnects() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        TestPhone.pair();
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        ChickenModel chickens = container.getChickenModel();
        // LEFT with reversed set, so the side written to the device is flipped.
        Chicken edited = chickens.getChickens().getValue().get(0).cloneSelf();
        edited.setPosition(ChickenPosition.LEFT);
        edited.setReversed(true);
        chickens.update(edited);
        // With reversal on, LEFT in the app is RIGHT on the device.
        assertEquals(ChickenPosition.RIGHT.getRawValue(), device.getPositionRaw());

        List<Chicken> reconnected = new CopyOnWriteArrayList<>();
        container.getChickenConnectionModel().getReconnected().subscribe(reconnected::add);
        device.powerOff();
        device.powerOn();
        TestPhone.await(() -> !reconnected.isEmpty());
        // After the reconnect, the model must still show LEFT rather than the device's RIGHT.
        assertEquals(ChickenPosition.LEFT, chickens.getChickens().getValue().get(0).getPosition());
    }

    @Test(timeout = 60000)
    public void aWriteThePhoneRefusedDoesNotHoldUpTheNextOne() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        TestPhone.pair();
        ChickenModel chickens = Container.getInstance(RuntimeEnvironment.getApplication()).getChickenModel();
        // The shadow of the one live GATT connection, whose write result the test sets next.
        ShadowBluetoothGatt gatt = shadowOf(BleCentralManager.getInstance().getConnectedPeripherals().get(0).getGatt());
        Chicken edited = chickens.getChickens().getValue().get(0).cloneSelf();
        edited.setRunningDuration(30);

        // The phone refuses this write, so the device's duration stays at its earlier 50.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        chickens.update(edited);
        assertEquals(50, device.getDuration());
        // The same update again, now accepted: 30 arriving shows the refused write did not hold up
        // the next one.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        chickens.update(edited);
        assertEquals(30, device.getDuration());
    }

    @Test(timeout = 60000)
    public void theAppStillStopsLookingForChickensAfterLocationWasTurnedOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // No chicken is switched on here, only the permission granted, so connectNew finds nothing
        // and keeps scanning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Container container = Container.getInstance(app);
        ChickenConnectionModel connection = container.getChickenConnectionModel();
        ShadowBluetoothLeScanner scanner = shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter().getBluetoothLeScanner());
        connection.connectNew();
        // Waits until the scan is running before location goes off.
        TestPhone.await(() -> !scanner.getActiveScans().isEmpty());

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers off plus the broadcast below is how the app sees location turned off.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Waits until the BLE state model asks for location to be turned on, so stopConnecting
        // runs in that state.
        TestPhone.await(() -> container.getBleStateModel().isLocationOnNeeded().getValue());
        connection.stopConnecting();

        // Stopping must still end the scan that started while location was on.
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    /**
     * Finds a chicken in the model by uuid; an AssertionError makes a missing one read as a test
     * failure.
     */
    private static Chicken stored(ChickenModel chickens, String uuid) {
        for (Chicken chicken : chickens.getChickens().getValue()) {
            if (chicken.getUuid().equals(uuid)) return chicken;
        }
        throw new AssertionError("No chicken " + uuid);
    }
}
