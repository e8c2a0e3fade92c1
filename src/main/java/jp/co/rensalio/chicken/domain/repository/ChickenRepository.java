package jp.co.rensalio.chicken.domain.repository;

import android.support.annotation.NonNull;

import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;

import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public interface ChickenRepository {
    /**
     * リフレッシュしてChickenリストを取得する。
     */
    public void refreshChickens();

    /**
     * リソースを解放する。
     */
    void tearDown();

    /**
     * Chickenへの接続を待機するPAddressをObservableとして取得する。
     *
     * @return PublishSubject Observable
     */
    PublishSubject<String> getConnectedPAddress();

    /**
     * Chickenから切断されたPAddressをObservableとして取得する。
     *
     * @return PublishSubject Observable
     */
    public PublishSubject<String> getDisconnectedPAddress();

    /**
     * Chickenの変更をObservableとして取得する。
     *
     * @return PublishSubject Observable
     */
    PublishSubject<Chicken> getStateChangedChicken();

    /**
     * アプリが保持しているChickenのリストをObservableとして取得する。
     *
     * @return BehaviorSubject Observable
     */
    BehaviorSubject<List<Chicken>> getChickens();

    /**
     * アプリが保持しているChickenのリストを取得し返す。
     *
     * @return Chickenのリスト
     */
    @NonNull
    List<Chicken> findAll() throws InternalException;

    /**
     * 指定IDに対応するChickenを取得し返す。
     *
     * @param id 取得対象のID。
     * @return Chicken
     */
    @NonNull
    Chicken findById(@NonNull byte[] id) throws InternalException;

    /**
     * 指定IDのリストに対応するChickenのリストを取得し返す。
     *
     * @param ids 取得対象のID
     * @return Chickenのリスト
     */
    @NonNull
    List<Chicken> findByIds(@NonNull List<byte[]> ids) throws InternalException;

    /**
     * IDが衝突しかねない状態のChickenを、IDから取得し返す。最下位2Byteの同一性で判定する。
     *
     * @param conflictId 取得対象のID。
     * @return 重複する可能性のあるIDのChicken。
     */
    @NonNull
    Chicken findByConflictedId(@NonNull byte[] conflictId) throws InternalException;

    /**
     * 指定UUIDに対応するChickenのリストを取得し返す。
     *
     * @param uuids 取得対象のUUID。
     * @return Chickenのリスト。
     */
    @NonNull
    List<Chicken> findByUuids(@NonNull List<String> uuids) throws InternalException;

    /**
     * 指定UUIDに対応するChickenを取得し返す。
     *
     * @param uuid 取得対象のUUID
     * @return Chicken
     */
    @NonNull
    Chicken findByUuid(@NonNull String uuid) throws InternalException;

    /**
     * 指定UUIDに対応するPAddressを取得し返す。
     *
     * @param uuid 取得対象のUUID
     * @return PAddress
     */
    @NonNull
    String findPAddressByCUuid(@NonNull String uuid) throws InternalException;

    /**
     * 指定PAddressに対応するChickenを取得し返す。
     *
     * @param pAddress 取得対象のPAddress
     * @return Chicken
     */
    @NonNull
    Chicken findByPAddress(@NonNull String pAddress) throws InternalException;

    /**
     * Chickenを新規に保存し、保存したChickenを返す。
     *
     * @param chicken 保存対象のChicken
     * @return Chicken
     */
    @NonNull
    Chicken create(@NonNull Chicken chicken) throws InternalException;

    /**
     * Chickenリストを指定の内容で更新し、Chickenリストを返す。<br>
     * 新規に作成される場合もある。
     *
     * @param chickens 更新対象のChicken
     * @return Chickenリスト
     */
    @NonNull
    List<Chicken> update(@NonNull List<Chicken> chickens) throws InternalException;

    /**
     * Chickenを指定の内容で更新し、Chickenを返す。 新規に作成される場合もある。
     *
     * @param chicken 更新対象のChicken
     * @return Chicken
     */
    @NonNull
    Chicken update(@NonNull Chicken chicken) throws InternalException;

    /**
     * ChickenのUuidに一致する内容で更新し、Chickenを返す。<br>
     * PAddressに一致するものがある場合、既に保持されている場合に更新し、無ければ保持されていないPAddressとして無視する。 新規に作成される場合もあるが、この場合PAddressの新規指定でなければCUuidの情報がないので要注意。
     *
     * @param pAddress 更新を指定するPAddress
     * @param state    Chickenに設定するPeripheralの状態
     * @return Chicken。更新でも新規でなくてもこれを利用できる。
     */
    @NonNull
    Chicken update(String pAddress, ConnectionState state)
            throws InternalException;

    /**
     * 指定UUIDのChickenをDBから削除する。 即時反映するわけではない点に注意（内部IDで管理されていて、UUIDとの整合性が取れてないので）。
     *
     * @param uuid 削除対象のUUID。
     */
    void delete(String uuid) throws InternalException;

    /**
     * 指定IDのChickenをDBから削除する。 即時反映する。
     *
     * @param id 削除対象のId。
     */
    void delete(byte[] id) throws InternalException;

    /**
     * DBから全て削除する。
     */
    void deleteAll() throws InternalException;
}
