/*
 * Checks where SplashActivity sends the user at start-up. On empty storage it must finish and
 * start TutorialActivity. After a chicken is written to Realm and the tutorial is marked ended, a
 * second start must finish and open MainActivity.
 */
package jp.co.rensalio.chicken.presentation.activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import jp.co.rensalio.chicken.data.data_store.AppDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.presentation.activity.tutorial.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void aFirstStartOpensTheTutorialAndAPairedChickenTheMainScreen() {
        // Nothing has been stored yet, so this first start must route to the tutorial.
        assertEquals(TutorialActivity.class.getName(), route());

        // What the tutorial leaves behind, read back from storage at the next start.
        try (Realm realm = Realm.getDefaultInstance()) {
            new ChickenDataStore().create(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false), realm);
        }
        new AppDataStore(RuntimeEnvironment.getApplication()).endTutorial(true);
        assertEquals(MainActivity.class.getName(), route());
    }

    private static String route() {
        // Each call builds a new SplashActivity and requires it to finish itself, then returns the
        // class name of the activity it started.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }
}
