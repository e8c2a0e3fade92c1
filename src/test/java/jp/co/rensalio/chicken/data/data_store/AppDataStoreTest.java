/*
 * Checks that AppDataStore keeps its values in the application's storage rather than only in the
 * instance. Unset and emptied lists of unselected remote-control targets both read back as an
 * empty list. A plain Application is used, so no app start-up code touches the store.
 */
package jp.co.rensalio.chicken.data.data_store;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDataStoreTest {
    @Test
    public void flagsAndRemoconTargetsOutliveTheStore() {
        AppDataStore first = new AppDataStore(RuntimeEnvironment.getApplication());
        first.endTutorial(true);
        first.setUnselectedRemoconTargets(Arrays.asList("a", "b"));

        // A fresh instance, so these asserts pass only if the first store wrote its values through
        // to storage.
        AppDataStore second = new AppDataStore(RuntimeEnvironment.getApplication());
        assertTrue(second.isTutorialEnded());
        assertEquals(Arrays.asList("a", "b"), second.getCachedUnselectedRemoconTargetUuids());
    }

    @Test
    public void noRemoconTargetsReadBackAsNone() {
        AppDataStore store = new AppDataStore(RuntimeEnvironment.getApplication());
        // Read before anything was set: the default must be an empty list, not null.
        assertEquals(Collections.emptyList(), store.getCachedUnselectedRemoconTargetUuids());

        store.setUnselectedRemoconTargets(Collections.emptyList());
        assertEquals(Collections.emptyList(), store.getCachedUnselectedRemoconTargetUuids());
    }
}
