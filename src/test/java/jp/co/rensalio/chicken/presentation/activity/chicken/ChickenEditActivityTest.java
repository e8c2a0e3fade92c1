/*
 * Exercises ChickenEditActivity and the duration-and-movement screen it opens, against the
 * ChickenModel taken from the Container. Renaming and the refused settings use a chicken that is
 * only stored in Realm. The settings changes and deletion use a FakeChicken that TestPhone
 * switches on and pairs. Each test waits on asynchronous work through TestPhone.await under its
 * timeout, and tearDown switches the phone off afterwards.
 */
package jp.co.rensalio.chicken.presentation.activity.chicken;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.realm.Realm;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ChickenEditActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The model the assertions read; storedChicken refreshes it after writing to Realm so its list
     * holds the new record.
     */
    private final ChickenModel mChickens = Container.getInstance(mApp).getChickenModel();

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one, so a device switched on in one test does not
        // carry into the next.
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    public void renameRefusesAnEmptyNameAndStoresANewOne() throws Exception {
        ChickenEditActivity activity = open(storedChicken());
        activity.findViewById(R.id.llName).performClick();
        // Advances the main looper's clock by 250 ms, not just its ready tasks, so work posted
        // with a delay up to that long runs before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.etText);

        name.setText("");
        shadowOf(Looper.getMainLooper()).idle();
        // An empty name must disable the positive button and show the error text; the idle above
        // lets whatever the text change posted run before these checks.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tvError).getVisibility());

        name.setText("Kitchen");
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Success is read back from storage, not from the dialog, so the new name must really have
        // been saved.
        TestPhone.await(() -> "Kitchen".equals(TestPhone.storedChicken().getName()));
    }

    @Test(timeout = 60000)
    public void runningTimeAndPowerReachTheChicken() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();
        // The edit screen is opened only after the model reports the chicken CONNECTED, since an
        // unconnected chicken's settings are refused, as the third test shows.
        TestPhone.await(() -> mChickens.getChickens().getValue().get(0).getState() == ConnectionState.CONNECTED);
        ChickenEditActivity edit = open(chicken.getUuid());
        edit.findViewById(R.id.llMoveTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The running-time row should start the duration-and-movement screen. Robolectric does not
        // launch started activities itself, so the intent is replayed into a new activity.
        Intent started = shadowOf(edit).getNextStartedActivity();
        ChickenEditDurationAndMovementActivity activity = Robolectric.buildActivity(ChickenEditDurationAndMovementActivity.class, started).setup().get();
        AtomicInteger saved = new AtomicInteger();
        // Counts emissions of the model's updated stream so the two changes can be told apart: the
        // duration save brings it to 1, the power change to 2.
        mChickens.getUpdated().subscribe(c -> saved.incrementAndGet());

        EditText seconds = activity.findViewById(R.id.etSecond);
        seconds.setText("120");
        // IME_ACTION_DONE commits the typed 120 seconds; the device itself must then report a
        // duration of 120.
        seconds.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestPhone.await(() -> saved.get() == 1);
        assertEquals(120, device.getDuration());

        activity.findViewById(R.id.tvPower).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Spinner position 1 must reach the device as movement level 2; the expected raw value
        // comes from ChickenMovement.fromLevel(2).
        TestPhone.await(() -> saved.get() == 2);
        assertEquals(ChickenMovement.fromLevel(2).getRawValue(), device.getMovementRaw());
    }

    @Test(timeout = 60000)
    public void theSettingsOfAChickenNotConnectedAreRefused() {
        ChickenEditActivity activity = open(storedChicken());
        activity.findViewById(R.id.llMoveTime).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No activity is started, and the snackbar shows the not-connected title for a chicken
        // that was stored but never connected.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.error_device_not_connected_title),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test(timeout = 60000)
    public void deleteForgetsTheChickenAndDropsItsLink() throws Exception {
        TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();
        BluetoothManager manager = (BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE);
        // Waits on the Bluetooth manager's GATT list rather than the model, so the final check can
        // see the link go away at that same layer.
        TestPhone.await(() -> !manager.getConnectedDevices(BluetoothProfile.GATT).isEmpty());
        ChickenEditActivity activity = open(chicken.getUuid());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivPositive).performClick();

        TestPhone.await(activity::isFinishing);
        // Deleting must remove the Realm record as well as finish the screen.
        assertNull(TestPhone.storedChicken());
        TestPhone.await(() -> manager.getConnectedDevices(BluetoothProfile.GATT).isEmpty());
    }

    /**
     * Builds the edit screen for one chicken's uuid and drains the main looper so its start-up
     * work has run before any view is touched.
     */
    private ChickenEditActivity open(String uuid) {
        ChickenEditActivity activity = Robolectric.buildActivity(ChickenEditActivity.class,
                ChickenEditActivity.createIntent(mApp, uuid)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A chicken stored but never connected.
     */
    private String storedChicken() {
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false), realm);
        }
        // Realm was written directly, so the model is refreshed. The uuid is read from its first
        // entry, which is this chicken only while nothing else is stored.
        mChickens.refreshAll();
        return mChickens.getChickens().getValue().get(0).getUuid();
    }
}
