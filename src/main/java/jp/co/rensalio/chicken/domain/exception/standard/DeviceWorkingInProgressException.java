/*
 * Unchecked marker exception with no message, cause or fields; catch it by type or through
 * InternalException with the other standard exceptions.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * デバイスとのBLE通信で他のタスクが実行中
 */
public final class DeviceWorkingInProgressException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public DeviceWorkingInProgressException() {
        super();
    }
}
