/*
 * Drives the screen that creates or edits a single timer on a working copy, the editing timer, and
 * keeps an untouched origin to compare against on cancel. The constructor starts in creating mode
 * with a new timer for every known chicken. setEditingTimer switches to an existing timer. Update
 * methods mutate the copy in place and re-emit it, which re-runs validation through a
 * combineLatest subscription that also reacts to chicken-list and BLE power changes. save, delete
 * and deleteForce hand work to the timer model on Async.global and set mIsRequesting, which blocks
 * further edits. Error streams clear that flag and revalidate. clear must be called to drop the
 * subscriptions made in the constructor.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenTimer;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.exception.standard.TimerNotExistException;
import jp.co.rensalio.chicken.domain.model.BleStateModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.ChickenTimerModel;
import jp.co.rensalio.chicken.domain.model.ChickenTimerValidModel;
import jp.co.rensalio.chicken.domain.value_object.ActionType;
import jp.co.rensalio.chicken.domain.value_object.TimeReference;
import jp.co.rensalio.chicken.domain.value_object.TimerState;
import jp.co.rensalio.chicken.domain.value_object.WeekDay;
import jp.co.rensalio.chicken.util.app.MyDate;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class TimerEditViewModel {
    private final CompositeSubscription mCompositeSubscription = new CompositeSubscription();

    private final BleStateModel mBleStateModel;
    private final ChickenModel mChickenModel;
    private final ChickenTimerModel mTimerModel;
    private final ChickenTimerValidModel mTimerValidModel;

    /**
     * Emits true until setEditingTimer switches to an existing timer.
     */
    private final BehaviorSubject<Boolean> mIsCreatingMode = BehaviorSubject.create(true);
    private final BehaviorSubject<ChickenTimer> mEditingTimer;
    private final BehaviorSubject<List<String>> mSelectedChickenUuids = BehaviorSubject.create();
    /**
     * Emitted by cancel when nothing changed.
     */
    private final PublishSubject<Void> mCancelled = PublishSubject.create();
    /**
     * Emitted by cancel when the copy differs from the origin, so the screen can ask whether to
     * discard or save.
     */
    private final PublishSubject<Void> mNeedCancelOrSave = PublishSubject.create();
    private final PublishSubject<InternalException> mError = PublishSubject.create();
    /**
     * Delete failures from a non-forced delete, letting the screen offer a forced delete.
     */
    private final PublishSubject<InternalException> mDeleteConfirmError = PublishSubject.create();

    /**
     * Baseline for cancel; must be a different object from the editing timer, because updates
     * mutate that timer in place.
     */
    private ChickenTimer mOriginTimer = null;

    /**
     * True while a save or delete is in flight; edits, cancel and further save/delete calls are
     * ignored until an error resets it.
     */
    private boolean mIsRequesting = false;
    /**
     * Set by deleteForce so later delete errors go to the general error stream instead of the
     * confirm stream.
     */
    private boolean mIsForceDelete = false;

    @NonNull
    public BehaviorSubject<Boolean> isCreatingMode() {
        return mIsCreatingMode;
    }

    @NonNull
    public Observable<ChickenTimer> getTimer() {
        return mEditingTimer;
    }

    @NonNull
    public Observable<List<Chicken>> getChickens() {
        return mChickenModel.getChickens();
    }

    @NonNull
    public Observable<List<String>> getSelectedChickenUuids() {
        return mSelectedChickenUuids;
    }

    @NonNull
    public Observable<Void> getCancelled() {
        return mCancelled;
    }

    @NonNull
    public Observable<Void> getNeedCancelOrSave() {
        return mNeedCancelOrSave;
    }

    @NonNull
    public Observable<Void> getCreated() {
        return mTimerModel.getCreated()
                .map(t -> null);
    }

    @NonNull
    public Observable<Void> getSaved() {
        return mTimerModel.getUpdated()
                .map(t -> null);
    }

    @NonNull
    public Observable<Void> getDeleted() {
        return mTimerModel.getDeleted();
    }

    @NonNull
    public Observable<InternalException> getError() {
        return Observable.merge(mError, mTimerModel.getCreateError(), mTimerModel.getUpdateError());
    }

    @NonNull
    public Observable<Void> getValidOk() {
        return mTimerValidModel.getUpdatingOk();
    }

    @NonNull
    public Observable<InternalException> getValidError() {
        return mTimerValidModel.getUpdatingError();
    }

    @NonNull
    public Observable<InternalException> getDeleteConfirmError() {
        return mDeleteConfirmError;
    }

    public TimerEditViewModel(@NonNull BleStateModel bleStateModel, @NonNull ChickenModel chickenModel,
                              @NonNull ChickenTimerModel timerModel, @NonNull ChickenTimerValidModel timerValidModel) {
        mBleStateModel = bleStateModel;
        mChickenModel = chickenModel;
        mTimerModel = timerModel;
        mTimerValidModel = timerValidModel;

        // Initial selection is every chicken currently known, read from the model's current value.
        mSelectedChickenUuids.onNext(getUuids(mChickenModel.getChickens().getValue()));
        MyDate now = MyDate.fromNow();
        // genTimer is called twice so origin and copy are separate objects with the same time
        // taken from one now value.
        mOriginTimer = genTimer(mSelectedChickenUuids.getValue(), now);
        mEditingTimer = BehaviorSubject.create(genTimer(mSelectedChickenUuids.getValue(), now));

        // バリデーション付きライフサイクルイベント
        mCompositeSubscription.addAll(
                Observable.combineLatest(mEditingTimer, mChickenModel.getChickens(),
                        mBleStateModel.isBlePoweredOn().distinctUntilChanged(), (timer, chickens, isBleOn) -> timer)
                        .subscribe(mTimerValidModel::validUpdatingTimer)
                ,
                Observable.merge(mError,
                        mTimerModel.getCreateError(), mTimerModel.getUpdateError(), mTimerModel.getDeleteError())
                        .withLatestFrom(getTimer(), (e, timer) -> timer)
                        .subscribe((timer) -> {
                            // Reset here only on errors; this class does not clear it on success.
                            mIsRequesting = false; // for retry
                            // Revalidates the timer as it stands so the screen's valid/invalid
                            // state is current before a retry.
                            mTimerValidModel.validUpdatingTimer(timer);
                        })
                ,
                mTimerModel.getDeleteError().subscribe(e -> {
                    if (mIsForceDelete) {
                        mError.onNext(e);
                    } else {
                        mDeleteConfirmError.onNext(e);
                    }
                })
        );

    }

    public void clear() {
        mCompositeSubscription.clear();
    }

    @NonNull
    private List<String> getUuids(@NonNull List<Chicken> chickens) {
        final List<String> uuids = new ArrayList<>();
        for (Chicken c : chickens) {
            uuids.add(c.getUuid());
        }
        return uuids;
    }

    /**
     * Looks the UUID up in the model's current timer list; if no timer has that UUID, an error is
     * emitted and origin, copy and selection stay as they were.
     */
    public void setEditingTimer(@NonNull String timerUuid) {
        mIsCreatingMode.onNext(false);
        ChickenTimer targetTimer = null;
        for (ChickenTimer ct : mTimerModel.getTimers().getValue()) {
            if (ct.getUuid().equals(timerUuid)) {
                targetTimer = ct;
                break;
            }
        }
        if (targetTimer == null) {
            mError.onNext(new TimerNotExistException());
            return;
        }
        mIsCreatingMode.onNext(false);
        mOriginTimer = targetTimer;
        // The copy is a clone so in-place edits leave both the origin and the model's list entry
        // unchanged.
        mEditingTimer.onNext(targetTimer.cloneSelf());
        mSelectedChickenUuids.onNext(new ArrayList<>(targetTimer.getChickenUuids()));
    }

    public void cancel() {
        if (mIsRequesting) {
            return;
        }
        // Compares only the fields isSameTimer checks, so changes to other fields still count as
        // no change.
        if (isSameTimer(mEditingTimer.getValue(), mOriginTimer)) {
            mCancelled.onNext(null);
        } else {
            mNeedCancelOrSave.onNext(null);
        }
    }

    public void save() {
        if (mIsRequesting) {
            return;
        }
        mIsRequesting = true;
        // Captured before the async task so later emissions on the subject do not change what gets
        // saved.
        final ChickenTimer savingTimer = mEditingTimer.getValue();
        Async.global(() -> {
            // An empty UUID marks a timer built by genTimer that has never been stored, so it is
            // created; any other UUID is updated.
            if (savingTimer.getUuid().isEmpty()) {
                mTimerModel.create(savingTimer);
            } else {
                mTimerModel.update(savingTimer);
            }
        });
    }

    public void delete() {
        if (mIsRequesting) {
            return;
        }
        mIsRequesting = true;
        Async.global(() -> {
            // Passes false; if this fails the error goes to the confirm stream because
            // mIsForceDelete is still false.
            mTimerModel.delete(mEditingTimer.getValue().getUuid(), false);
        });
    }

    public void deleteForce() {
        // Does not check or set mIsRequesting.
        mIsForceDelete = true;
        Async.global(() -> {
            mTimerModel.delete(mEditingTimer.getValue().getUuid(), true);
        });
    }

    public void checkTimerValidation() {
        Async.global(() -> {
            mTimerValidModel.validUpdatingTimer(mEditingTimer.getValue());
        });
    }

    public void updateDate(int hour, int minute) {
        if (!mIsRequesting) {
            // Mutates the current copy and then re-emits the same instance so subscribers,
            // including validation, see the change.
            mEditingTimer.getValue().setHour(hour);
            mEditingTimer.getValue().setMinute(minute);
            mEditingTimer.onNext(mEditingTimer.getValue());
        }
    }

    public void updateActionType(@NonNull ActionType actionType) {
        if (!mIsRequesting) {
            mEditingTimer.getValue().setActionType(actionType);
            mEditingTimer.onNext(mEditingTimer.getValue());
        }
    }

    public void updateName(@Nullable String name) {
        if (!mIsRequesting) {
            // Null becomes an empty string, so isSameTimer can call equals on the name.
            mEditingTimer.getValue().setName(Strings.nullToEmpty(name));
            mEditingTimer.onNext(mEditingTimer.getValue());
        }
    }

    public void updateWeekDays(int weekDays) {
        if (!mIsRequesting) {
            mEditingTimer.getValue().setWeekDays(weekDays);
            mEditingTimer.onNext(mEditingTimer.getValue());
        }
    }

    public void changeChickenSelection(int chickenIndex) {
        // The index check comes before the request check, so a bad index is reported even while a
        // request is in flight.
        if (chickenIndex >= mChickenModel.getChickens().getValue().size()) {
            mError.onNext(new ProgramException("Invalid ChickenIndex: " + chickenIndex));
            return;
        }
        final String selectedUuid = mChickenModel.getChickens().getValue().get(chickenIndex).getUuid();
        if (mIsRequesting) {
            return;
        }
        // Toggles the UUID on a copy; e.g. selection [a, b] with index pointing at b becomes [a].
        final List<String> uuids = new ArrayList<>(mSelectedChickenUuids.getValue());
        if (uuids.contains(selectedUuid)) {
            uuids.remove(selectedUuid);
        } else {
            uuids.add(selectedUuid);
        }
        mSelectedChickenUuids.onNext(uuids);
        // The same new list goes to both the selection subject and the editing timer, keeping the
        // two in step.
        mEditingTimer.getValue().setChickenUuids(uuids);
        mEditingTimer.onNext(mEditingTimer.getValue());
    }

    @NonNull
    private static ChickenTimer genTimer(@NonNull List<String> chickenUuids, @NonNull MyDate date) {
        return new ChickenTimer("", ActionType.OPEN, new ArrayList<>(), new ArrayList<>(chickenUuids), new byte[0], "",
                WeekDay.NONE.getRawValue(), date.hour, date.minute, 0, TimeReference.ABSOLUTE,
                new Date(MyDate.getDistantFutureMillis()), TimerState.ACTIVE);
    }

    /**
     * Chicken lists are compared as sets by size plus containment, so [a, b] and [b, a] count as
     * the same; action type, name, weekdays, hour and minute must also match.
     */
    private boolean isSameTimer(@NonNull ChickenTimer timerA, @NonNull ChickenTimer timerB) {
        boolean isSame = true;
        isSame &= timerA.getChickenUuids().size() == timerB.getChickenUuids().size();
        for (String uuid : timerA.getChickenUuids()) {
            if (!timerB.getChickenUuids().contains(uuid)) {
                isSame = false;
                break;
            }
        }
        isSame &= timerA.getActionType() == timerB.getActionType();
        isSame &= timerA.getName().equals(timerB.getName());
        isSame &= timerA.getWeekDays() == timerB.getWeekDays();
        isSame &= timerA.getHour() == timerB.getHour();
        isSame &= timerA.getMinute() == timerB.getMinute();
        return isSame;
    }



}
