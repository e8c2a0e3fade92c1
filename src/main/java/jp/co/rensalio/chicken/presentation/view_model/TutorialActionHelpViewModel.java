/*
 * Holds one target chicken for the tutorial's action help screen and lets the screen flip its
 * reversed flag or set its movement. The target is chosen by UUID from the model's chicken list in
 * setTargetChickenUuid; until then getChicken emits nothing and the update methods do nothing.
 * Edits change the held chicken and go through ChickenModel.update. The constructor's subscription
 * to the model's update stream then replaces the held value and fires the reversed and updated
 * streams, but only for the target's UUID, until unsubscribe ends it.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.value_object.ChickenMovement;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class TutorialActionHelpViewModel {
    /* Stream */
    private final CompositeSubscription mCompositeSubscription;

    /**
     * Starts as null, so getChickenValue can return null until a target is set; getChicken filters
     * that null out.
     */
    private final BehaviorSubject<Chicken> mNewChicken;
    private final PublishSubject<Chicken> mUpdated;

    private final PublishSubject<Boolean> mIsReversed;

    private final PublishSubject<Void> mHelpEnded;

    public Observable<Chicken> getChicken () { return mNewChicken.asObservable().filter(chicken -> chicken != null); }
    public Observable<Chicken> getUpdated () { return mUpdated; }

    public Observable<Boolean> isReversed () { return mIsReversed; }

    public Observable<Void> getHelpEnded() { return mHelpEnded; }

    public Observable<InternalException> getUpdateError() { return mChickenModel.getUpdateError(); }


    /* Model */

    private final ChickenModel mChickenModel;


    /* Public */

    @Nullable public Chicken getChickenValue () { return mNewChicken.getValue(); }


    /* Constructor */

    public TutorialActionHelpViewModel (@NonNull ChickenModel chickenModel) {
        mCompositeSubscription = new CompositeSubscription();

        mNewChicken = BehaviorSubject.create((Chicken) null);
        mUpdated = PublishSubject.create();
        mIsReversed = PublishSubject.create();
        mHelpEnded = PublishSubject.create();


        mChickenModel = chickenModel;

        /* Stream */
        mCompositeSubscription.addAll(
                mChickenModel.getUpdated().subscribe(chicken -> {
                    // Updates that arrive before a target is chosen are dropped.
                    if (mNewChicken.getValue() == null) {
                        return;
                    }

                    if (mNewChicken.getValue().getUuid().equals(chicken.getUuid())) {
                        // The held chicken is replaced first, so subscribers of isReversed and
                        // getUpdated that read getChickenValue already see the new state.
                        mNewChicken.onNext(chicken);

                        mIsReversed.onNext(chicken.isReversed());

                        mUpdated.onNext(chicken);
                    }
                })
        );
    }


    /* Public */

    public void unsubscribe () {
        mCompositeSubscription.clear();
    }

    public void setTargetChickenUuid (@NonNull String uuid) {
        // Assumes the model's list value is non-null; a UUID that is not in the list keeps the
        // current target and only logs a warning.
        List<Chicken> allChickens = mChickenModel.getChickens().getValue();
        for (Chicken chicken : allChickens) {
            if (chicken.getUuid().equals(uuid)) {
                mNewChicken.onNext(chicken);
                return;
            }
        }
        Log.w(getClass().getSimpleName(), "Unexpected new ChickenUUID");
    }

    public void updateReverse () {
        if (mNewChicken.getValue() == null) {
            return;
        }

        boolean isReverse = mNewChicken.getValue().isReversed();

        // The held object is changed in place before update; isReversed only fires once the model
        // reports the update back.
        mNewChicken.getValue().setReversed(!isReverse);
        mChickenModel.update(mNewChicken.getValue());
    }

    public void updateMovement (@NonNull ChickenMovement movement) {
        if (mNewChicken.getValue() == null) {
            return;
        }

        mNewChicken.getValue().setMovement(movement);
        mChickenModel.update(mNewChicken.getValue());
    }

    public void endHelp () {
        // Emits null because the stream carries Void.
        mHelpEnded.onNext(null);
    }
}
