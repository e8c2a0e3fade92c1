/*
 * Calls disconnectAll on ChickenConnectionModel once the app has stayed in the background or the
 * screen has stayed off for a while, and calls resumeConnecting when the app becomes active again.
 * Three AppEventRepository streams share one pending MyTimer in mDisconnectionTimer. Each
 * background or screen-off event cancels the pending timer and creates a new one with its own
 * delay, and an active event cancels it. The timer's callback pauses connecting before
 * disconnecting. Handlers are attached in the constructor, and unsubscribe() drops them and
 * cancels the pending timer.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.annimon.stream.Optional;

import jp.co.rensalio.chicken.domain.repository.AppEventRepository;
import jp.co.rensalio.chicken.util.lib.MyTimer;

import rx.subscriptions.CompositeSubscription;

public class AppBackgroundModel {
    //==============================================================================================
    // Constants
    //----------------------------------------------------------------------------------------------
    private static final long DISCONNECT_BG_TIMER_MILLI = 30 * 1000;
    private static final long DISCONNECT_SCREEN_OFF_TIMER_MILLI = 8 * 1000;

    //==============================================================================================
    // Variables
    //----------------------------------------------------------------------------------------------
    @NonNull
    private final AppEventRepository mAppEventRepo;
    @NonNull
    private final ChickenConnectionModel mConnectionModel;
    @NonNull
    private CompositeSubscription mSubscription = new CompositeSubscription();

    /**
     * Holds at most one pending disconnection timer. It is null until the first background or
     * screen-off event and keeps its reference after being cancelled.
     */
    @Nullable
    private MyTimer mDisconnectionTimer;

    //==============================================================================================
    // Constructor
    //----------------------------------------------------------------------------------------------
    public AppBackgroundModel(@NonNull AppEventRepository appEventRepository,
                              @NonNull ChickenConnectionModel connectionModel) {
        mAppEventRepo = appEventRepository;
        mConnectionModel = connectionModel;

        subscribe();
    }

    public void subscribe() {
        // Call unsubscribe() before calling this again, because the previous composite is replaced
        // here without being cleared.
        mSubscription = new CompositeSubscription();

        mSubscription.addAll(
                mAppEventRepo.getAppDidBecomeActive()
                        .subscribe(aVoid -> {
                            // Cancelling before resuming stops a pending disconnection from firing
                            // once the app is back, for example when the app returns 10 s into the
                            // 30 s wait.
                            Optional.ofNullable(mDisconnectionTimer).ifPresent(MyTimer::cancel);
                            mConnectionModel.resumeConnecting();
                        }),
                mAppEventRepo.getAppDidEnterBackground()
                        .subscribe(aVoid -> {
                            // Cancel before replacing, so the earlier timer is not left running
                            // without a reference; screen-off followed by background therefore
                            // restarts the wait with the 30 s delay.
                            Optional.ofNullable(mDisconnectionTimer).ifPresent(MyTimer::cancel);
                            mDisconnectionTimer = new MyTimer(this::disconnectAll, DISCONNECT_BG_TIMER_MILLI);
                        }),
                mAppEventRepo.getDidScreenOff()
                        .subscribe(aVoid -> {
                            Optional.ofNullable(mDisconnectionTimer).ifPresent(MyTimer::cancel);
                            mDisconnectionTimer = new MyTimer(this::disconnectAll, DISCONNECT_SCREEN_OFF_TIMER_MILLI);
                        })
        );
    }

    public void unsubscribe() {
        mSubscription.clear();
        Optional.ofNullable(mDisconnectionTimer).ifPresent(MyTimer::cancel);
    }

    //==============================================================================================
    // Private
    //----------------------------------------------------------------------------------------------
    private void disconnectAll() {
        // Pausing comes first, and resumeConnecting in the active handler is its counterpart.
        mConnectionModel.pauseConnecting();
        mConnectionModel.disconnectAll();
    }
}
