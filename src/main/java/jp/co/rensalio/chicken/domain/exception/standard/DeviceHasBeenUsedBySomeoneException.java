/*
 * Unchecked marker exception with no message, cause or fields; only its class sets it apart when
 * InternalException is caught.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * アプリを使用中や、他端末で使用中
 */
public final class DeviceHasBeenUsedBySomeoneException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public DeviceHasBeenUsedBySomeoneException() {
        super();
    }
}
