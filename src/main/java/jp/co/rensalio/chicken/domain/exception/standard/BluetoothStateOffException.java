/*
 * Unchecked marker exception with no message, cause or fields; catch it by type or through
 * InternalException with the other standard exceptions.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * Bluetoothの状態がEnableでない例外
 */
public final class BluetoothStateOffException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public BluetoothStateOffException() {
        super();
    }
}
