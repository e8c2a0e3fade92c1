/*
 * Checks that the drawer's chicken list shows a paired chicken as connected, with its name.
 * rowText returns null until the list exists and has exactly one row. This lets await keep polling
 * through the moments before the list is built or filled.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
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
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.stubs.PhoneApplication;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneApplication.class)
public class ChickenListFragmentTest {

    @After
    public void tearDown() throws Exception {
        TestPhone.switchOff();
    }

    @Test(timeout = 60000)
    public void theDrawersChickenListShowsThePairedChickenConnected() throws Exception {
        TestPhone.switchOn();
        Chicken chicken = TestPhone.pair();
        // The main screen opens on the timers page, and the chicken list is reached through the
        // drawer afterwards.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntent(RuntimeEnvironment.getApplication(), MainActivity.PAGE_TIMERS)).setup().get();

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_chickens, 0);

        // The expected status text is read from resources, so a change in wording does not break
        // the test.
        String connected = activity.getString(R.string.chicken_list_connected);
        // Polls because the connected state arrives after the screen is shown.
        TestPhone.await(() -> connected.equals(rowText(activity, R.id.tvStatus)));
        // Runs only after the wait, when the single row exists, so the name is read from that same
        // row.
        assertEquals(chicken.getName(), rowText(activity, R.id.tvMorninName));
    }

    /**
     * A text of the list's one row, or null while the list is not shown with one row.
     */
    private static String rowText(MainActivity activity, int id) {
        RecyclerView list = activity.findViewById(R.id.list_bluetooth_device);
        // A null list means the fragment has not been inflated yet. Any count other than 1 also
        // gives null, so a duplicate row would make the wait time out instead of passing.
        if (list == null || list.getChildCount() != 1) return null;
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }
}
