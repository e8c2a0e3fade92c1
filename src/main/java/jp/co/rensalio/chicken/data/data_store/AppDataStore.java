/*
 * Persists app-level settings and counters in one private SharedPreferences file named by
 * PREF_NAME, and reads version data from the PackageManager. Each setter writes through commit(),
 * so the value is on disk when the call returns. Each getter falls back to a fixed default (false,
 * 0, the empty string, or null for the login date) when its key has never been written. The rated
 * flag stores a version string rather than a boolean, so a rating made under one version doesn't
 * count for another.
 */
package jp.co.rensalio.chicken.data.data_store;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AppDataStore {

    private static final String PREF_NAME = "chicken";
    private static final String PREF_KEY_TUTORIAL_ENDED = "tutorial_ended";
    private static final String PREF_KEY_UNSELECTED_REMOCON_TARGETS = "unselected_remocon_targets";
    private static final String PREF_KEY_MOVEMENT_HELP_ENDED = "movement_help_ended";
    private static final String PREF_KEY_APP_LATEST_LOGIN_DATE = "app_latest_login_date";
    private static final String PREF_KEY_REMOCON_HIGH_SPEED_MODE = "remocon_high_speed_mode";
    private static final String PREF_KEY_REMOCON_SELECTED_HELP_ENDED = "remocon_selection_help_ended";
    private static final String PREF_KEY_REMOCON_HIGH_SPEED_HELP_ENDED = "remocon_high_speed_help_ended";
    private static final String PREF_KEY_APP_VERSION_COUNTING_UP = "app_version_counting_up";
    private static final String PREF_KEY_APP_VERSION_ALREADY_RATED = "app_version_already_rated";
    private static final String PREF_KEY_APP_LAUNCHED_COUNT = "app_launched_count";
    /**
     * Opened once in the constructor; every accessor reads and writes through this same instance,
     * so a value set by one call is seen by the next.
     */
    @NonNull
    private final SharedPreferences mSharedPref;

    public AppDataStore(@NonNull Context context) {
        mSharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the installed package's versionName, or the empty string when the package manager
     * can't find this package.
     */
    @NonNull
    public String getAppVersion(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same lookup as getAppVersion, but returns versionCode as decimal text, for example 12 gives
     * "12"; the empty string when the package can't be found.
     */
    @NonNull
    public String getAppBuildNumber(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isTutorialEnded() {
        return mSharedPref.getBoolean(PREF_KEY_TUTORIAL_ENDED, false);
    }

    /**
     * Reads the flag straight back after the synchronous commit and logs it next to the requested
     * value, so a write that didn't take shows up in the log.
     */
    public void endTutorial(boolean ended) {
        mSharedPref.edit().putBoolean(PREF_KEY_TUTORIAL_ENDED, ended).commit();
        Log.w(this.getClass().getSimpleName(), "End tutorial: " + isTutorialEnded() + ", expected: " + ended);
    }

    @NonNull
    public List<String> getCachedUnselectedRemoconTargetUuids() {
        String uuids = mSharedPref.getString(PREF_KEY_UNSELECTED_REMOCON_TARGETS, "");
        // Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it.
        // TextUtils.split gives no element for the empty string, so no targets give an empty list.
        return Arrays.asList(TextUtils.split(uuids, ","));
    }

    /**
     * Stores the list as one comma-joined string, for example [a, b] as "a,b", which
     * getCachedUnselectedRemoconTargetUuids splits back; an element that itself holds a comma
     * would come back as two.
     */
    public void setUnselectedRemoconTargets(@NonNull List<String> uuids) {
        String joined = TextUtils.join(",", uuids);
        mSharedPref.edit().putString(PREF_KEY_UNSELECTED_REMOCON_TARGETS, joined).commit();
    }

    public boolean isMovementHelpEnded() {
        return mSharedPref.getBoolean(PREF_KEY_MOVEMENT_HELP_ENDED, false);
    }

    public void setMovementHelpEnded(boolean ended) {
        mSharedPref.edit().putBoolean(PREF_KEY_MOVEMENT_HELP_ENDED, ended).commit();
    }

    public boolean isRemoconHighSpeedMode() {
        return mSharedPref.getBoolean(PREF_KEY_REMOCON_HIGH_SPEED_MODE, false);
    }

    public void setRemoconHighSpeedMode(boolean enabled) {
        mSharedPref.edit().putBoolean(PREF_KEY_REMOCON_HIGH_SPEED_MODE, enabled).commit();
    }

    public boolean isRemoconSelectionHelpEnded() {
        return mSharedPref.getBoolean(PREF_KEY_REMOCON_SELECTED_HELP_ENDED, false);
    }

    public void setRemoconSelectionHelpEnded(boolean ended) {
        mSharedPref.edit().putBoolean(PREF_KEY_REMOCON_SELECTED_HELP_ENDED, ended).commit();
    }

    public boolean isRemoconHighSpeedHelpEnded() {
        return mSharedPref.getBoolean(PREF_KEY_REMOCON_HIGH_SPEED_HELP_ENDED, false);
    }

    public void setRemoconHighSpeedHelpEnded(boolean ended) {
        mSharedPref.edit().putBoolean(PREF_KEY_REMOCON_HIGH_SPEED_HELP_ENDED, ended).commit();
    }

    /**
     * A missing key gives -1, and any value not above 0 maps to null, so a stored 0 also reads as
     * no login.
     */
    @Nullable
    public Date getLatestLoginDate() {
        long ms = mSharedPref.getLong(PREF_KEY_APP_LATEST_LOGIN_DATE, -1);
        return ms > 0 ? new Date(ms) : null;
    }

    /**
     * Null removes the key rather than storing a marker, and getLatestLoginDate then reads it as
     * null.
     */
    public void setLatestLoginDate(@Nullable Date loginDate) {
        if (loginDate == null) {
            mSharedPref.edit().remove(PREF_KEY_APP_LATEST_LOGIN_DATE).commit();
        } else {
            mSharedPref.edit().putLong(PREF_KEY_APP_LATEST_LOGIN_DATE, loginDate.getTime()).commit();
        }
    }

    @NonNull
    public String getAppVersionCountingUp() {
        return mSharedPref.getString(PREF_KEY_APP_VERSION_COUNTING_UP, "");
    }

    public void setAppVersionCountingUp(@NonNull String version) {
        mSharedPref.edit().putString(PREF_KEY_APP_VERSION_COUNTING_UP, version).commit();
    }

    /**
     * True only when the stored rated version equals the given one exactly; after a rating under
     * "1.2", asking for "1.3" gives false.
     */
    public boolean isAppAlreadyRated(@NonNull String version) {
        String ratedVersion = mSharedPref.getString(PREF_KEY_APP_VERSION_ALREADY_RATED, "");
        return version.equals(ratedVersion);
    }

    /**
     * Clearing stores the empty string instead of removing the key.
     */
    public void setAppAlreadyRated(boolean ratedAlready, @NonNull String version) {
        String ratedVersion = ratedAlready ? version : "";
        mSharedPref.edit().putString(PREF_KEY_APP_VERSION_ALREADY_RATED, ratedVersion).commit();
    }

    public int getAppLaunchCount() {
        return mSharedPref.getInt(PREF_KEY_APP_LAUNCHED_COUNT, 0);
    }

    /**
     * Reads, adds one, then writes with a separate commit: a stored 3 becomes 4, and a count never
     * set becomes 1.
     */
    public void addAppLaunchCount() {
        int newAppLaunchCount = getAppLaunchCount() + 1;
        setAppLaunchCount(newAppLaunchCount);
    }

    public void setAppLaunchCount(int count) {
        mSharedPref.edit().putInt(PREF_KEY_APP_LAUNCHED_COUNT, count).commit();
    }

}
