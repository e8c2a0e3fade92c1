/*
 * Drives the tutorial screen through Robolectric. Each test builds TutorialActivity from an intent
 * that carries a chicken count, clicks views by id, and checks which fragment is in content_frame.
 * Every helper action is followed by idling the main looper, so work posted by a click or by setup
 * has run before the next assertion. Tests that talk to a device call TestPhone.switchOn first,
 * and tearDown switches it off again. Tests that need stored chickens write them into the default
 * Realm and call refreshForMigration before the screen is built, and they always keep that order.
 */
package jp.co.rensalio.chicken.presentation.activity.tutorial;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.realm.Realm;
import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.value_object.ChickenPosition;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialActionTestCheckFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialAttachmentFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialConnectedFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialConnectingFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialLedBlinkingFragment;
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
public class TutorialActivityTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including failed ones, so a device switched on by one test is
        // never left on for the next.
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    public void theFirstTutorialPairsTheChickenNearbyAndShowsItConnected() throws Exception {
        // The returned device is kept so its id and token can be compared with what the app stored
        // at the end.
        FakeChicken device = TestPhone.switchOn();
        // A count of 0 opens the tutorial with no chickens registered yet.
        TutorialActivity activity = open(0);

        // The agreement box is ticked before tvNewReg is pressed, the same order in which a user
        // reaches the LED step.
        click(activity, R.id.cbAgree);
        click(activity, R.id.tvNewReg);
        assertTrue(step(activity) instanceof TutorialLedBlinkingFragment);
        // Pressing next on the LED step leads to pairing, and the connected step appears some time
        // later, so the next line polls instead of asserting once.
        click(activity, R.id.tvNext);

        // The wait returns when the connected fragment is current, or ends when the 60 s test
        // timeout runs out.
        TestPhone.await(() -> step(activity) instanceof TutorialConnectedFragment);
        // The list comes from the container's chicken model, so this checks what the app kept, not
        // only what the screen shows.
        List<Chicken> chickens = Container.getInstance(activity).getChickenModel().getChickens().getValue();
        assertEquals(1, chickens.size());
        assertArrayEquals(device.getId(), chickens.get(0).getId());
        // Equal tokens show that the app kept the same token the device holds.
        assertArrayEquals(chickens.get(0).getToken(), device.getToken());
    }

    @Test(timeout = 60000)
    public void anotherChickenStartsAtTheLedStep() {
        // Try-with-resources closes this thread's Realm instance after the single write.
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false), realm);
        }
        Container container = Container.getInstance(RuntimeEnvironment.getApplication());
        // Marks the first tutorial as done, so opening with a count of 1 below is the case of
        // adding another chicken.
        container.getAppModel().endTutorial(true);
        container.refreshForMigration();

        // With one chicken already stored and the tutorial ended, the screen starts directly at
        // the LED step, with no agreement or registration choice.
        assertTrue(step(open(1)) instanceof TutorialLedBlinkingFragment);
    }

    @Test(timeout = 60000)
    public void aResetChickenIsConnectedAsANewOne() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        TutorialActivity tutorial = open(0);
        click(tutorial, R.id.cbAgree);
        click(tutorial, R.id.tvHave);

        // Gives both the intent and the request code that the tutorial used. The code must be
        // REQUEST_CODE_RESET for the result to come back to the reset path.
        ShadowActivity.IntentForResult started = shadowOf(tutorial).getNextStartedActivityForResult();
        assertEquals(TutorialActivity.REQUEST_CODE_RESET, started.requestCode);
        // Robolectric does not launch the started activity by itself, so the captured intent is
        // used to build the next screen here.
        TutorialAlreadyUseActivity alreadyUse = Robolectric.buildActivity(TutorialAlreadyUseActivity.class, started.intent).setup().get();
        // Choosing the non-QR path, then reset, then next is the route that finishes this screen
        // with RESULT_OK.
        click(alreadyUse, R.id.llNonQR);
        click(alreadyUse, R.id.llReset);
        click(alreadyUse, R.id.tvNext);
        assertTrue(alreadyUse.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(alreadyUse).getResultCode());

        // receiveResult finds the request code through the same started intent, so the tutorial
        // gets RESULT_OK as if the reset screen had returned.
        shadowOf(tutorial).receiveResult(started.intent, Activity.RESULT_OK, null);
        // Moves the looper clock 250 ms ahead so delayed posts run too. A plain idle() would only
        // run the work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        // A reset chicken ends up at the connecting step, the same step a new chicken reaches.
        assertTrue(step(tutorial) instanceof TutorialConnectingFragment);
    }

    @Test(timeout = 60000)
    public void theActionTestWithoutAChickenOpensAndItsButtonsReportRatherThanCrash() {
        TutorialActivity activity = open(0);
        // Jumps directly to the action test while no chicken is paired or stored.
        activity.nextStep(TutorialActivity.STEP_ACTION_TEST);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(activity) instanceof TutorialActionTestCheckFragment);

        // The tap on next shows an alert dialog, whose positive button is pressed on the following
        // line.
        click(activity, R.id.tvNext);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.tvNo);
        // Null means neither answer started another screen. The point of the test is that both
        // buttons return without throwing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test(timeout = 60000)
    public void theAttachmentStepComesBackAfterTheScreenIsRecreated() {
        // A first tutorial left before its end goes on with the chicken it stored.
        Chicken chicken = new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false);
        chicken.setPosition(ChickenPosition.LEFT);
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(chicken, realm);
        }
        // Called after the Realm write and before the screen is built, as in the other tests that
        // store chickens.
        Container.getInstance(RuntimeEnvironment.getApplication()).refreshForMigration();
        ActivityController<TutorialActivity> screen = Robolectric.buildActivity(TutorialActivity.class,
                TutorialActivity.createIntent(RuntimeEnvironment.getApplication(), 0)).setup();
        // Advances 100 ms of looper time so the resume dialog is showing before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        ShadowDialog.getLatestDialog().findViewById(R.id.ivPositive).performClick(); // "go on with it"
        screen.get().nextStep(TutorialActivity.STEP_ATTACHMENT);
        shadowOf(Looper.getMainLooper()).idle();

        // recreate runs a full destroy-and-create cycle with saved state, so the assertion checks
        // that the step is restored rather than kept in memory.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TutorialActivity activity = screen.get();
        assertTrue(step(activity) instanceof TutorialAttachmentFragment);
        // On the attachment step, next moves to a second sub-step inside the same fragment, which
        // is seen as the tvStepText changing to the step2 string.
        click(activity, R.id.tvNext);
        assertEquals(activity.getString(R.string.tutorial_attachment_step2),
                ((TextView) activity.findViewById(R.id.tvStepText)).getText().toString());
    }

    /**
     * setup takes the activity through create, start and resume. The idle after it lets the first
     * step fragment attach before step() reads content_frame.
     */
    private static TutorialActivity open(int chickenCount) {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class,
                TutorialActivity.createIntent(RuntimeEnvironment.getApplication(), chickenCount)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Idles after the click so that fragment transactions and posts started by it are done before
     * the caller asserts.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns whatever fragment is current in content_frame, or null if none has been added yet.
     */
    private static Fragment step(TutorialActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
