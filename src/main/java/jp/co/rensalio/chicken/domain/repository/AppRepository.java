package jp.co.rensalio.chicken.domain.repository;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.List;

import rx.subjects.BehaviorSubject;

/**
 * App-wide settings and one-time flags such as launch count, rating, tutorial and help. Most
 * getters return a BehaviorSubject, so a new subscriber gets the latest value at once and the
 * caller can also read or push values directly. getLatestLoginDate is the exception: it returns a
 * plain Date and may be null. Setters take plain values and are separate from the subjects.
 * addAppLaunchCountAndLoginDate updates the count and the login date in one call. The
 * documentation of isRemoconHighSpeedMode describes a profile setting mode, not a speed, so go by
 * that documentation rather than the name. The unselected remocon targets are a list of Chicken
 * UUID strings, and setUnselectedRemoconTargets requires a non-null list.
 */
public interface AppRepository {
    // General.

    /**
     * アプリ情報をリフレッシュして取得し直す。
     */
    void refreshAll();

    /**
     * アプリが設定したバージョン文字列を返す。
     *
     * @return バージョン文字列
     */
    BehaviorSubject<String> getAppVersion();

    /**
     * アプリが設定したビルド番号文字列を返す。
     *
     * @return Observable
     */
    BehaviorSubject<String> getAppBuildNumber();

    // App launch count, latest login date.

    /**
     * アプリの起動回数を返す。
     *
     * @return アプリの起動回数数Observable
     */
    BehaviorSubject<Integer> getAppLaunchCount();

    /**
     * アプリの起動回数を設定する。
     *
     * @param appLaunchCount 設定するアプリの起動回数
     */
    void setAppLaunchCount(int appLaunchCount);

    /**
     * アプリの起動回数を加算し、ログイン日時を設定する。
     */
    void addAppLaunchCountAndLoginDate();

    /**
     * ログイン日時を返す。
     *
     * @return ログイン日時。取得出来ない場合はnull
     */
    @Nullable
    Date getLatestLoginDate();

    /**
     * ログイン日時を設定する。
     *
     * @param latestLoginDate 設定するログイン日時
     */
    void setLatestLoginDate(@Nullable Date latestLoginDate);

    /**
     * アプリに対する評価が済んでいるかどうかを表す、フラグを返す。
     *
     * @return アプリに対する評価が済んでいるかどうかを表す、フラグ
     */
    BehaviorSubject<Boolean> isAppAlreadyRate();

    /**
     * アプリに対する評価が完了済みの場合に、それを表すフラグを設定する。
     *
     * @param appAlreadyRated アプリに対する評価が済んだ場合はtrue
     */
    void setAppAlreadyRated(boolean appAlreadyRated);

    // Tutorial and help.

    /**
     * プロフィール設定を床以外のモードで行うモード。
     *
     * @return 床以外のモードでプロフィール設定を行うモードの場合はtrue
     */
    BehaviorSubject<Boolean> isRemoconHighSpeedMode();

    /**
     * プロフィール設定モードの変更を設定する。
     *
     * @param remoconHighSpeedMode プロフィール設定をその時点で選択されている進行方向とは異なる進行方向で行うモード
     */
    void setRemoconHighSpeedMode(boolean remoconHighSpeedMode);

    /**
     * チュートリアルが終了済みかどうかのフラグを返す。
     *
     * @return チュートリアルが終了済みの場合はtrue
     */
    BehaviorSubject<Boolean> isTutorialEnded();

    /**
     * チュートリアル完了済みフラグを設定する。
     *
     * @param tutorialEnded チュートリアルが完了済みの場合はtrue
     */
    void endTutorial(boolean tutorialEnded);

    /**
     * プロファイル設定モードのヘルプを既に見たかどうかのフラグを返す。
     *
     * @return プロファイル設定モードのヘルプを既に見た場合はtrue
     */
    BehaviorSubject<Boolean> isRemoconSelectionHelpEnded();

    /**
     * プロファイル設定モードのヘルプを既に見たかどうかのフラグを設定する。
     *
     * @param remoconSelectionHelpEnded プロファイル設定モードのヘルプを既に見た場合はtrue
     */
    void setRemoconSelectionHelpEnded(boolean remoconSelectionHelpEnded);

    /**
     * プロファイル設定モード(床)のヘルプを既に見たかどうかのフラグを返す。
     *
     * @return プロファイル設定モードのヘルプを既に見た場合はtrue
     */
    BehaviorSubject<Boolean> isMovementHelpEnded();

    /**
     * プロファイル設定モード(床)のヘルプを既に見たかどうかのフラグを設定する。
     *
     * @param movementHelpEnded プロファイル設定モードのヘルプを既に見た場合はtrue
     */
    void setMovementHelpEnded(boolean movementHelpEnded);

    /**
     * プロファイル設定モード(床以外)のヘルプを既に見たかどうかのフラグを返す。
     *
     * @return プロファイル設定モードのヘルプを既に見た場合はtrue
     */
    BehaviorSubject<Boolean> isRemoconHighSpeedHelpEnded();

    /**
     * プロファイル設定モード(床以外)のヘルプを既に見たかどうかのフラグを設定する。
     *
     * @param remoconHighSpeedHelpEnded プロファイル設定モードのヘルプを既に見た場合はtrue
     */
    void setRemoconHighSpeedHelpEnded(boolean remoconHighSpeedHelpEnded);

    // Select targets of remote-con operation.

    /**
     * 未選択状態のリモコン操作対象Chicken.UUIDを返す。
     *
     * @return 未選択状態のリモコン操作対象Chicken.UUID
     */
    BehaviorSubject<List<String>> getUnselectedRemoconTargetUuids();

    /**
     * 未選択状態のリモコン操作対象Chicken.UUIDを設定する。
     *
     * @param unselectedRemoconTargetUuids 未選択状態のリモコン操作対象Chicken.UUID
     */
    void setUnselectedRemoconTargets(@NonNull List<String> unselectedRemoconTargetUuids);
}
