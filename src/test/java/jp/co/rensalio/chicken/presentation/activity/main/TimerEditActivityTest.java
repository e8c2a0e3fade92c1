/*
 * Checks that timers handled by TimerEditActivity reach the paired FakeChicken and come off it
 * again. One test creates a timer on the screen, finds it on the device, then deletes it and
 * expects both the device and Realm to be empty. The other creates a timer through
 * ChickenTimerModel and powers the device off. After a second confirmation the timer must be gone
 * from the model and Realm anyway. Dialogs are found by fragment tag and confirmed by tapOk, and
 * tearDown switches the phone off after each test.
 */
package jp.co.rensalio.chicken.presentation.activity.main;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import io.realm.Realm;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.realm_object.ChickenTimerObject;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.ChickenTimerModel;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.domain.value_object.TimeReference;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.stubs.FakeChicken;
import jp.co.rensalio.chicken.stubs.PhoneApplication;
import jp.co.rensalio.chicken.util.app.Container;
import jp.co.rensalio.chicken.util.app.MyDate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class TimerEditActivityTest {

    @After
    public void tearDown() throws Exception {
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    public void aTimerSavedOnTheScreenReachesTheChickenAndItsDeleteTakesItOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FakeChicken device = TestPhone.switchOn();
        TestPhone.pair();
        // Two hours ahead of now, wrapped past midnight: at hour 23 this gives (23 + 2) % 24 = 1.
        int hour = (MyDate.fromNow().hour + 2) % 24;

        TimerEditActivity creator = open(null);
        creator.findViewById(R.id.llTime).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time row opens a TimePickerDialog; setting the hour and minute 30 and confirming
        // fills in the form before the save.
        picker.updateTime(hour, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        creator.findViewById(R.id.tvSave).performClick();
        TestPhone.await(creator::isFinishing);
        // Entries 2 and 3 of each device timer array are compared with the chosen hour and minute
        // 30.
        assertTrue(device.getTimers().stream().anyMatch(t -> t[2] == hour && t[3] == 30));

        // The just-created timer is the model's first entry; passing its uuid opens it for
        // editing, where the delete action is available.
        TimerEditActivity editor = open(Container.getInstance(app).getChickenTimerModel().getTimers().getValue().get(0).getUuid());
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        tapOk(editor, "tag_delete");
        TestPhone.await(editor::isFinishing);
        assertTrue(device.getTimers().isEmpty());
        // Deleting must clear both the device's timer list and the ChickenTimerObject table.
        assertTrue(noTimerStored());
    }

    @Test(timeout = 60000)
    public void aTimerOfAChickenOutOfReachIsDeletedAnywayOnceTheUserAgrees() throws Exception {
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        FakeChicken device = TestPhone.switchOn();
        String chickenUuid = TestPhone.pair().getUuid();
        ChickenTimerModel timers = container.getChickenTimerModel();
        // Created through the model, so the screen only takes part in the delete. The timer is
        // bound to the paired chicken's uuid alone, is ACTIVE, and ends at MyDate's distant-future
        // time.
        timers.create(new ChickenTimer("", ActionType.OPEN, new ArrayList<>(), Collections.singletonList(chickenUuid),
                new byte[0], "", WeekDay.EVERYDAY.getRawValue(), 7, 0, 0, TimeReference.ABSOLUTE,
                new Date(MyDate.getDistantFutureMillis()), TimerState.ACTIVE));
        device.powerOff();
        ChickenModel chickens = container.getChickenModel();
        // Waiting until the model no longer reports CONNECTED means the delete cannot reach the
        // device.
        TestPhone.await(() -> chickens.getChickens().getValue().get(0).getState() != ConnectionState.CONNECTED);

        TimerEditActivity editor = open(timers.getTimers().getValue().get(0).getUuid());
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        tapOk(editor, "tag_delete");
        // "Could not delete it from the chicken: delete it anyway?"
        tapOk(editor, "tag_confirm_delete");

        TestPhone.await(editor::isFinishing);
        assertTrue(timers.getTimers().getValue().isEmpty());
        assertTrue(noTimerStored());
    }

    /**
     * A null uuid opens the screen for a new timer; a uuid opens that stored timer.
     */
    private static TimerEditActivity open(String timerUuid) {
        return Robolectric.buildActivity(TimerEditActivity.class,
                TimerEditActivity.createIntent(RuntimeEnvironment.getApplication(), timerUuid)).setup().get();
    }

    /**
     * Taps OK in the screen's dialog of that tag once it shows.
     */
    private static void tapOk(TimerEditActivity activity, String tag) throws Exception {
        // The dialog fragment is added after the tap, so its tag is polled. Only then is the
        // fragment cast and its ivPositive view clicked.
        TestPhone.await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        dialog.getDialog().findViewById(R.id.ivPositive).performClick();
    }

    private static boolean noTimerStored() {
        // Reads Realm directly, so the answer does not depend on the model's list.
        try (Realm realm = Realm.getDefaultInstance()) {
            return realm.where(ChickenTimerObject.class).findAll().isEmpty();
        }
    }
}
