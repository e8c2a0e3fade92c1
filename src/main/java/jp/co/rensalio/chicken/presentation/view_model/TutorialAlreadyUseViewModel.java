/*
 * Exposes one stream that emits a null Void each time the app model's tutorial-ended stream yields
 * true, dropping every false value.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.model.AppModel;

import rx.Observable;

public class TutorialAlreadyUseViewModel {
    /* Model */

    private final AppModel mAppModel;


    /* Public */

    public Observable<Void> tutorialEnded () {
        return mAppModel.isTutorialEnded()
                .filter(tutorialEnded -> tutorialEnded)
                .map(tutorialEnded -> null);
    }


    /* Constructor */

    public TutorialAlreadyUseViewModel (@NonNull AppModel appModel) {
        mAppModel = appModel;
    }
}
