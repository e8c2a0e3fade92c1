/*
 * Upgrades data left by app version 1.0.5 when Realm opens a store at schema version 0. migrate
 * first carries two flags from the old shared preferences into AppDataStore and empties both old
 * preference files, then reshapes four Realm classes in the dynamic schema. init must be given a
 * context before Realm runs the migration, because the preferences step reads the stored
 * appContext. Without it that step logs and returns, while the schema step still runs.
 */
package jp.co.rensalio.chicken.data.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.UUID;

import jp.co.rensalio.chicken.data.data_store.AppDataStore;
import jp.co.rensalio.chicken.util.app.ByteUtils;

public final class AppMigration implements RealmMigration {

  /**
   * Schema version reached by the single step in migrate, which only handles oldVersion 0.
   */
  public static int LATEST_REALM_SCHEMA_VERSION = 1;

  private Context appContext;

  //<editor-fold desc="Application API">

  public void init(@NonNull Context appContext) {
    this.appContext = appContext;
  }

  //</editor-fold>

  //<editor-fold desc="RealmAPI">

  @Override
  public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    RealmSchema schema = realm.getSchema();

    // Only a store at version 0 is changed; newVersion is not read, so any other oldVersion leaves
    // data as it is.
    if(oldVersion == 0) {
      // Preferences are moved before the schema is reshaped; a null appContext only skips this
      // call, not the next one.
      migrateSharedPrefsToV1_1_0(appContext);
      migrateRealmToV1_1_0(schema);
    }
  }

  //</editor-fold>

  //<editor-fold desc="Application Migration">

  // AppDataStore Implement v1.0.5
  private static final String V1_0_5_APP_PREF_NAME = "chicken_pref";
  /**
   * Only these two keys are read back; every other entry in the file, including the keys declared
   * below, is dropped by the clear in migrateSharedPrefsToV1_1_0.
   */
  private static final String V1_0_5_TUTORIAL_ENDED_FLAG_KEY = "ud_tutorial_ended_flag_key";
  private static final String V1_0_5_HIGH_SPEED_MODE_FIRST_FLAG_KEY = "hispeed_mode_first_flag";

  private static final String V1_0_5_PRE_OPEN_TOP_MENU_FLAG_KEY = "ud_pre_open_top_memu_flag_key";

  private static final String V1_0_5_PREF_KEY_LAUNCHED_COUNT = "PREF_KEY_LAUNCHED_COUNT";
  private static final String V1_0_5_PREF_KEY_APP_ALREADY_RATE = "PREF_KEY_APP_ALREADY_RATE";

  private static final String V1_0_5_FIRMWARE_REV0_VERSION_KEY = "ud_firmware_rev0_version_key";
  private static final String V1_0_5_FIRMWARE_REV1_VERSION_KEY = "ud_firmware_rev1_version_key";
  private static final String V1_0_5_FIRMWARE_FILENAME_KEY = "ud_firmware_name_key";

  private static final String V1_0_5_PRE_CONTROLER_SELECT_INFO = "ud_pre_controler_select_info%d";

  // RateSettings Class Implement v1.0.5
  private static final String V1_0_5_RATE_PREF_NAME = "RateSettings";

  private static void migrateSharedPrefsToV1_1_0(Context context) {
    Log.i("AppMigration", "Migrate SharedPrefs of v1.1.0");
    if(context == null) {
      Log.w("AppMigration", "Context is null. Call init() before migration.");
      return;
    }

    SharedPreferences sharedPreferences = context.getSharedPreferences(
        V1_0_5_APP_PREF_NAME, Context.MODE_PRIVATE
    );
    SharedPreferences rateSettings = context.getSharedPreferences(
        V1_0_5_RATE_PREF_NAME, Context.MODE_PRIVATE
    );

    // Read before the clear, which removes every key; a key that was never written reads as false
    // and is carried over as not ended.
    boolean isTutorialEnded = sharedPreferences.getBoolean(V1_0_5_TUTORIAL_ENDED_FLAG_KEY, false);
    boolean isHighRemoconHelpEnded = sharedPreferences.getBoolean(V1_0_5_HIGH_SPEED_MODE_FIRST_FLAG_KEY, false);

    // commit writes synchronously, so both files are already empty when AppDataStore is created
    // below.
    sharedPreferences.edit().clear().commit();
    rateSettings.edit().clear().commit();

    // The saved flags are written after the clear, so the clear cannot remove them.
    AppDataStore dataStore = new AppDataStore(context);
    dataStore.endTutorial(isTutorialEnded);
    dataStore.setRemoconHighSpeedHelpEnded(isHighRemoconHelpEnded);
  }

  //</editor-fold>

  //<editor-fold desc="Realm Migration">

  private static void migrateRealmToV1_1_0(@NonNull RealmSchema schema) {
    // token changes from String to byte[] through ByteUtils.asByteArray, using the temporary-field
    // steps explained further down.
    schema.get("AuthObject")
        .addField("token_temp", byte[].class)
        .transform((obj) -> obj.setBlob("token_temp", ByteUtils.asByteArray(obj.getString("token"))))
        .removeField("token")
        .renameField("token_temp", "token");

    // Each row gets its own random uuid before addPrimaryKey, so existing rows already hold
    // distinct values when the key is set. id keeps only its low 8 bits; for example, 300 (0x12C)
    // becomes the single byte 0x2C. Values of removed fields are not carried anywhere.
    schema.get("ChickenObject")
        .removeField("idString")
        .addField("uuid", String.class)
        .transform((obj) -> obj.setString("uuid", UUID.randomUUID().toString()))
        .addPrimaryKey("uuid")
        .addField("id_temp", byte[].class)
        .transform((obj) -> obj.setBlob("id_temp", new byte[]{ (byte) (obj.getLong("id") & 0xFF) }))
        .removeField("id")
        .renameField("id_temp", "id")
        .renameField("address", "pAddress")
        .removeField("peripheralUuid")
        .addField("token_temp", byte[].class)
        .transform((obj) -> obj.setBlob("token_temp", ByteUtils.asByteArray(obj.getString("token"))))
        .removeField("token")
        .renameField("token_temp", "token")
        .renameField("iconId", "iconRaw")
        .renameField("version", "versionRaw")
        .renameField("revision", "revisionRaw")
        .removeField("timerRefHour")
        .removeField("timerRefMinitu");

    /*
     * Fields changing type are added with a temporary name, filled from the old field,
     * then the old field is removed and the temporary one renamed to keep the value.
     */

    schema.get("ChickenTimerObject")
        .addField("timerId_temp", byte[].class)
        .transform((obj) -> obj.setBlob("timerId_temp", new byte[]{ (byte) (obj.getInt("timerId") & 0xFF) }))
        .removeField("timerId")
        .renameField("timerId_temp", "timerId")
        .renameField("target", "targets");

    // Only renames the link field; existing links stay in place under the new name.
    schema.get("ChickenTimerTargetObject")
        .renameField("checkenObject", "chickenObject");
  }

  //</editor-fold>

  //<editor-fold desc="Equals & Hash">

  @Override
  public boolean equals(Object obj) {
    // Every AppMigration equals every other and hashCode is constant, so configurations built with
    // separate instances compare as holding the same migration.
    return obj instanceof AppMigration;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  //</editor-fold>

}
