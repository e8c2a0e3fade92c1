/*
 * Unchecked marker exception without message or cause; catch it by type or through the
 * InternalException base.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * デバイスと接続していない
 */
public final class DeviceNotConnectedException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public DeviceNotConnectedException() {
        super();
    }
}
