/*
 * Exposes the app's stored version, build number, tutorial flag and help-completion flags by
 * forwarding to AppRepository, and keeps one in-memory flag that decides whether the
 * firmware-updating help may be shown. That flag is a BehaviorSubject that starts at false. Each
 * app-becomes-active event sets it to true, requestFirmwareUpdatingHelpLater sets it to false, and
 * _cleanUp sets it to true after resetting the stored flags. The stored flags live only in the
 * repository, while the firmware help flag is never persisted and starts at false again with each
 * new AppModel.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.repository.AppEventRepository;
import jp.co.rensalio.chicken.domain.repository.AppRepository;

import rx.subjects.BehaviorSubject;

public class AppModel {
    //==============================================================================================
    // Variables
    //----------------------------------------------------------------------------------------------
    private final AppRepository mAppRepo;
    /**
     * Used only in the constructor, to listen for app-becomes-active events.
     */
    private final AppEventRepository mAppEventRepo;
    /**
     * As a BehaviorSubject it replays its latest value to each new subscriber, so a screen that
     * subscribes later still learns whether the help may be shown.
     */
    private final BehaviorSubject<Boolean> mCanShowFirmwareUpdatingHelp = BehaviorSubject.create(false);

    //==============================================================================================
    // Getter
    //----------------------------------------------------------------------------------------------
    // アプリバージョン
    public BehaviorSubject<String> getAppVersion() {
        return mAppRepo.getAppVersion();
    }
    // ビルド番号
    public BehaviorSubject<String> getAppBuildNumber() {
        return mAppRepo.getAppBuildNumber();
    }

    // チュートリアル設定値
    public BehaviorSubject<Boolean> isTutorialEnded() {
        return mAppRepo.isTutorialEnded();
    }

    // 操縦ヘルプ設定値
    public BehaviorSubject<Boolean> isMovementHelpEnded() {
        return mAppRepo.isMovementHelpEnded();
    }

    // リモコン選択ヘルプ設定値
    public BehaviorSubject<Boolean> isRemoconSelectionHelpEnded() {
        return mAppRepo.isRemoconSelectionHelpEnded();
    }

    // リモコン高速化ヘルプ設定値
    public BehaviorSubject<Boolean> isRemoconHighSpeedHelpEnded() {
        return mAppRepo.isRemoconHighSpeedHelpEnded();
    }

    // ファームウェアアップデートヘルプを表示できるかどうか
    public BehaviorSubject<Boolean> isAbleToShowFirmwareUpdatingHelp() {
        // Returns the subject itself, so callers can read getValue() or push values into it
        // directly.
        return mCanShowFirmwareUpdatingHelp;
    }

    //==============================================================================================
    // Constructor
    //----------------------------------------------------------------------------------------------
    public AppModel(@NonNull AppRepository appRepository,
                    @NonNull AppEventRepository appEventRepo) {
        mAppRepo = appRepository;
        mAppEventRepo = appEventRepo;

        // The returned subscription is not stored, so this handler runs for as long as the
        // repository's stream emits; each activation re-enables the help and undoes any earlier
        // requestFirmwareUpdatingHelpLater.
        mAppEventRepo.getAppDidBecomeActive().subscribe((a) -> mCanShowFirmwareUpdatingHelp.onNext(true));
    }

    //==============================================================================================
    // Public method
    //----------------------------------------------------------------------------------------------
    public void refreshAll() {
        mAppRepo.refreshAll();
    }

    //==============================================================================================
    // Internal method
    //----------------------------------------------------------------------------------------------
    void _cleanUp() {
        // Package-private reset: writes false to the tutorial flag and the three stored help flags
        // through the repository, then re-allows the firmware help right away instead of waiting
        // for the next activation.
        endTutorial(false);
        setMovementHelpEnded(false);
        setRemoconSelectionHelpEnded(false);
        setRemoconHighSpeedHelpEnded(false);

        mCanShowFirmwareUpdatingHelp.onNext(true);
    }

    //==============================================================================================
    // Tutorial
    //----------------------------------------------------------------------------------------------
    // チュートリアルの設定値変更
    public void endTutorial(boolean value) {
        mAppRepo.endTutorial(value);
    }

    //==============================================================================================
    // Help Movement
    //----------------------------------------------------------------------------------------------
    // 歩行ヘルプの設定値変更
    public void setMovementHelpEnded(boolean value) {
        mAppRepo.setMovementHelpEnded(value);
    }

    //==============================================================================================
    // Help Remocon Selection
    //----------------------------------------------------------------------------------------------
    // リモコン選択画面ヘルプの設定値変更
    public void setRemoconSelectionHelpEnded(boolean value) {
        mAppRepo.setRemoconSelectionHelpEnded(value);
    }

    //==============================================================================================
    // Help Remocon HighSpeed
    //----------------------------------------------------------------------------------------------
    // リモコン高速化ヘルプの設定値変更
    public void setRemoconHighSpeedHelpEnded(boolean value) {
        mAppRepo.setRemoconHighSpeedHelpEnded(value);
    }

    //==============================================================================================
    // Help FirmwareUpdating
    //----------------------------------------------------------------------------------------------
    // 次回アプリ再開時までFirmwareUpdatingHelpを表示できないようにする
    public void requestFirmwareUpdatingHelpLater() {
        // Suppression lasts only until the next app-becomes-active event, whose handler in the
        // constructor sets the flag back to true.
        mCanShowFirmwareUpdatingHelp.onNext(false);
    }
}
