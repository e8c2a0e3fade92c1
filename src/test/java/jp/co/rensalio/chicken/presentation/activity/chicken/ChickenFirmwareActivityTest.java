/*
 * Runs firmware updates end to end through ChickenFirmwareActivity. A paired FakeChicken at raw
 * version 0x13 is offered the update and reconnects at 0x14 under the same uuid. A change to
 * another stored chicken must leave the screen's message alone. A device whose application was
 * erased is found through ChickenRecoveryFindActivity and restored. awaitCompleted is the shared
 * check that the screen finished and the device left DFU mode.
 */
package jp.co.rensalio.chicken.presentation.activity.chicken;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.co.rensalio.chicken.R;
import io.realm.Realm;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware update and recovery through the screen, the DFU library's own run and the stand-in
 * chicken's bootloader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ChickenFirmwareActivityTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one, so the device switched on for one update does
        // not carry into the next test.
        TestPhone.switchOff();
    }

    @Test(timeout = 120_000)
    public void pairedChickenAt13IsOfferedTheUpdateAndComesBackAt14() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeChicken device = TestPhone.switchOn();
        device.setVersionRaw(0x13);
        String uuid = TestPhone.pair().getUuid();

        ActivityController<ChickenFirmwareActivity> screen = Robolectric.buildActivity(ChickenFirmwareActivity.class,
                ChickenFirmwareActivity.createIntent(app, uuid)).setup();
        View start = screen.get().findViewById(R.id.btStartDfu);
        // The button's visibility changes after setup returns, so it is polled before the click.
        TestPhone.await(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        awaitCompleted(screen.get(), device, R.string.firmware_updated_title);
        // A completed update has already set RESULT_OK before the user taps finish.
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());

        screen.get().findViewById(R.id.btFinish).performClick();
        // The screen is fully torn down before the reconnection check, so that check sees the
        // model with no screen left.
        screen.pause().stop().destroy();
        Container container = Container.getInstance(app);
        // Passes only once the first chicken is CONNECTED and reports raw version 0x14, meaning
        // the device came back after the update.
        TestPhone.await(() -> {
            Chicken chicken = container.getChickenModel().getChickens().getValue().get(0);
            return chicken.getState() == ConnectionState.CONNECTED && chicken.getVersion().getVersionRaw() == 0x14;
        });
        // An unchanged uuid shows the update kept the same stored chicken rather than adding a new
        // one.
        assertEquals(uuid, container.getChickenModel().getChickens().getValue().get(0).getUuid());
    }

    @Test(timeout = 120_000)
    public void anotherChickensUpdateLeavesTheScreenOnItsOwnChicken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestPhone.switchOn().setVersionRaw(0x13);
        String uuid = TestPhone.pair().getUuid();
        try (Realm realm = Realm.getDefaultInstance()) {
            // A second chicken goes straight into Realm and the model is refreshed; the test later
            // takes index 1 and checks its uuid is not the paired one.
            new ChickenDataStore().create(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false), realm);
        }
        ChickenModel chickens = Container.getInstance(app).getChickenModel();
        chickens.refreshAll();

        ChickenFirmwareActivity screen = Robolectric.buildActivity(ChickenFirmwareActivity.class,
                ChickenFirmwareActivity.createIntent(app, uuid)).setup().get();
        View start = screen.findViewById(R.id.btStartDfu);
        TestPhone.await(() -> start.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.firmware_info_has_update_desc),
                ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
        Chicken other = chickens.getChickens().getValue().get(1).cloneSelf();
        assertNotEquals(uuid, other.getUuid());
        other.setName("Porch");
        // The other chicken is renamed and passed to update, and the looper is drained so any
        // reaction by the screen has run before the message is read again.
        chickens.update(other);
        shadowOf(Looper.getMainLooper()).idle();

        // The other chicken, stored without a battery reading, would bring the low-battery note.
        assertEquals(app.getString(R.string.firmware_info_has_update_desc),
                ((TextView) screen.findViewById(R.id.tvMessage)).getText().toString());
    }

    @Test(timeout = 120_000)
    public void recoveryFindsAChickenLeftInDfuModeAndCompletes() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        device.powerOff();
        // Erasing the application between power-off and power-on is meant to leave the device in
        // DFU mode for the recovery path to find.
        device.eraseApplication();
        device.powerOn();

        ActivityController<ChickenRecoveryFindActivity> find = Robolectric.buildActivity(ChickenRecoveryFindActivity.class).setup();
        View next = find.get().findViewById(R.id.tvOperationBtn);
        next.performClick(); // about recovery: it blinks
        next.performClick(); // blinking: find it
        next.performClick(); // find: finding
        Intent[] started = new Intent[1];
        // The started intent is kept in a one-slot array because a lambda may only capture
        // effectively final locals; it then opens the firmware screen.
        TestPhone.await(() -> (started[0] = shadowOf(find.get()).getNextStartedActivity()) != null);
        ActivityController<ChickenFirmwareActivity> screen = Robolectric.buildActivity(ChickenFirmwareActivity.class, started[0]).setup();
        screen.get().findViewById(R.id.btStartDfu).performClick();
        awaitCompleted(screen.get(), device, R.string.firmware_recovered_title);
        // Recovery must also end with the device at raw version 0x14.
        assertEquals(0x14, device.getVersionRaw());
    }

    /** The library's run reached its end on the screen, and the device runs its new application. */
    private static void awaitCompleted(Activity screen, FakeChicken device, int title) throws Exception {
        // The finish button's visibility marks the end of the run. After it, the title must be the
        // one passed in, progress must be 100, and the device must be out of DFU mode.
        View finish = screen.findViewById(R.id.btFinish);
        TestPhone.await(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(title), ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.pbProgress)).getProgress());
        assertFalse(device.isInDfuMode());
    }
}
