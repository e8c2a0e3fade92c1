/*
 * Checks that a timed error bar, shown while a not-connected bar is already standing, ends on its
 * own and calls its dismiss listener.
 */
package jp.co.rensalio.chicken.presentation.manager;

import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnackBarManagerTest {

    @Test
    public void aTimedErrorOverAStandingBarEndsOnTimeAndTellsItsListener() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SnackBarManager bars = new SnackBarManager(activity,
                Snackbar.make(activity.findViewById(android.R.id.content), "", Snackbar.LENGTH_SHORT));
        bars.showNotConnectedAll();
        // Runs the main-looper work that is due now, so the standing bar has been handled before
        // the error bar arrives over it.
        shadowOf(Looper.getMainLooper()).idle();

        AtomicBoolean dismissed = new AtomicBoolean();
        bars.showErrorBar("Timed out", Snackbar.LENGTH_LONG, () -> dismissed.set(true));
        // Snackbar's long duration is 2.75 s, so advancing 5 s of looper time covers it along with
        // the show and hide animations.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);

        assertTrue(dismissed.get());
    }
}
