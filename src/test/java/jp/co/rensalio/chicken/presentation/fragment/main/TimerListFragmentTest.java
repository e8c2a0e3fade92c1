/*
 * Checks the timer page on the main screen. One test checks that a timer's switch removes the
 * timer from the device and puts it back, and that the stored state follows. Two tests check the
 * movement help dialog that appears for a connected chicken, and that its OK opens the chicken's
 * movement page, also after the main screen is recreated. The class has no shared @Config, so each
 * test sets PhoneApplication itself. Every test polls with TestPhone.await, because the device,
 * the model and the list all update asynchronously.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.model.ChickenTimerModel;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.TimeReference;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditActivity;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;
import jp.co.rensalio.chicken.util.app.MyDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimerListFragmentTest {

    @After
    public void tearDown() throws Exception {
        // Switches the device off after every test, including failed ones.
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    @Config(application = PhoneApplication.class)
    public void aTimersSwitchTakesItOffTheChickenAndPutsItBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeChicken device = TestPhone.switchOn();
        String chickenUuid = TestPhone.pair().getUuid();
        ChickenTimerModel timers = Container.getInstance(app).getChickenTimerModel();
        // An everyday OPEN timer for the paired chicken. The 7 and 5 are shown as "07:05" below,
        // and the far-future date keeps it from expiring during the test.
        timers.create(new ChickenTimer("", ActionType.OPEN, new ArrayList<>(), Collections.singletonList(chickenUuid),
                new byte[0], "", WeekDay.EVERYDAY.getRawValue(), 7, 5, 0, TimeReference.ABSOLUTE,
                new Date(MyDate.getDistantFutureMillis()), TimerState.ACTIVE));

        // The timers page is where the main screen opens.
        Activity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_TIMERS)).setup().get();
        RecyclerView list = main.findViewById(R.id.list_timer);
        // The list fills after the screen opens, so the single row is awaited.
        TestPhone.await(() -> list.getChildCount() == 1);
        assertEquals("07:05", ((TextView) list.getChildAt(0).findViewById(R.id.tvTimerTime)).getText().toString());
        CompoundButton onOff = list.getChildAt(0).findViewById(R.id.swEnable);
        // An ACTIVE timer shows its switch on.
        assertTrue(onOff.isChecked());

        onOff.performClick();
        // Both sides must change: the device's timers are empty and the model's timer is INACTIVE.
        TestPhone.await(() -> device.getTimers().isEmpty() && timers.getTimers().getValue().get(0).getState() == TimerState.INACTIVE);
        // The switch is looked up again instead of reusing onOff, so the check follows whatever
        // view the list now holds at row 0.
        TestPhone.await(() -> !((CompoundButton) list.getChildAt(0).findViewById(R.id.swEnable)).isChecked());
        ((CompoundButton) list.getChildAt(0).findViewById(R.id.swEnable)).performClick();
        // Switching back puts the single timer on the device again and marks it ACTIVE.
        TestPhone.await(() -> device.getTimers().size() == 1 && timers.getTimers().getValue().get(0).getState() == TimerState.ACTIVE);
    }

    @Test(timeout = 60000)
    @Config(application = PhoneApplication.class)
    public void aConnectedChickenBringsTheMovementHelpWhoseOkOpensItsMovementPage() throws Exception {
        TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();
        Application app = RuntimeEnvironment.getApplication();
        Container container = Container.getInstance(app);
        // Waits for the chicken to be connected before the screen is built, so the timer page
        // finds it connected.
        TestPhone.await(() -> container.getChickenModel().getChickens().getValue().get(0).getState() == ConnectionState.CONNECTED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_TIMERS)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The timer page comes back into view.
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Switching to page 1 and back brings the timer page into view again, and the help dialog
        // is read after that.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click on OK start the next activity before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(ChickenEditActivity.class.getName(), page.getComponent().getClassName());
        // The extras are read by their raw key strings, so renaming those keys in the activity
        // would break this check.
        assertEquals(chicken.getUuid(), page.getStringExtra("extra_chicken_uuid"));
        // The default of -1 tells a missing extra apart from a wrong page.
        assertEquals(ChickenEditActivity.PAGE_MOVEMENT, page.getIntExtra("extra_request_page", -1));
        // Pressing OK also records that the movement help is done.
        TestPhone.await(() -> container.getAppModel().isMovementHelpEnded().getValue());
    }

    @Test(timeout = 60000)
    @Config(application = PhoneApplication.class)
    public void afterTheMainScreenIsRecreatedItsTimerPageStillBringsTheMovementHelp() throws Exception {
        TestPhone.switchOn();
        TestPhone.pair();
        Application app = RuntimeEnvironment.getApplication();
        Container container = Container.getInstance(app);
        TestPhone.await(() -> container.getChickenModel().getChickens().getValue().get(0).getState() == ConnectionState.CONNECTED);
        // The controller is kept, so the same screen can be recreated.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_TIMERS)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating before the page switch checks that the timer page still brings the help on
        // the rebuilt activity.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = screen.get().findViewById(R.id.view_pager);
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After recreate, screen.get() returns the new activity, so the started intent is read
        // from that one.
        Intent page = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(ChickenEditActivity.PAGE_MOVEMENT, page.getIntExtra("extra_request_page", -1));
    }
}
