/*
 * Keeps the list of chickens offered for sharing and the UUIDs actually chosen, then asks the
 * sharing model to encrypt the chosen UUIDs into the string behind a QR code. setTargetChickens
 * replaces the offered list and seeds the selection. changeChickenSelection toggles single UUIDs
 * in that selection. generateQR runs the encryption off the caller's thread. The result arrives
 * through getGeneratedQR. Failures from the sharing model and this class's own index errors come
 * out together through getError.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.domain.entity.Chicken;
import jp.co.rensalio.chicken.domain.entity.ChickenSelect;
import jp.co.rensalio.chicken.domain.exception.sharing.InternalSharingException;
import jp.co.rensalio.chicken.domain.exception.sharing.SharingProgramException;
import jp.co.rensalio.chicken.domain.model.ChickenModel;
import jp.co.rensalio.chicken.domain.model.SharingModel;
import jp.co.rensalio.chicken.util.lib.Async;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

public class ShareSenderQRViewModel {
    private final ChickenModel mChickenModel;
    private final SharingModel mSharingModel;

    /**
     * Shown list of chickens, filled in the constructor with every chicken marked selected;
     * changeChickenSelection does not update it.
     */
    private final List<ChickenSelect> mChickenSelects = new ArrayList<>();

    /**
     * Starts with no value, so changeChickenSelection and generateQR need setTargetChickens to
     * have run first.
     */
    private final BehaviorSubject<List<String>> mSelectedChickenUuids = BehaviorSubject.create();
    private final PublishSubject<InternalSharingException> mError = PublishSubject.create();

    @NonNull
    public List<ChickenSelect> getChickenSelectsVal() {
        return mChickenSelects;
    }

    @NonNull
    public Observable<String> getGeneratedQR() {
        return mSharingModel.getGenerated();
    }

    @NonNull
    public Observable<InternalSharingException> getError() {
        return Observable.merge(mSharingModel.getGenerateError(), mError);
    }

    public ShareSenderQRViewModel(@NonNull ChickenModel chickenModel, @NonNull SharingModel sharingModel) {
        mChickenModel = chickenModel;
        mSharingModel = sharingModel;
        for (Chicken c : mChickenModel.getChickens().getValue()) {
            mChickenSelects.add(new ChickenSelect(c, true));
        }
    }

    public void changeChickenSelection(int chickenIndex) {
        if (chickenIndex >= mChickenModel.getChickens().getValue().size()) {
            mError.onNext(new SharingProgramException("Invalid ChickenIndex: " + chickenIndex));
            return;
        }
        final String selectedUuid = mChickenModel.getChickens().getValue().get(chickenIndex).getUuid();
        // Copies the current selection so a fresh list is emitted rather than the held one being
        // mutated; e.g. [a, b] toggling b emits [a], toggling c emits [a, b, c].
        final List<String> uuids = new ArrayList<>(mSelectedChickenUuids.getValue());
        if (uuids.contains(selectedUuid)) {
            uuids.remove(selectedUuid);
        } else {
            uuids.add(selectedUuid);
        }
        mSelectedChickenUuids.onNext(uuids);
    }

    public void setTargetChickens(@NonNull List<ChickenSelect> chickenSelects) {
        mChickenSelects.clear();
        mChickenSelects.addAll(chickenSelects);
        // The selection becomes exactly the UUIDs of the given list, dropping any earlier toggles.
        mSelectedChickenUuids.onNext(getUuids(chickenSelects));
    }

    public void generateQR() {
        // The selection is read inside the task, so it is the value at the time the task runs.
        Async.global(() -> {
            mSharingModel.generateEncryptedString(mSelectedChickenUuids.getValue());
        });
    }

    @NonNull
    private List<String> getUuids(@NonNull List<ChickenSelect> chickenSelects) {
        final List<String> uuids = new ArrayList<>();
        for (ChickenSelect cs : chickenSelects) {
            uuids.add(cs.getUuid());
        }
        return uuids;
    }
}
