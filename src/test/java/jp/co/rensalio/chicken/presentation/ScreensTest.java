/*
 * Opens the app's activities under Robolectric and checks that each one stays open and puts at
 * least one view into its content frame, and that two pass-through activities finish by
 * themselves. The second test sets the launch count so that opening MainActivity raises the rate
 * request. It then checks that the dialog shows, and that pressing its しない button closes it and
 * clears the request flag. Screens read their data through the shared Container, so a chicken
 * written straight into Realm is followed by refreshForMigration before the screens that need it
 * are opened.
 */
package jp.co.rensalio.chicken.presentation;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.data.data_store.AppDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.presentation.activity.SplashActivity;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoTextActivity;
import jp.co.rensalio.chicken.presentation.activity.app.AppInfoWebActivity;
import jp.co.rensalio.chicken.presentation.activity.app.AppRegulatoryActivity;
import jp.co.rensalio.chicken.presentation.activity.app.LocationRequestActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditDurationAndMovementActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditIconActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenEditPositionActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenFirmwareActivity;
import jp.co.rensalio.chicken.presentation.activity.chicken.ChickenRecoveryFindActivity;
import jp.co.rensalio.chicken.presentation.activity.dfu.NotificationActivity;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.activity.main.TimerEditActivity;
import jp.co.rensalio.chicken.presentation.activity.share.ShareReceiverQRActivity;
import jp.co.rensalio.chicken.presentation.activity.share.ShareReceiverQRScanActivity;
import jp.co.rensalio.chicken.presentation.activity.share.ShareSenderQRActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialAlreadyUseActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.help.TutorialActionHelpActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.help.TutorialHelpActivity;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test(timeout = 60000)
    public void everyActivityInTheManifestOpens() {
        Application app = RuntimeEnvironment.getApplication();
        Container container = Container.getInstance(app);
        // First launch: no chicken yet, and the tutorial from its start.
        open(TutorialActivity.createIntent(app, 0));
        open(TutorialAlreadyUseActivity.createIntent(app));

        // One chicken is stored so the chicken screens have a uuid to open with.
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false), realm);
        }
        // Reloads the models from storage so that getChickens holds the new chicken.
        container.refreshForMigration();
        String uuid = container.getChickenModel().getChickens().getValue().get(0).getUuid();
        // Each intent comes from the activity's createIntent where one is used. The two help
        // screens are built by hand, the action help with the chicken uuid as an extra.
        Intent[] intents = {
                ChickenEditActivity.createIntent(app, uuid),
                ChickenEditIconActivity.createIntent(app, uuid),
                ChickenEditPositionActivity.createIntent(app, uuid),
                ChickenEditDurationAndMovementActivity.createIntent(app, uuid, false),
                ChickenFirmwareActivity.createIntent(app, uuid),
                ChickenRecoveryFindActivity.createIntent(app),
                MainActivity.createIntent(app, MainActivity.PAGE_CHICKENS),
                TimerEditActivity.createIntent(app, null),
                ShareSenderQRActivity.createIntent(app),
                ShareReceiverQRActivity.createIntent(app),
                ShareReceiverQRScanActivity.createIntent(app),
                new Intent(app, TutorialHelpActivity.class),
                new Intent(app, TutorialActionHelpActivity.class).putExtra("extra_chicken_uuid", uuid),
                LocationRequestActivity.createIntent(app),
                AppInfoTextActivity.createIntent(app, AppInfoTextActivity.MODE_PRIVACY),
                AppInfoWebActivity.createIntent(app, AppInfoWebActivity.PAGE_SUPPORT_FAQ),
                AppRegulatoryActivity.createIntent(app),
        };
        // The activities open one after another on the same application, and a failure names the
        // activity that caused it.
        for (Intent intent : intents) {
            open(intent);
        }

        // The two that only pass through close at once.
        assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());
        assertTrue(Robolectric.buildActivity(NotificationActivity.class).setup().get().isFinishing());
    }

    @Test(timeout = 60000)
    public void rateRequestShowsItsDialogAndAnAnswerEndsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Container container = Container.getInstance(app);
        // The movement help is marked as ended before the main screen opens.
        container.getAppModel().setMovementHelpEnded(true);
        // The fifth day of use asks for a rating; opening the main screen counts today.
        new AppDataStore(app).setAppLaunchCount(4);
        // Reloads the models so that the stored launch count of 4 is read.
        container.refreshForMigration();

        Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_TIMERS)).setup();
        // Runs the main looper's queued work so the dialog has been shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(container.getAppRateModel().isNeedToRequest().getValue());
        // getLatestDialog returns the most recent dialog shown, so null would mean none appeared.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Finds the view with that text in the dialog's window and clicks it.
        TestPhone.findText(dialog.getWindow().getDecorView(), "しない").performClick();

        assertFalse(dialog.isShowing());
        assertFalse(container.getAppRateModel().isNeedToRequest().getValue());
    }

    /**
     * setup takes the activity through create, start and resume. Idling the main looper then runs
     * the work posted during creation before the checks.
     */
    private static void open(Intent intent) {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String name = activity.getClass().getSimpleName();
        assertFalse(name + " closed itself", activity.isFinishing());
        // android.R.id.content is the frame that holds the activity's layout, so no child there
        // means nothing was shown.
        assertTrue(name + " shows nothing", ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
    }


    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
