/*
 * Unchecked marker exception with no message, cause or fields; catch it by type or through
 * InternalException.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * ファームウェアデータが存在しない
 */
public final class FirmwareNotExistException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public FirmwareNotExistException() {
        super();
    }
}
