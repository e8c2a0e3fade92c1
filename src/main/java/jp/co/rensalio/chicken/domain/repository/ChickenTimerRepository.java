package jp.co.rensalio.chicken.domain.repository;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.entity.ChickenTimerTarget;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;

import rx.subjects.BehaviorSubject;

public interface ChickenTimerRepository {
    /**
     * リフレッシュしてChickenTimerリストを構築し直す。
     */
    public void refreshTimers() throws InternalException;

    /**
     * アプリが保持しているChickenTimerのリストをObservableとして取得する。
     *
     * @return ChickenTimerのリスト
     */
    BehaviorSubject<List<ChickenTimer>> getTimers();

    /**
     * アプリが保持しているChickenTimerのリストを取得し返す。
     *
     * @return ChickenTimerのリスト
     * @throws InternalException
     */
    @NonNull
    List<ChickenTimer> findAll() throws InternalException;

    /**
     * 指定UUIDに対応するChickenTimerのリストを取得し返す。
     *
     * @param uuids 取得対象のUUID。
     * @return ChickenTimerのリスト。
     * @throws InternalException
     */
    @NonNull
    List<ChickenTimer> findByUuids(List<String> uuids) throws InternalException;

    /**
     * 指定のターゲットをもつChickenTimerを取得し返す。
     *
     * @param target 取得対象のChickenTimerTarget。
     * @return 取得対象を持つChickenTimer
     * @throws InternalException
     */
    @NonNull
    ChickenTimer findByTarget(ChickenTimerTarget target) throws InternalException;

    /**
     * 指定のUUIDをもつChickenTimerを取得し返す。
     *
     * @param uuid 取得対象のUUID。
     * @return ChickenTimer
     * @throws InternalException
     */
    @NonNull
    ChickenTimer findByUuid(String uuid) throws InternalException;

    /**
     * 指定タイマーのchickenIds以外が同じそうなタイマーのリストを返す。
     *
     * @param timer 対象ChickenTimer
     * @return 同時刻に実行される可能性のあるタイマーのリスト
     * @throws InternalException
     */
    @NonNull
    List<ChickenTimer> findBySameTimerWithoutChickenIds(ChickenTimer timer)
            throws InternalException;

    /**
     * 指定UUIDのChickenが持つChickenTimerTargetを更新し、そのリストを返す。
     *
     * @param chickenUuid 更新対象のChickenのUUID
     * @param active    設定するアクティブ状態
     * @return ChickenTimerTargetのリスト
     * @throws InternalException
     */
    @NonNull
    List<ChickenTimerTarget> updateTimerTargetsFor(String chickenUuid, boolean active)
            throws InternalException;

    /**
     * ChickenTimerを指定の内容で更新し、ChickenTimerを返す。 新規に作成される場合もある。
     *
     * @param timer 更新対象のChickenTimer
     * @return ChickenTimer
     * @throws InternalException
     */
    @NonNull
    ChickenTimer update(ChickenTimer timer) throws InternalException;

    /**
     * ChickenTimerを指定の内容で作成し、ChickenTimerを返す。 新規に作成される場合もある。
     *
     * @param timer 作成対象のChickenTimer
     * @return ChickenTimer
     * @throws InternalException
     */
    @NonNull
    ChickenTimer create(ChickenTimer timer) throws InternalException;

    /**
     * 指定UUIDのChickenTimerをDBから削除する。 TimerTargetは別途reloadするまで残留する。
     *
     * @param uuid 削除対象のUUID。
     * @throws InternalException
     */
    void delete(@NonNull String uuid) throws InternalException;

    /**
     * DBから全て削除する。
     *
     * @throws InternalException
     */
    void deleteAll() throws InternalException;

    /**
     * 指定IDにリンクしているChickenTimerを削除する。
     *
     * @param id リンク先
     * @throws InternalException
     */
    void deleteRelated(String id) throws InternalException;

    /**
     * 使用されていないChickenTimerIdを提供可能かどうかを取得する。
     *
     * @return 提供状態の場合はtrue。
     */
    boolean hasUnusedTimerId();

    /**
     * 未使用のChickenTimerIdを生成する。
     *
     * @return 未使用のChickenTimerId
     * @throws InternalException
     */
    byte[] genNewTimerId() throws InternalException;

    /**
     * 指定のChickenTimerIdを使用中状態にする。
     *
     * @param timerId ChickenTimerId
     * @return ChickenTimerId。該当しない場合はnull
     */
    @Nullable
    byte[] useTimerId(byte[] timerId);

    /**
     * 指定のChickenTimerIdを再利用可能状態にする。
     *
     * @param timerId ChickenTimerId
     */
    void reuseTimerId(byte[] timerId);

    /**
     * 指定ChickenTimerが他のタイマーと衝突していないかをチェックする。
     *
     * @param timer 対象ChickenTimer
     * @throws InternalException
     */
    void checkConflict(ChickenTimer timer) throws InternalException;

    /**
     * 指定ChickenTimerと衝突しているChickenTimerのリストを返す。
     *
     * @param timer 対象ChickenTimer
     * @return 衝突しているChickenTimerのリスト
     * @throws InternalException
     */
    @NonNull
    List<ChickenTimer> findConflict(ChickenTimer timer) throws InternalException;
}
