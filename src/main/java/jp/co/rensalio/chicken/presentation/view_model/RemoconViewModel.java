/*
 * Drives the remote-control screen. It combines the chicken list, the remote model's list of
 * unselected uuids and the BLE state into observables for selection, controllability, open and
 * close activity, and the status bar. It turns user actions into remote model calls run through
 * Async.global. Selection is stored as the uuids left out, so a chicken is selected unless its
 * uuid is in that list. Open, close and stop act on the selected uuids read at the moment of the
 * call. Help prompts are raised through subjects, and their ended flags are written back to the
 * app model.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;
import android.util.Log;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenSelect;
import jp.co.rensalio.chicken.domain.exception.standard.InternalException;
import jp.co.rensalio.chicken.domain.exception.standard.ProgramException;
import jp.co.rensalio.chicken.domain.model.AppEventModel;
import jp.co.rensalio.chicken.domain.model.AppModel;
import jp.co.rensalio.chicken.domain.model.BleStateModel;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.RemoconModel;
import jp.co.rensalio.chicken.domain.value_object.ConnectionState;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class RemoconViewModel {
    private final AppModel mAppModel;
    private final AppEventModel mAppEventModel;
    private final BleStateModel mBleStateModel;
    private final ChickenModel mChickenModel;
    private final RemoconModel mRemoconModel;
    private final CompositeSubscription mCompositeSubscription;
    /**
     * Each emission makes getShowStatusBar rebuild the status from the current chicken list and
     * BLE state.
     */
    private final PublishSubject<Void> mCheckStatus;
    private final PublishSubject<Void> mShowHighSpeedModeHelp;
    private final PublishSubject<Void> mShowSelectionHelp;
    private final PublishSubject<List<Chicken>> mShowFirmwareHelp;
    private final PublishSubject<InternalException> mError;

    // Properties for View

    /**
     * Returns chicken list can be select on remocon
     */
    public Observable<List<ChickenSelect>> getChickenSelects() {
        // combineLatest emits only after both sources have emitted once, then again on any change
        // to either.
        return Observable.combineLatest(
                mChickenModel.getChickens(),
                mRemoconModel.getUnselectedChickenUuids(),
                (chickens, unselectedUuids) -> {
                    List<ChickenSelect> selects = new ArrayList<>();
                    for (Chicken chicken : chickens) {
                        // Selected means the uuid is absent from the unselected list; chickens A
                        // and B with unselected [B] give A selected and B not.
                        selects.add(new ChickenSelect(chicken, !unselectedUuids.contains(chicken.getUuid())));
                    }
                    return selects;
                }
        );
    }

    /**
     * Whether the chickens can operate
     */
    public Observable<Boolean> isChickenControllable() {
        return Observable.combineLatest(getChickenSelects(), mBleStateModel.isBlePoweredOn(), (selects, isOn) -> {
            long selectedCount = Stream.of(selects).filter(ChickenSelect::isSelected).count();

            // True only if at least one chicken is selected, BLE is on and every selected chicken
            // is CONNECTED. Two selected chickens with one disconnected give false, and so does an
            // empty list.
            return selectedCount != 0 && isOn && Stream.of(selects).filter(ChickenSelect::isSelected).filter(it -> it.getState() != ConnectionState.CONNECTED).count() == 0;
        });
    }

    public Observable<Boolean> isOpening() {
        return Observable.combineLatest(
                mRemoconModel.getOpeningChickens(),
                mRemoconModel.getUnselectedChickenUuids(),
                (chickens, unselectedUuids) -> {
                    // Opening chickens that the user has unselected are ignored; one selected
                    // chicken in the opening list is enough to return true.
                    for (Chicken chicken : chickens) {
                        if (!unselectedUuids.contains(chicken.getUuid())) {
                            return true;
                        }
                    }
                    return false;
                }
        ).distinctUntilChanged();
    }

    public Observable<Boolean> isClosing() {
        // Mirrors isOpening, using the closing chickens instead.
        return Observable.combineLatest(
                mRemoconModel.getClosingChickens(),
                mRemoconModel.getUnselectedChickenUuids(),
                (chickens, unselectedUuids) -> {
                    for (Chicken chicken : chickens) {
                        if (!unselectedUuids.contains(chicken.getUuid())) {
                            return true;
                        }
                    }
                    return false;
                }
        ).distinctUntilChanged();
    }
    
    public Observable<Boolean> isHighSpeedMode() {
        return mRemoconModel.isRemoconHighSpeedMode();
    }

    public Observable<StatusForBar> getShowStatusBar() {
        // The combined branch emits on list changes or on BLE changes, with repeated BLE values
        // removed. The mCheckStatus branch reads the latest values directly and re-emits them on
        // demand, even when nothing changed.
        return Observable.merge(
                Observable.combineLatest(
                        mChickenModel.getChickens(),
                        mBleStateModel.isBlePoweredOn().distinctUntilChanged(),
                        StatusForBar::new
                ),
                mCheckStatus.map(v -> new StatusForBar(
                        mChickenModel.getChickens().getValue(),
                        mBleStateModel.isBlePoweredOn().getValue())
                )
        );
    }

    public Observable<Void> getShowHighSpeedModeHelp() {
        return mShowHighSpeedModeHelp;
    }

    public Observable<Void> getShowSelectionHelp() {
        return mShowSelectionHelp;
    }

    public Observable<List<Chicken>> getShowFirmwareHelp() {
        return mShowFirmwareHelp;
    }

    public Observable<InternalException> getError() {
        // Merges this class's own errors, such as a bad icon index, with the remote model's
        // errors.
        return Observable.merge(mError, mRemoconModel.getError());
    }

    public RemoconViewModel(@NonNull AppModel appModel,
                            @NonNull AppEventModel appEventModel,
                            @NonNull BleStateModel bleStateModel,
                            @NonNull ChickenModel chickenModel,
                            @NonNull RemoconModel remoconModel) {
        mCompositeSubscription = new CompositeSubscription();
        mCheckStatus = PublishSubject.create();
        mShowHighSpeedModeHelp = PublishSubject.create();
        mShowSelectionHelp = PublishSubject.create();
        mShowFirmwareHelp = PublishSubject.create();
        mError = PublishSubject.create();
        mAppModel = appModel;
        mAppEventModel = appEventModel;
        mBleStateModel = bleStateModel;
        mChickenModel = chickenModel;
        mRemoconModel = remoconModel;

        // Becoming active and each change in whether location must be on both force a status bar
        // refresh through checkStatus; clear stops both.
        mCompositeSubscription.addAll(
                mAppEventModel.getAppDidBecomeActive().subscribe(v -> checkStatus()),
                mBleStateModel.isLocationOnNeeded().distinctUntilChanged().subscribe(v -> checkStatus())
        );
    }

    public void clear() {
        mCompositeSubscription.clear();
    }

    // MARK - actions

    public void checkHelp() {
        List<Chicken> chickens = mChickenModel.getChickens().getValue();

        // With no chickens, no help is shown.
        if (chickens.isEmpty()) {
            return;
        }

        // The selection help takes priority: with two or more chickens and that help not ended,
        // the firmware help is skipped on this call.
        if (chickens.size() >= 2 && !mAppModel.isRemoconSelectionHelpEnded().getValue()) {
            mShowSelectionHelp.onNext(null);
        }
        else {
            // Collects connected chickens that have an update; three chickens with one connected
            // and updatable give a list of one.
            List<Chicken> chickenList = Stream.of(chickens)
                    .filter(x -> x.getState() == ConnectionState.CONNECTED && x.hasUpdate())
                    .collect(Collectors.toList());
            // Shown only when such chickens exist and the app model's flag currently allows it.
            if (chickenList.size() > 0 && mAppModel.isAbleToShowFirmwareUpdatingHelp().getValue()) {
                mShowFirmwareHelp.onNext(chickenList);
            }
        }
    }

    public void checkStatus() {
        mCheckStatus.onNext(null);
    }

    public void endHighSpeedModeHelp() {
        Async.global(() -> mAppModel.setRemoconHighSpeedHelpEnded(true));
    }

    public void endSelectionHelp() {
        Async.global(() -> mAppModel.setRemoconSelectionHelpEnded(true));
    }

    public void requestFirmwareHelpLater() {
        Async.global(mAppModel::requestFirmwareUpdatingHelpLater);
    }

    /**
     * Change high speed mode
     */
    public void switchHighSpeedMode(boolean isOn) {
        if (!mAppModel.isRemoconHighSpeedHelpEnded().getValue()) {
            // The help shows on every switch until endHighSpeedModeHelp sets the ended flag; the
            // mode change below runs either way.
            mShowHighSpeedModeHelp.onNext(null);
        }

        Async.global(() -> mRemoconModel.useHighSpeedMode(isOn));
    }

    /**
     * Changes the selection of the chicken at the icon index.
     */
    public void changeChickenSelection(int index) {
        Log.d(getClass().getSimpleName(), "Chicken Icon selected: " + index);
        // An index at or past the list size emits a ProgramException on getError and changes
        // nothing.
        if (index >= mChickenModel.getChickens().getValue().size()) {
            mError.onNext(new ProgramException("changeChickenSelection"));
            return;
        }
        // The uuid is read before the async call, so the change targets the chicken at that index
        // when the call was made.
        String chickenUuid = mChickenModel.getChickens().getValue().get(index).getUuid();
        Async.global(() -> mRemoconModel.changeSelection(chickenUuid));
    }

    public void open() {
        // Pick the selected chickens from the setting.
        List<String> chickenUuids = getSelectedChickenUuids();

        // The high speed flag is read at call time to choose which open method runs.
        if (mRemoconModel.isRemoconHighSpeedMode().getValue()) {
            Async.global(() -> mRemoconModel.openByHighSpeed(chickenUuids));
        }
        else {
            Async.global(() -> mRemoconModel.open(chickenUuids));
        }
    }

    public void close() {
        List<String> chickenUuids = getSelectedChickenUuids();

        // Same choice as in open, using the close methods.
        if (mRemoconModel.isRemoconHighSpeedMode().getValue()) {
            Async.global(() -> mRemoconModel.closeByHighSpeed(chickenUuids));
        }
        else {
            Async.global(() -> mRemoconModel.close(chickenUuids));
        }
    }

    public void stop() {
        // Pick the selected chickens from the setting.
        List<String> chickenUuids = getSelectedChickenUuids();

        // Stop uses a single call whatever the high speed setting is.
        Async.global(() -> mRemoconModel.stop(chickenUuids));
    }

    @NonNull
    private List<String> getSelectedChickenUuids() {
        // Unselected uuids that are no longer in the chicken list have no effect here.
        List<String> unselectedChickenUuids = mRemoconModel.getUnselectedChickenUuids().getValue();
        List<String> selectedChickenUuids = new ArrayList<>();
        // The result keeps the chicken list's order.
        for (Chicken chicken : mChickenModel.getChickens().getValue()) {
            if (!unselectedChickenUuids.contains(chicken.getUuid())) {
                selectedChickenUuids.add(chicken.getUuid());
            }
        }
        return selectedChickenUuids;
    }

    // MARK - Data Class value

    public static class StatusForBar {
        /**
         * Holds the list reference passed in by getShowStatusBar; no copy is made here.
         */
        public final List<Chicken> chickens;
        public final boolean isBleOn;

        StatusForBar(List<Chicken> chickens, boolean isBleOn) {
            this.chickens = chickens;
            this.isBleOn = isBleOn;
        }
    }
}
