/*
 * Pairs a chicken, then sends the app to the background by pausing and stopping the screen the
 * test built. It waits until the model no longer shows the chicken connected, which must be no
 * sooner than 30 s later. Bringing the screen back must connect the chicken again. tearDown
 * switches the phone off after the test, so its radio thread and resumed screens don't carry into
 * the next one.
 */
package jp.co.rensalio.chicken.domain.model;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class AppBackgroundModelTest {

    @After
    public void tearDown() throws Exception {
        TestPhone.switchOff();
    }

    /**
     * The app's timer runs on the wall clock (java.util.Timer), so this waits the 30 s out.
     */
    @Test(timeout = 90000)
    public void chickensAreLetGo30SecondsIntoTheBackgroundAndComeBackWithTheApp() throws Exception {
        TestPhone.switchOn();
        TestPhone.pair();
        ChickenModel chickens = Container.getInstance(RuntimeEnvironment.getApplication()).getChickenModel();
        // A bare Activity is enough, since only its lifecycle is needed to move the app between
        // foreground and background.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();

        long leftAt = System.currentTimeMillis();
        screen.pause().stop();
        TestPhone.await(() -> chickens.getChickens().getValue().get(0).getState() != ConnectionState.CONNECTED);
        // Measured from just before the pause, so a disconnect earlier than 30 s fails here.
        assertTrue(System.currentTimeMillis() - leftAt >= 30000);

        screen.start().resume();
        TestPhone.await(() -> chickens.getChickens().getValue().get(0).getState() == ConnectionState.CONNECTED);
    }
}
