package jp.co.rensalio.chicken.data.data_store;

import android.support.annotation.NonNull;

import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;

public class ChickenFirmwareDataStore {

    // The version of the package bundled as res/raw/dfu_1_4_1_a: 1.4, packed as FirmwareVersion packs it.
    private static final int EMBEDDED_VERSION_RAW = 0x14;

    @NonNull
    public FirmwareVersion getLatestVersion(int deviceType) {
        return new FirmwareVersion(EMBEDDED_VERSION_RAW);
    }

}
