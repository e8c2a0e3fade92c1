/*
 * Robolectric tests of the Container as the application builds it. The first test checks that the
 * app is a ChickenApplication and that getInstance returns one instance. It also checks that the
 * BLE manager is set up, that every model getter is non-null, and that the app event model hears
 * an activity start. The second test writes a tutorial flag and a chicken straight to storage,
 * then checks that refreshForMigration makes the models report both.
 */
package jp.co.rensalio.chicken;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import jp.co.rensalio.chicken.data.data_store.AppDataStore;
import jp.co.rensalio.chicken.data.data_store.ChickenDataStore;
import jp.co.rensalio.chicken.data.service.ble.BleCentralManager;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric creates the application named in the manifest and runs its onCreate before each
 * test.
 */
@RunWith(RobolectricTestRunner.class)
public class ChickenApplicationTest {

    @Test
    public void startSetsUpTheContainerWithEveryModelOnTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ChickenApplication);
        Container container = Container.getInstance(app);

        // A second call returns the cached instance rather than building a new graph.
        assertSame(container, Container.getInstance(app));
        // needSetUp is false once setUp has run on the shared manager.
        assertFalse(BleCentralManager.getInstance().needSetUp());
        Object[] models = {container.getAppModel(), container.getAppEventModel(), container.getAppRateModel(),
                container.getBleStateModel(), container.getChickenModel(), container.getChickenConnectionModel(),
                container.getChickenTimerModel(), container.getChickenTimerValidModel(),
                container.getChickenValidModel(), container.getInitializeModel(), container.getRemoconModel(),
                container.getSharingModel(), container.getDfuModel(), container.getDfuVersionModel()};
        for (Object model : models) {
            assertNotNull(model);
        }
        // The models hear this application's lifecycle.
        List<Void> becameActive = new ArrayList<>();
        container.getAppEventModel().getAppDidBecomeActive().subscribe(becameActive::add);
        // setup drives the activity through create, start and resume, which must produce exactly
        // one became-active event.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, becameActive.size());
    }

    @Test
    public void refreshForMigrationRereadsWhatTheMigrationWrote() {
        Application app = RuntimeEnvironment.getApplication();
        Container container = Container.getInstance(app);
        // Written behind the models' backs, as a migration on the first Realm open does.
        new AppDataStore(app).endTutorial(true);
        try (Realm realm = Realm.getDefaultInstance()) {
            // The chicken goes straight into the default Realm without going through ChickenModel,
            // so only the refresh can make the model see it.
            new ChickenDataStore().create(new Chicken(new byte[]{1, 1, 1, 1}, "Hall", 0, new byte[16], false), realm);
        }

        container.refreshForMigration();

        assertTrue(container.getAppModel().isTutorialEnded().getValue());
        // One chicken is expected: the one written above.
        assertEquals(1, container.getChickenModel().getChickens().getValue().size());
    }
}
