/*
 * Checks that the help screen keeps its reset step when the activity is recreated, and that back
 * then returns to the LED help step. No device is involved and no @Config application is set, so
 * the test runs with the manifest's application.
 */
package jp.co.rensalio.chicken.presentation.activity.tutorial.help;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialLedBlinkingHelpFragment;
import jp.co.rensalio.chicken.presentation.fragment.tutorial.TutorialResetFragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TutorialHelpActivityTest {

    @Test(timeout = 60000)
    public void theResetScreenStaysAcrossRecreationAndBackStillLeadsToTheHelp() {
        ActivityController<TutorialHelpActivity> screen = Robolectric.buildActivity(TutorialHelpActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TutorialHelpActivity.class)).setup();
        // The tap shows the reset fragment, and the idle commits that transaction before the
        // recreate.
        screen.get().findViewById(R.id.tvReset).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Destroys and rebuilds the activity from saved state, so the check below is about
        // restored state, not state kept in memory.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        TutorialHelpActivity activity = screen.get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TutorialResetFragment);

        // Back pops the reset step. The LED help fragment reappears only if the reset step was on
        // the back stack and that stack survived the recreate.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TutorialLedBlinkingHelpFragment);
    }
}
