/*
 * Checks the firmware-update offer on the tutorial's connected step. The offer has to appear with
 * its own texts when an update is reported, and go away once the firmware screen returns
 * RESULT_OK. The first test pushes the update flag directly into the view model without any
 * device. The second switches a device on with a given version and lets the app reach the offer by
 * connecting.
 */
package jp.co.rensalio.chicken.presentation.fragment.tutorial;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenFirmwareActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.stubs.PhoneApplication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class TutorialConnectedFragmentTest {

    @After
    public void tearDown() throws Exception {
        // Switches the device off after every test, including failed ones.
        TestPhone.switchOff();
    }

    @Test(timeout = 60_000)
    public void anUpdateFoundOnceTheScreenIsShownIsOfferedWithItsDescription() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, TutorialActivity.createIntent(app, 0)).setup().get();
        // Jumps directly to the connected step with no device switched on.
        tutorial.nextStep(TutorialActivity.STEP_CONNECTED);
        TestPhone.await(() -> tutorial.findViewById(R.id.tvText2) != null);
        // Before any update is reported, the second text is empty.
        assertEquals("", ((TextView) tutorial.findViewById(R.id.tvText2)).getText().toString());

        // Pushes true into the view model's update flag, as if a check had found an update.
        tutorial.getViewModel().isNeedFirmwareUpdate().onNext(true);
        // tvLater becoming visible is the sign that the offer is showing. Its texts are checked
        // after this point.
        TestPhone.await(() -> tutorial.findViewById(R.id.tvLater).isShown());

        assertEquals(app.getString(R.string.label_firmware_found),
                ((TextView) tutorial.findViewById(R.id.tvText2)).getText().toString());
        assertEquals(app.getString(R.string.tutorial_firmware_update_action),
                ((TextView) tutorial.findViewById(R.id.tvNext)).getText().toString());
    }

    @Test(timeout = 60_000)
    public void theUpdateIsNoLongerOfferedOnceTheFirmwareScreenReportsItDone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device is given this raw version before the tutorial opens, and this test depends on
        // it leading to an update offer.
        TestPhone.switchOn().setVersionRaw(0x13);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, TutorialActivity.createIntent(app, 0)).setup().get();
        // Starting at the connecting step makes the app connect and read the device itself,
        // instead of being told about an update.
        tutorial.nextStep(TutorialActivity.STEP_CONNECTING);
        TestPhone.await(() -> tutorial.findViewById(R.id.tvLater) != null && tutorial.findViewById(R.id.tvLater).isShown());
        TextView next = tutorial.findViewById(R.id.tvNext);
        assertEquals(app.getString(R.string.tutorial_firmware_update_action), next.getText().toString());

        next.performClick();
        // The firmware screen is started for a result, and its intent is taken to check the target
        // class.
        Intent update = shadowOf(tutorial).getNextStartedActivityForResult().intent;
        assertEquals(ChickenFirmwareActivity.class.getName(), update.getComponent().getClassName());
        // Returning RESULT_OK through the same intent tells the tutorial that the update is done.
        shadowOf(tutorial).receiveResult(update, Activity.RESULT_OK, null);
        TestPhone.await(() -> !tutorial.findViewById(R.id.tvLater).isShown());

        // The same TextView reference is read again, because the button is changed in place back
        // to the plain next label.
        assertEquals(app.getString(R.string.next), next.getText().toString());
        // INVISIBLE rather than GONE, so the hidden button still keeps its space in the layout.
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tvLater).getVisibility());
    }
}
