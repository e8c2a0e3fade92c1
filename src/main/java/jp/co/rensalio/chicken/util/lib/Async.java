/*
 * Runs a callback once, off the caller's thread: global emits one null item and calls onAsync when
 * it reaches an RxJava computation thread.
 */
package jp.co.rensalio.chicken.util.lib;

import android.support.annotation.NonNull;

import rx.Observable;
import rx.schedulers.Schedulers;

public class Async {
    public interface Callback {
        void onAsync();
    }

    public static void global(@NonNull Callback callback) {
        Observable.just(null)
                .observeOn(Schedulers.computation())
                .subscribe(itemObject -> callback.onAsync());
    }
}
