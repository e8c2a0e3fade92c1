/*
 * Checks MainActivity's start-up. With the tutorial marked ended but no chicken stored, it resets
 * the tutorial and movement-help flags, finishes, and starts TutorialActivity with a chicken count
 * of 0. Given PAGE_CHICKENS in its intent, it shows ChickenListFragment in content_view.
 */
package jp.co.rensalio.chicken.presentation.activity.main;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.TestPhone;
import jp.co.rensalio.chicken.domain.model.AppModel;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;
import jp.co.rensalio.chicken.presentation.fragment.main.ChickenListFragment;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test(timeout = 60000)
    public void startingWithTheTutorialEndedButNoChickenInitializesAndRestartsTheTutorial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppModel appModel = Container.getInstance(app).getAppModel();
        // Both flags are set to true first, so the later checks can see MainActivity reset them to
        // false.
        appModel.endTutorial(true);
        appModel.setMovementHelpEnded(true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_TIMERS)).setup().get();
        // The finish comes later than setup, so it is polled under the test's timeout.
        TestPhone.await(main::isFinishing);

        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The -1 default would show if the extra were missing; 0 matches the empty chicken store.
        assertEquals(0, tutorial.getIntExtra(TutorialActivity.EXTRA_BEFORE_CHICKEN_NUM, -1));
        assertFalse(appModel.isTutorialEnded().getValue());
        assertFalse(appModel.isMovementHelpEnded().getValue());
    }

    @Test(timeout = 60000)
    public void thePageNamedInTheIntentIsTheOneShown() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app, MainActivity.PAGE_CHICKENS)).setup().get();
        // Drains the main looper so the fragment transaction has run before content_view is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_view) instanceof ChickenListFragment);
    }
}
