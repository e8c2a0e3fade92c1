/*
 * Keeps app settings and counters from AppDataStore in BehaviorSubjects, so each observer gets the
 * current value at once and every later change. The constructor seeds each subject from the store.
 * Each setter writes to the store first and then emits, and refreshAll re-reads the store into the
 * subjects. The launch count rises at most once per calendar day and is reset to zero when the app
 * version differs from the one last used for counting. The rated flag is read by the current
 * version string.
 */
package jp.co.rensalio.chicken.data.repository;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.rensalio.chicken.data.data_store.AppDataStore;
import jp.co.rensalio.chicken.domain.repository.AppRepository;

import rx.subjects.BehaviorSubject;

public class AppRepositoryImpl implements AppRepository {
    private final AppDataStore mAppDataStore;

    private final BehaviorSubject<String> mAppVersion;
    private final BehaviorSubject<String> mAppBuildNumber;
    private final BehaviorSubject<Boolean> mIsTutorialEnded;
    private final BehaviorSubject<List<String>> mUnselectedRemoconTargetUuids;
    private final BehaviorSubject<Boolean> mIsMovementHelpEnded;
    private final BehaviorSubject<Boolean> mIsRemoconHighSpeedMode;
    private final BehaviorSubject<Boolean> mIsRemoconSelectionHelpEnded;
    private final BehaviorSubject<Boolean> mIsRemoconHighSpeedHelpEnded;
    private final BehaviorSubject<Boolean> mIsAppAlreadyRate;
    private final BehaviorSubject<Integer> mAppLaunchCount;


    /**
     * The version check must run before mIsAppAlreadyRate and mAppLaunchCount are seeded. For
     * example, if the stored counting version is "1.0" and the current one is "1.1", the store is
     * set to "1.1" and the count to 0, so mAppLaunchCount starts at 0 rather than at the old
     * count.
     */
    public AppRepositoryImpl(AppDataStore appDataStore, Context context) {
        mAppDataStore = appDataStore;

        mAppVersion = BehaviorSubject.create(mAppDataStore.getAppVersion(context));
        mAppBuildNumber = BehaviorSubject.create(mAppDataStore.getAppBuildNumber(context));
        mIsTutorialEnded = BehaviorSubject.create(mAppDataStore.isTutorialEnded());
        mUnselectedRemoconTargetUuids = BehaviorSubject.create(mAppDataStore.getCachedUnselectedRemoconTargetUuids());
        mIsMovementHelpEnded = BehaviorSubject.create(mAppDataStore.isMovementHelpEnded());
        mIsRemoconHighSpeedMode = BehaviorSubject.create(mAppDataStore.isRemoconHighSpeedMode());
        mIsRemoconSelectionHelpEnded = BehaviorSubject.create(mAppDataStore.isRemoconSelectionHelpEnded());
        mIsRemoconHighSpeedHelpEnded = BehaviorSubject.create(mAppDataStore.isRemoconHighSpeedHelpEnded());
        if (!mAppDataStore.getAppVersionCountingUp().equals(mAppVersion.getValue())) {
            mAppDataStore.setAppVersionCountingUp(mAppVersion.getValue());
            // アプリのバージョンが変わったので、AppLaunchCountをリセットする
            mAppDataStore.setAppLaunchCount(0);
        }
        // The rated flag is looked up by the current version string, the same key that
        // setAppAlreadyRated writes with.
        mIsAppAlreadyRate = BehaviorSubject.create(mAppDataStore.isAppAlreadyRated(mAppVersion.getValue()));
        mAppLaunchCount = BehaviorSubject.create(mAppDataStore.getAppLaunchCount());
    }

    @Override
    public BehaviorSubject<String> getAppVersion() {
        return mAppVersion;
    }

    @Override
    public BehaviorSubject<String> getAppBuildNumber() {
        return mAppBuildNumber;
    }

    @Override
    public BehaviorSubject<Boolean> isTutorialEnded() {
        return mIsTutorialEnded;
    }

    @Override
    public BehaviorSubject<List<String>> getUnselectedRemoconTargetUuids() {
        return mUnselectedRemoconTargetUuids;
    }

    @Override
    public BehaviorSubject<Boolean> isMovementHelpEnded() {
        return mIsMovementHelpEnded;
    }

    @Override
    public BehaviorSubject<Boolean> isRemoconHighSpeedMode() {
        return mIsRemoconHighSpeedMode;
    }

    @Override
    public BehaviorSubject<Boolean> isRemoconSelectionHelpEnded() {
        return mIsRemoconSelectionHelpEnded;
    }

    @Override
    public BehaviorSubject<Boolean> isRemoconHighSpeedHelpEnded() {
        return mIsRemoconHighSpeedHelpEnded;
    }

    @Override
    public BehaviorSubject<Integer> getAppLaunchCount() {
        return mAppLaunchCount;
    }

    @Override
    public BehaviorSubject<Boolean> isAppAlreadyRate() {
        return mIsAppAlreadyRate;
    }

    /**
     * Version and build number are not re-read; they keep the values read from the context at
     * construction.
     */
    @Override
    public void refreshAll() {
        mIsTutorialEnded.onNext(mAppDataStore.isTutorialEnded());
        mUnselectedRemoconTargetUuids.onNext(mAppDataStore.getCachedUnselectedRemoconTargetUuids());
        mIsMovementHelpEnded.onNext(mAppDataStore.isMovementHelpEnded());
        mIsRemoconHighSpeedMode.onNext(mAppDataStore.isRemoconHighSpeedMode());
        mIsRemoconSelectionHelpEnded.onNext(mAppDataStore.isRemoconSelectionHelpEnded());
        mIsRemoconHighSpeedHelpEnded.onNext(mAppDataStore.isRemoconHighSpeedHelpEnded());
        mIsAppAlreadyRate.onNext(mAppDataStore.isAppAlreadyRated(mAppVersion.getValue()));
        mAppLaunchCount.onNext(mAppDataStore.getAppLaunchCount());
    }

    /**
     * The store is written before the emit, so a subscriber that reads the store in response
     * already sees the new value.
     */
    @Override
    public void endTutorial(boolean ended) {
        mAppDataStore.endTutorial(ended);
        mIsTutorialEnded.onNext(ended);
    }

    @Override
    public void setUnselectedRemoconTargets(@NonNull List<String> unselectedRemoconTargetUuids) {
        mAppDataStore.setUnselectedRemoconTargets(unselectedRemoconTargetUuids);
        mUnselectedRemoconTargetUuids.onNext(unselectedRemoconTargetUuids);
    }

    @Override
    public void setMovementHelpEnded(boolean ended) {
        mAppDataStore.setMovementHelpEnded(ended);
        mIsMovementHelpEnded.onNext(ended);
    }

    @Override
    public void setRemoconHighSpeedMode(boolean isHighSpeedMode) {
        mAppDataStore.setRemoconHighSpeedMode(isHighSpeedMode);
        mIsRemoconHighSpeedMode.onNext(isHighSpeedMode);
    }

    @Override
    public void setRemoconSelectionHelpEnded(boolean ended) {
        mAppDataStore.setRemoconSelectionHelpEnded(ended);
        mIsRemoconSelectionHelpEnded.onNext(ended);
    }

    @Override
    public void setRemoconHighSpeedHelpEnded(boolean ended) {
        mAppDataStore.setRemoconHighSpeedHelpEnded(ended);
        mIsRemoconHighSpeedHelpEnded.onNext(ended);
    }

    /**
     * Not backed by a subject; reads and writes go straight to the store.
     */
    @Override
    @Nullable
    public Date getLatestLoginDate() {
        return mAppDataStore.getLatestLoginDate();
    }

    @Override
    public void setLatestLoginDate(@Nullable Date loginDate) {
        mAppDataStore.setLatestLoginDate(loginDate);
    }

    /**
     * Emits the value re-read from the store for the current version rather than the argument, so
     * subscribers see exactly what later lookups will return.
     */
    @Override
    public void setAppAlreadyRated(boolean alreadyRated) {
        mAppDataStore.setAppAlreadyRated(alreadyRated, mAppVersion.getValue());
        mIsAppAlreadyRate.onNext(mAppDataStore.isAppAlreadyRated(mAppVersion.getValue()));
    }

    /**
     * If the previous login was earlier on the same local day, the formatted dates match and the
     * count is unchanged. If it was on any earlier day, or there is none, the count goes up by one
     * and is emitted. The login date is overwritten in every case.
     */
    @Override
    public void addAppLaunchCountAndLoginDate() {
        final Date latestLoginDate = mAppDataStore.getLatestLoginDate();
        final Date currentLoginDate = new Date();
        if (isNotSameDay(latestLoginDate, currentLoginDate)) {
            mAppDataStore.addAppLaunchCount();
            mAppLaunchCount.onNext(mAppDataStore.getAppLaunchCount());
        }
        mAppDataStore.setLatestLoginDate(currentLoginDate);
    }

    @Override
    public void setAppLaunchCount(int count) {
        mAppDataStore.setAppLaunchCount(count);
        // Emits the stored count rather than the argument, matching what the store holds after the
        // write.
        mAppLaunchCount.onNext(mAppDataStore.getAppLaunchCount());
    }

    // ***************************
    // ----  private method  ----
    // ***************************
    private boolean isNotSameDay(@Nullable Date latestLoginDate, @NonNull Date currentDate) {
        // With no recorded login, the launch is treated as a new day.
        if (latestLoginDate == null)
            return true;

        // The dates are compared as yyyy-MM-dd strings in the formatter's default time zone, so
        // the day boundary is local midnight and the time of day is ignored. SimpleDateFormat is
        // not thread-safe; a new instance per call keeps calls from sharing one.
        final String latestLoginDateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(latestLoginDate);
        final String currentDateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(currentDate);

        return !latestLoginDateStr.equals(currentDateStr);
    }
}
