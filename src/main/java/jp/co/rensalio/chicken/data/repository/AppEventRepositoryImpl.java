/*
 * Turns app lifecycle changes and screen on/off broadcasts into Observables of Void. The
 * constructor calls subscribe, which registers a broadcast receiver for the two screen actions and
 * forwards the application's foreground, active and background streams into PublishSubjects.
 * unsubscribe clears only those forwarding subscriptions. The getters always return the same
 * subject instances, so a caller's subscription stays valid across later subscribe and unsubscribe
 * calls. PublishSubjects replay nothing, so a subscriber sees only events emitted after it
 * subscribes.
 */
package jp.co.rensalio.chicken.data.repository;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.util.Log;

import jp.co.rensalio.chicken.ChickenApplication;
import jp.co.rensalio.chicken.domain.repository.AppEventRepository;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class AppEventRepositoryImpl implements AppEventRepository {
    private static final String TAG = AppEventRepositoryImpl.class.getSimpleName();

    private final PublishSubject<Void> mAppWillEnterForeground = PublishSubject.create();
    private final PublishSubject<Void> mAppDidBecomeActive = PublishSubject.create();
    private final PublishSubject<Void> mAppDidEnterBackground = PublishSubject.create();
    private final PublishSubject<Void> mDidScreenOn = PublishSubject.create();
    private final PublishSubject<Void> mDidScreenOff = PublishSubject.create();

    /**
     * Not final because subscribe swaps in a new composite each time it runs.
     */
    private CompositeSubscription mSubscription = new CompositeSubscription();

    public AppEventRepositoryImpl(@NonNull Context context) {
        subscribe(context);
    }

    @Override
    public Observable<Void> getAppWillEnterForeground() {
        return mAppWillEnterForeground;
    }

    @Override
    public Observable<Void> getAppDidBecomeActive() {
        return mAppDidBecomeActive;
    }

    @Override
    public Observable<Void> getAppDidEnterBackground() {
        return mAppDidEnterBackground;
    }

    @Override
    public Observable<Void> getDidScreenOn() {
        return mDidScreenOn;
    }

    @Override
    public Observable<Void> getDidScreenOff() {
        return mDidScreenOff;
    }

    @Override
    public void subscribe(@NonNull Context context) {
        final ChickenApplication application = ChickenApplication.get(context);

        context.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // Clearing first unsubscribes the previous forwarders, so calling subscribe again does not
        // deliver each lifecycle event twice.
        mSubscription.clear();
        mSubscription = new CompositeSubscription();
        mSubscription.addAll(
                application.getAppWillEnterForeground()
                        .subscribe(mAppWillEnterForeground::onNext),
                application.getAppDidBecomeActive()
                        .subscribe(mAppDidBecomeActive::onNext),
                application.getAppDidEnterBackground()
                        .subscribe(mAppDidEnterBackground::onNext)
        );
    }

    @Override
    public void unsubscribe() {
        // The subjects are not completed here, so existing subscribers stay attached and simply
        // receive no lifecycle events until subscribe runs again.
        mSubscription.clear();
    }


    // Forwards screen on/off broadcasts to the subjects
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The registered filters admit only screen on and screen off, so one of these two
            // branches handles each delivered intent.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i(TAG, "Phone Did Screen off");
                // The subjects carry Void, so null is the only value that can be emitted.
                mDidScreenOff.onNext(null);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG, "Phone Did Screen on");
                mDidScreenOn.onNext(null);
            }
        }
    };
}
