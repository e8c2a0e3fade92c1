/*
 * Unchecked exception in the standard family that can keep an optional message in a public field.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * チキンに接続する権限がない
 */
public final class DevicePermissionException extends InternalException {
    //==============================================================================================
    // variables
    //----------------------------------------------------------------------------------------------
    public String mMessage = null;

    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public DevicePermissionException(String message) {
        // The text is stored only in mMessage, so getMessage() stays null, and toString is not
        // overridden, so the text does not appear there either.
        mMessage = message;
    }
    public DevicePermissionException() {
        super();
    }
}
