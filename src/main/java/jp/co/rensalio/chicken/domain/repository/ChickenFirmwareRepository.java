/*
 * Declares a lookup of the firmware version this device holds for a given device type, returned as
 * a FirmwareVersion.
 */
package jp.co.rensalio.chicken.domain.repository;

import jp.co.rensalio.chicken.domain.value_object.FirmwareVersion;

public interface ChickenFirmwareRepository {
    /**
     * このデバイスが保持しているchickenのファームウェアバージョンを返す。
     *
     * @param deviceType 対象デバイス（chickenまたはconeytail）の種別
     * @return バージョン
     */
    FirmwareVersion getLocalVersion(int deviceType);
}
