package jp.co.rensalio.chicken.data.data_store;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;

public class ChickenFirmwareDataStore {

    private static final int EMBEDDED_VERSION_RAW = 0;

    @NonNull
    public FirmwareVersion getLatestVersion(int rawHwVer) {
        return new FirmwareVersion(EMBEDDED_VERSION_RAW);
    }

}
