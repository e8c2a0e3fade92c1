/*
 * Reports the local firmware version for a firmware type by returning the store's latest version
 * for that type.
 */
package jp.co.rensalio.chicken.data.repository;

import jp.co.rensalio.chicken.data.data_store.ChickenFirmwareDataStore;
import jp.co.rensalio.chicken.domain.repository.ChickenFirmwareRepository;
import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;

public class ChickenFirmwareRepositoryImpl implements ChickenFirmwareRepository {
    private final ChickenFirmwareDataStore mChickenFirmwareDataStore;


    public ChickenFirmwareRepositoryImpl(ChickenFirmwareDataStore chickenFirmwareDataStore) {
        mChickenFirmwareDataStore = chickenFirmwareDataStore;
    }

    @Override
    public FirmwareVersion getLocalVersion(int type) {
        // The type is passed to the store unchanged; the store's latest version is what counts as
        // local here.
        return mChickenFirmwareDataStore.getLatestVersion(type);
    }
}
