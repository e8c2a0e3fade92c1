/*
 * Sets up app-wide services at process start and turns activity lifecycle events into three
 * app-level signals: will enter foreground, did become active, and did enter background. onCreate
 * starts crash reporting, sets the default Realm configuration with its migration, sets up the
 * Container, and then registers a listener. That listener counts started and stopped activities
 * and pushes a null item into the matching subject when the number of started activities crosses
 * between zero and one.
 */
package jp.co.rensalio.chicken;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import jp.co.rensalio.chicken.data.service.AppMigration;
import jp.co.rensalio.chicken.util.app.Container;

import rx.Observable;
import rx.subjects.PublishSubject;

public class ChickenApplication extends Application {
    private static final String TAG = "ChickenApplication";

    // MARK: - Private properties

    @NonNull
    private final PublishSubject<Void> mAppDidBecomeActive = PublishSubject.create();
    @NonNull
    private final PublishSubject<Void> mAppWillEnterForeground = PublishSubject.create();
    @NonNull
    private final PublishSubject<Void> mAppDidEnterBackground = PublishSubject.create();

    // MARK: - Public

    private class ChickenLifecycleCallbacks implements ActivityLifecycleCallbacks {

        /**
         * mStarted minus mStopped is the number of activities currently started; both counters
         * only grow, and only this listener changes them.
         */
        private int mStarted = 0;
        private int mStopped = 0;

        /**
         * ApplicationのBackground/Foregroundを判別する為の処理
         * Application Will Enter Foreground
         *
         * @param activity NonNull activity
         */
        @Override
        public void onActivityStarted(Activity activity) {
            mStarted++;
            // A difference of exactly 1 right after the increment means no other activity is
            // started, for example 1 started and 0 stopped at launch, or 3 started and 2 stopped
            // on return from the background.
            if ((mStarted - mStopped) == 1) {
                Log.i(TAG, "Application Will Enter Foreground");
                mAppWillEnterForeground.onNext(null);
            }
        }

        /**
         * ApplicationのBackground/Foregroundを判別する為の処理
         * Application Did Become Active
         *
         * @param activity NonNull activity
         */
        @Override
        public void onActivityResumed(Activity activity) {
            // This fires on each resume while exactly one activity is started, not just the first
            // one, so a single activity that is paused and then resumed signals again.
            if ((mStarted - mStopped) == 1) {
                Log.i(TAG, "Application Did Become Active");
                mAppDidBecomeActive.onNext(null);
            }
        }

        /**
         * ApplicationのBackground/Foregroundを判別する為の処理
         * Application Did Enter Background
         *
         * @param activity NonNull activity
         */
        @Override
        public void onActivityStopped(Activity activity) {
            mStopped++;
            // Stopped catching up with started means no activity is left started, for example 2
            // and 2 after the last screen leaves; a newly opened activity starts before the
            // previous one stops, so moving between screens does not reach this.
            if (mStarted <= mStopped) {
                Log.i(TAG, "Application Did Enter Background");
                mAppDidEnterBackground.onNext(null);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityPaused(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    @NonNull
    public Observable<Void> getAppDidEnterBackground() {
        return mAppDidEnterBackground;
    }
    @NonNull
    public Observable<Void> getAppWillEnterForeground() {
        return mAppWillEnterForeground;
    }
    @NonNull
    public Observable<Void> getAppDidBecomeActive() {
        return mAppDidBecomeActive;
    }

    @NonNull
    public static ChickenApplication get(@NonNull Context c) {
        // Casts the application context, so this throws ClassCastException if the app's
        // Application class is not ChickenApplication.
        return (ChickenApplication) c.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crashlytics
        Fabric.with(this, new Crashlytics());

        Context context = getApplicationContext();

        // マルチデックスの設定
        MultiDex.install(this);

        // DBの設定
        AppMigration migration = new AppMigration();
        migration.init(context);
        Realm.init(context);
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .schemaVersion(AppMigration.LATEST_REALM_SCHEMA_VERSION)
                .migration(migration).build();
        // As the default, this configuration makes later default Realm instances open at
        // LATEST_REALM_SCHEMA_VERSION and run the migration on an older file.
        Realm.setDefaultConfiguration(realmConfig);

        // Containerをセットアップ
        Container.setUp(getApplicationContext());

        // Registered in onCreate, before any activity exists, so both counters start at zero for
        // the first activity.
        registerActivityLifecycleCallbacks(new ChickenLifecycleCallbacks());
    }
}
