/*
 * Gives the main screen the app's chicken list, initialization results and app-rating prompt
 * state, and forwards reconnect, rating and initialization requests to the domain models. Reads of
 * current state go straight to the models' latest values, while reconnect and initialization are
 * handed to Async.global as tasks instead of being called directly.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;

import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.model.AppModel;
import jp.co.rensalio.chicken.domain.model.AppRateModel;
import jp.co.rensalio.chicken.domain.model.ChickenConnectionModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.InitializeModel;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.Observable;

public class MainViewModel {
    private final AppModel mAppModel;
    private final ChickenModel mChickenModel;
    private final ChickenConnectionModel mChickenConnectionModel;
    private final InitializeModel mInitializeModel;
    private final AppRateModel mAppRateModel;

    public boolean shouldInitialize() {
        // True only when the tutorial has ended and no chicken is stored yet; for example, an
        // ended tutorial with two chickens gives false.
        return mAppModel.isTutorialEnded().getValue() && mChickenModel.getChickens().getValue().isEmpty();
    }

    @NonNull
    public List<Chicken> getChickensValue() {
        // Latest value of the chicken list, read without subscribing.
        return mChickenModel.getChickens().getValue();
    }

    @NonNull
    public Observable<Boolean> canAddNewChicken() {
        return mChickenModel.canAddNewChicken();
    }

    @NonNull
    public Observable<List<Chicken>> getChickens() {
        return mChickenModel.getChickens();
    }

    @NonNull
    public Observable<Void> getInitialized() {
        return mInitializeModel.getInitialized();
    }

    @NonNull
    public Observable<InternalException> getInitializeError() {
        return mInitializeModel.getInitializeError();
    }

    @NonNull
    public Observable<Boolean> isNeedToRequest() {
        return mAppRateModel.isNeedToRequest();
    }

    public MainViewModel(@NonNull AppModel appModel,
                         @NonNull ChickenModel chickenModel,
                         @NonNull ChickenConnectionModel chickenConnectionModel,
                         @NonNull InitializeModel initializeModel,
                         @NonNull AppRateModel appRateModel) {
        mAppModel = appModel;
        mChickenModel = chickenModel;
        mChickenConnectionModel = chickenConnectionModel;
        mInitializeModel = initializeModel;
        mAppRateModel = appRateModel;
    }

    public void reconnect() {
        Async.global(() -> {
            // Connecting is resumed before reconnect runs, and both run within the same task
            // passed to Async.global.
            mChickenConnectionModel.resumeConnecting();
            mChickenConnectionModel.reconnect();
        });
    }

    public void endAppRate() {
        mAppRateModel.endAppRate();
    }

    public void initializeApp() {
        // Completion and failure of initialize are reported through getInitialized and
        // getInitializeError, not returned here.
        Async.global(mInitializeModel::initialize);
    }
}
