/*
 * Handles a sharing string read from a QR code. It first signals the view that something was
 * received, then has the sharing model apply the encrypted string in an Async.global task. Each
 * value the sharing model reports as applied triggers a chicken reconnect through a subscription
 * made in the constructor, and unsubscribe stops it. The model's apply errors and local errors
 * come out of one merged stream, and the tutorial flag is only stored for the view to read.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.exception.sharing.InternalSharingException;
import jp.co.rensalio.chicken.domain.model.ChickenConnectionModel;
import jp.co.rensalio.chicken.domain.model.SharingModel;
import jp.co.rensalio.chicken.domain.value_object.SharingValue;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class ShareReceiverQRViewModel {
    private final CompositeSubscription mCompositeSubscription;
    private final ChickenConnectionModel mChickenConnectionModel;
    private final SharingModel mSharingModel;
    private final PublishSubject<Void> mReceived;
    private final PublishSubject<InternalSharingException> mError;

    // Properties for View
    public Observable<Void> getReceived() {
        return mReceived;
    }
    public Observable<SharingValue> getApplied() {
        return mSharingModel.getApplied();
    }
    public Observable<InternalSharingException> getError() {
        // Both the model's apply errors and this class's own subject feed the same error stream.
        return Observable.merge(mSharingModel.getApplyError(), mError);
    }

    // tutorial mode flag
    private boolean mIsTutorialMode;
    public boolean isTutorialMode() {
        return mIsTutorialMode;
    }
    public void setTutorialMode(boolean tutorialMode) {
        mIsTutorialMode = tutorialMode;
    }

    public ShareReceiverQRViewModel(@NonNull ChickenConnectionModel chickenConnectionModel,
                                    @NonNull SharingModel sharingModel) {
        mCompositeSubscription = new CompositeSubscription();
        mReceived = PublishSubject.create();
        mError = PublishSubject.create();
        // Starts outside tutorial mode until setTutorialMode is called.
        mIsTutorialMode = false;
        mChickenConnectionModel = chickenConnectionModel;
        mSharingModel = sharingModel;

        // Reconnects after every applied value for as long as this subscription lives.
        mCompositeSubscription.add(mSharingModel.getApplied()
                .subscribe(value -> mChickenConnectionModel.reconnect()
                ));
    }

    public void unsubscribe() {
        mCompositeSubscription.clear();
    }

    public void applyReceivedQRString(@NonNull String encryptedString) {
        // Emitted before the apply task is handed to Async.global, so it comes ahead of any
        // applied or error event that the apply produces.
        mReceived.onNext(null);
        Async.global(() -> mSharingModel.applyEncryptedString(encryptedString));
    }
}
