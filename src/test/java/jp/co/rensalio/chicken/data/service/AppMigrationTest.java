/*
 * Starts the app over data in the schema-0 layout and checks that start-up migrates it.
 * UpgradedFrom105 writes the tutorial-ended preference and a Realm file holding one chicken, both
 * before ChickenApplication's own onCreate runs, so everything the application does at start sees
 * them. The test then opens the splash screen and expects it to go on to the main screen. It also
 * reads the chicken back through the Container in its migrated form.
 */
package jp.co.rensalio.chicken.data.service;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.realm.DynamicRealmObject;
import jp.co.rensalio.chicken.ChickenApplication;
import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.presentation.activity.SplashActivity;
import jp.co.rensalio.chicken.presentation.activity.main.MainActivity;
import jp.co.rensalio.chicken.util.app.Container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppMigrationTest.UpgradedFrom105.class)
public class AppMigrationTest {

    private static final String ADDRESS = "C0:FF:EE:00:00:05";

    /**
     * The app started over what v1.0.5 left: its prefs and its Realm file at schema 0, written in
     * the store's file format (the schema version, then the rows of each class by name).
     */
    public static class UpgradedFrom105 extends ChickenApplication {
        @Override
        public void onCreate() {
            // commit rather than apply writes the flag synchronously, so it is on disk before
            // super.onCreate runs.
            getSharedPreferences("chicken_pref", MODE_PRIVATE).edit().putBoolean("ud_tutorial_ended_flag_key", true).commit();
            DynamicRealmObject chicken = new DynamicRealmObject();
            // The row's values go straight into the object's private fields map by reflection,
            // using the column names and value types of schema 0.
            Map<String, Object> fields = ReflectionHelpers.getField(chicken, "fields");
            fields.put("idString", "300");
            // The test expects the migrated id to be the single byte 0x2C, the low byte of 300
            // (0x12C).
            fields.put("id", 300L);
            fields.put("address", ADDRESS);
            fields.put("peripheralUuid", "");
            // Stored as hex text; the test expects it back as the 16 bytes 0 to 15.
            fields.put("token", "000102030405060708090a0b0c0d0e0f");
            fields.put("name", "Porch");
            fields.put("iconId", 3);
            fields.put("version", 0x14);
            fields.put("revision", 1);
            fields.put("timerRefHour", 0);
            fields.put("timerRefMinitu", 0);
            // A LinkedHashMap keeps the classes in the order put, and each value is a mutable
            // ArrayList as the map's type declares; the auth and timer tables are present but
            // empty.
            Map<String, ArrayList<DynamicRealmObject>> tables = new LinkedHashMap<>();
            String models = "jp.co.rensalio.chicken.data.realm_object.";
            tables.put(models + "AuthObject", new ArrayList<>());
            tables.put(models + "ChickenObject", new ArrayList<>(Collections.singletonList(chicken)));
            tables.put(models + "ChickenTimerObject", new ArrayList<>());
            tables.put(models + "ChickenTimerTargetObject", new ArrayList<>());
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), "default.realm")))) {
                // Schema version first, then the tables, the order the file format takes.
                out.writeLong(0);
                out.writeObject(tables);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Called last, so the application starts only once both the preferences and the Realm
            // file are in place.
            super.onCreate();
        }
    }

    @Test
    public void aVersion105StoreComesUpMigratedAndTheAppOpensOnItsMainScreen() {
        // setup takes the splash screen through create, start and resume, where it picks the next
        // screen.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        // MainActivity must be next, with the tutorial flag set in the old preferences.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        Chicken chicken = Container.getInstance(RuntimeEnvironment.getApplication()).getChickenModel().getChickens().getValue().get(0);
        // The schema-0 row had no uuid field, so the migrated chicken must have been given one.
        assertNotNull(chicken.getUuid());
        // The old address field becomes the chicken's PAddress.
        assertEquals(ADDRESS, chicken.getPAddress());
        assertArrayEquals(new byte[]{0x2C}, chicken.getId());
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15}, chicken.getToken());
        assertEquals("Porch", chicken.getName());
    }
}
