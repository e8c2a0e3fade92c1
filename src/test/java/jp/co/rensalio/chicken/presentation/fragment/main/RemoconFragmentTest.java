/*
 * Checks that remote-control commands reach a paired device. The first test drives the page
 * through taps on the open and close buttons and polls the device's last action. The second calls
 * RemoconModel directly: it starts an open, sends a close 500 ms later, and times how long the
 * close takes to clear.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.model.RemoconModel;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class RemoconFragmentTest {

    @After
    public void tearDown() throws Exception {
        // Switches the device off after every test, including failed ones.
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    public void openAndCloseOnTheRemoteControlPageReachTheChicken() throws Exception {
        FakeChicken device = TestPhone.switchOn();
        TestPhone.pair();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), MainActivity.PAGE_REMOCON)).setup().get();

        TestPhone.tap(main.findViewById(R.id.ivOpen));
        // The device's action is compared with the enum ordinal, so this check depends on the
        // declaration order of ActionType.
        TestPhone.poll(() -> device.getAction() == ActionType.OPEN.ordinal());
        TestPhone.tap(main.findViewById(R.id.ivClose));
        TestPhone.poll(() -> device.getAction() == ActionType.CLOSE.ordinal());
    }

    @Test(timeout = 60000)
    public void aCloseSentWhileTheChickenIsStillOpeningLastsItsWholeRunningTime() throws Exception {
        TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();
        Container c = Container.getInstance(RuntimeEnvironment.getApplication());
        // The bound at the end treats this as seconds: 3 gives the 3000 ms that the close must
        // last.
        chicken.setRunningDuration(3);
        // The chicken with its new duration is written back through the model before any command
        // is sent.
        c.getChickenModel()._update(chicken);
        RemoconModel remocon = c.getRemoconModel();
        List<String> uuids = Collections.singletonList(chicken.getUuid());

        remocon.open(uuids);
        // Sends the close 500 ms into the opening, while the chicken is still running.
        Thread.sleep(500);
        // The timestamp is taken before close() is called, so the measured time also covers the
        // call itself.
        long closed = System.currentTimeMillis();
        remocon.close(uuids);
        // The closing list empties once the close has finished.
        TestPhone.poll(() -> remocon.getClosingChickens().getValue().isEmpty());

        // At least the full 3 s must pass, not the rest of the time left after the 500 ms already
        // spent opening.
        assertTrue(System.currentTimeMillis() - closed >= 3000);
    }
}
