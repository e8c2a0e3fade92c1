package jp.co.rensalio.chicken.presentation.activity.chicken;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.rensalio.chicken.FreshChickenApplication;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.util.app.Container;
import jp.co.rensalio.chicken.util.lib.Async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Firmware update and recovery through the screen, the DFU library's own run and the stand-in
 * chicken's bootloader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = FreshChickenApplication.class)
public class ChickenFirmwareActivityTest {

    private Application mApp;
    private FakeChicken mChicken;

    @Before
    public void switchOn() {
        mApp = RuntimeEnvironment.getApplication();
        TestPhone.switchOnBluetoothAndLocation(mApp);
        mChicken = new FakeChicken(mApp, "C0:FF:EE:00:0D:F0");
    }

    @After
    public void powerOff() {
        mChicken.powerOff();
    }

    @Test(timeout = 120_000)
    public void pairedChickenAt13IsOfferedTheUpdateAndComesBackAt14() throws Exception {
        mChicken.setVersionRaw(0x13);
        mChicken.powerOn();
        Container container = Container.getInstance(mApp);
        Async.global(() -> container.getChickenConnectionModel().connectNew());
        await(() -> chicken(container) != null && chicken(container).getState() == ConnectionState.CONNECTED);
        String uuid = chicken(container).getUuid();

        ActivityController<ChickenFirmwareActivity> screen = Robolectric.buildActivity(ChickenFirmwareActivity.class,
                ChickenFirmwareActivity.createIntent(mApp, uuid)).setup();
        View start = screen.get().findViewById(R.id.btStartDfu);
        await(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        awaitCompleted(screen.get(), R.string.firmware_updated_title);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());

        screen.get().findViewById(R.id.btFinish).performClick();
        screen.pause().stop().destroy();
        await(() -> chicken(container).getState() == ConnectionState.CONNECTED && chicken(container).getVersion().getVersionRaw() == 0x14);
        assertEquals(uuid, chicken(container).getUuid());
    }

    @Test(timeout = 120_000)
    public void recoveryFindsAChickenLeftInDfuModeAndCompletes() throws Exception {
        mChicken.eraseApplication();
        mChicken.powerOn();

        ActivityController<ChickenRecoveryFindActivity> find = Robolectric.buildActivity(ChickenRecoveryFindActivity.class).setup();
        View next = find.get().findViewById(R.id.tvOperationBtn);
        for (int i = 0; i < 3; i++) { // about recovery, blinking, find: then finding
            next.performClick();
            TestPhone.tick(mApp);
        }
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(find.get()).getNextStartedActivity()) != null);
        ActivityController<ChickenFirmwareActivity> screen = Robolectric.buildActivity(ChickenFirmwareActivity.class, started[0]).setup();
        screen.get().findViewById(R.id.btStartDfu).performClick();
        awaitCompleted(screen.get(), R.string.firmware_recovered_title);

        await(() -> !mChicken.isInDfuMode());
        assertEquals(0x14, mChicken.getVersionRaw());
    }

    private void awaitCompleted(Activity screen, int title) throws Exception {
        View finish = screen.findViewById(R.id.btFinish);
        await(() -> finish.getVisibility() == View.VISIBLE);
        assertEquals(mApp.getString(title), ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.pbProgress)).getProgress());
        assertFalse(mChicken.isInDfuMode());
    }

    private static Chicken chicken(Container container) {
        List<Chicken> chickens = container.getChickenModel().getChickens().getValue();
        return chickens.isEmpty() ? null : chickens.get(0);
    }

    private void await(BooleanSupplier condition) throws Exception {
        TestPhone.await(mApp, condition);
    }
}
