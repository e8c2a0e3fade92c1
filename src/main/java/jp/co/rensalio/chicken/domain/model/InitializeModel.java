/*
 * Resets six dependent models to their starting state in one call and reports the outcome on one
 * of two PublishSubjects: mInitialized gets a single null on success, and mInitializeError gets
 * the failure. Because these are PublishSubjects, a listener must subscribe before initialize()
 * runs or it misses the result.
 */
package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;
import android.util.Log;

import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;

import rx.Observable;
import rx.subjects.PublishSubject;

public class InitializeModel {
    private final PublishSubject<Void> mInitialized = PublishSubject.create();
    private final PublishSubject<InternalException> mInitializeError = PublishSubject.create();

    public Observable<Void> getInitialized() {
        return mInitialized;
    }

    public Observable<InternalException> getInitializeError() {
        return mInitializeError;
    }

    private final AppModel mAppModel;
    private final AppRateModel mAppRateModel;
    private final ChickenModel mChickenModel;
    private final ChickenConnectionModel mChickenConnectionModel;
    private final ChickenTimerModel mChickenTimerModel;
    private final RemoconModel mRemoconModel;

    public InitializeModel(@NonNull AppModel appModel, @NonNull AppRateModel appRateModel
            , @NonNull ChickenModel chickenModel, @NonNull ChickenConnectionModel chickenConnectionModel
            , @NonNull ChickenTimerModel chickenTimerModel, @NonNull RemoconModel remoconModel) {
        mAppModel = appModel;
        mAppRateModel = appRateModel;
        mChickenModel = chickenModel;
        mChickenConnectionModel = chickenConnectionModel;
        mChickenTimerModel = chickenTimerModel;
        mRemoconModel = remoconModel;
    }

    /**
     * The clean-ups run in a fixed order inside one try, so if one throws, the rest are skipped
     * and no success is emitted. An InternalException is passed on as is, while any
     * RuntimeException is wrapped in a ProgramException so subscribers only ever see an
     * InternalException.
     */
    public void initialize() {
        try {
            mAppModel._cleanUp();
            mAppRateModel._cleanUp();
            mChickenModel._cleanUp();
            mChickenConnectionModel._cleanUp();
            mChickenTimerModel._cleanUp();
            mRemoconModel._cleanUp();

            // Void has no instances, so null is the only value this signal can carry.
            mInitialized.onNext(null);
        } catch (InternalException e) {
            Log.e(this.getClass().getSimpleName(), "Initialize with E: " + e);
            mInitializeError.onNext(e);
        } catch (RuntimeException e) {
            Log.e(this.getClass().getSimpleName(), "ProgramException == Initialize with E: " + e);
            mInitializeError.onNext(new ProgramException(e));
        }
    }
}
