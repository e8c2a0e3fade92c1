package jp.co.rensalio.chicken.domain.model;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.repository.ChickenFirmwareRepository;
import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;

import rx.Observable;
import rx.subjects.BehaviorSubject;

public class DfuVersionModel {

    private final ChickenFirmwareRepository mFirmwareRepo;
    private final BehaviorSubject<FirmwareVersion> mLatestVersion = BehaviorSubject.create();

    public Observable<FirmwareVersion> getLatestVersion() {
        return mLatestVersion;
    }

    public DfuVersionModel(@NonNull ChickenFirmwareRepository firmwareRepo) {
        mFirmwareRepo = firmwareRepo;
    }

    /**
     * Pushes the repository's local version for `deviceType`. Since this is a BehaviorSubject, a
     * subscriber that joins later still receives the last pushed value.
     */
    public void getLatestVersion(int deviceType) {
        mLatestVersion.onNext(mFirmwareRepo.getLocalVersion(deviceType));
    }

}
