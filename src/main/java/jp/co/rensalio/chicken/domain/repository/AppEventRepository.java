package jp.co.rensalio.chicken.domain.repository;

import android.content.Context;
import android.support.annotation.NonNull;

import rx.Observable;

/**
 * Lifecycle and screen events are exposed as Observable<Void>. Each emission only marks that the
 * event happened and carries no value. subscribe(Context) starts the monitoring and unsubscribe()
 * stops it.
 */
public interface AppEventRepository {
    /**
     * ライフサイクルやイベントBroadcastの変化を監視し購読する。<br>
     *
     * @param context コンテキスト
     */
    void subscribe(@NonNull Context context);

    /**
     * ライフサイクルやイベントBroadcastの変化を監視を中止する。
     */
    void unsubscribe();

    // Lifecycle.

    /**
     * アプリがフォアグラウンドに入った事を通知するObservableを返す。
     *
     * @return Observable
     */
    Observable<Void> getAppWillEnterForeground();

    /**
     * アプリがバックグラウンドに入った事を通知するObservableを返す。
     *
     * @return Observable
     */
    Observable<Void> getAppDidEnterBackground();

    /**
     * アプリがアクティブになった事を通知するObservableを返す。
     *
     * @return Observable
     */
    Observable<Void> getAppDidBecomeActive();

    // Broadcast.

    /**
     * スクリーンがオンになった事を通知するObservableを返す。
     *
     * @return Observable
     */
    Observable<Void> getDidScreenOn();

    /**
     * スクリーンがオフになった事を通知するObservableを返す。
     *
     * @return Observable
     */
    Observable<Void> getDidScreenOff();
}
