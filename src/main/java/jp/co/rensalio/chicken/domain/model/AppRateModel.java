/*
 * Decides when to ask the user to rate the app and publishes that decision on mIsNeedToRequest. On
 * each app-becomes-active event, but only once the movement help has been completed, it records a
 * launch through AppRepository. If the app is still unrated and the launch count has reached five,
 * it sets the subject to true. Whenever the repository's already-rated flag emits true, the
 * request is withdrawn.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.repository.AppEventRepository;
import jp.co.rensalio.chicken.domain.repository.AppRepository;

import rx.subjects.BehaviorSubject;

public class AppRateModel {
    //==============================================================================================
    // Constants
    //----------------------------------------------------------------------------------------------
    private static final int LAUNCHED_COUNT_FOR_RATE_REQUEST = 5;

    //==============================================================================================
    // Variables
    //----------------------------------------------------------------------------------------------
    private final AppRepository mAppRepo;
    private final AppEventRepository mAppEventRepo;

    private final BehaviorSubject<Boolean> mIsNeedToRequest = BehaviorSubject.create(false);

    //==============================================================================================
    // Getter
    //----------------------------------------------------------------------------------------------
    public BehaviorSubject<Boolean> isNeedToRequest() {
        return mIsNeedToRequest;
    }

    //==============================================================================================
    // Constructor
    //----------------------------------------------------------------------------------------------
    public AppRateModel(@NonNull AppRepository appRepository,
                        @NonNull AppEventRepository appEventRepo
    ) {
        mAppRepo = appRepository;
        mAppEventRepo = appEventRepo;

        // 評価したことがあれば、レート表示の要求を取り下げる
        mAppRepo.isAppAlreadyRate()
                .filter(flag -> flag)
                .subscribe((flag) -> {
                    mIsNeedToRequest.onNext(false);
                });

        // 歩行ヘルプを見終えた後、アクティブ状態になるたびに起動数を加算
        mAppEventRepo.getAppDidBecomeActive()
                .filter(aVoid -> mAppRepo.isMovementHelpEnded().getValue())
                .subscribe((aVoid) -> {
                    mAppRepo.addAppLaunchCountAndLoginDate();

                    // 未評価で起動数が規定回数に達したらレート表示を要求
                    if (!mAppRepo.isAppAlreadyRate().getValue() &&
                            mAppRepo.getAppLaunchCount().getValue() >= LAUNCHED_COUNT_FOR_RATE_REQUEST) {
                        mIsNeedToRequest.onNext(true);
                    }
                });
    }

    //==============================================================================================
    // Internal method
    //----------------------------------------------------------------------------------------------
    void _cleanUp() {
        // Resets only the stored rating state; mIsNeedToRequest keeps its current value until the
        // next qualifying activation or rated emission.
        mAppRepo.setAppAlreadyRated(false);
        mAppRepo.setAppLaunchCount(0);
        mAppRepo.setLatestLoginDate(null);
    }

    //==============================================================================================
    // Public method
    //----------------------------------------------------------------------------------------------
    // 評価済みフラグをONにする
    public void endAppRate() {
        // Writes only the repository flag; the request is withdrawn only if isAppAlreadyRate then
        // emits true to the constructor's subscription.
        mAppRepo.setAppAlreadyRated(true);
    }
}
