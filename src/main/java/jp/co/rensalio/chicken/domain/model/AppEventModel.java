/*
 * Read-only facade over AppEventRepository. Each getter returns the repository's Observable for
 * one app or screen lifecycle event unchanged, so subscribers see exactly what the repository
 * emits, and the class holds no state or transformation of its own.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.repository.AppEventRepository;

import rx.Observable;

public class AppEventModel {
    //==============================================================================================
    // Variables
    //----------------------------------------------------------------------------------------------
    @NonNull
    private final AppEventRepository mAppEventRepo;

    //==============================================================================================
    // Getter
    //----------------------------------------------------------------------------------------------
    public Observable<Void> getAppWillEnterForeground() {
        return mAppEventRepo.getAppWillEnterForeground();
    }

    public Observable<Void> getAppDidBecomeActive() {
        return mAppEventRepo.getAppDidBecomeActive();
    }

    public Observable<Void> getAppDidEnterBackground() {
        return mAppEventRepo.getAppDidEnterBackground();
    }

    public Observable<Void> getDidScreenOn() {
        return mAppEventRepo.getDidScreenOn();
    }

    public Observable<Void> getDidScreenOff() {
        return mAppEventRepo.getDidScreenOff();
    }

    //==============================================================================================
    // Constructor
    //----------------------------------------------------------------------------------------------
    public AppEventModel(@NonNull AppEventRepository appEventRepository) {
        // The repository is fixed here, and the getters ask it again on each call, so every call
        // returns whatever Observable the repository hands out at that moment.
        mAppEventRepo = appEventRepository;
    }
}
