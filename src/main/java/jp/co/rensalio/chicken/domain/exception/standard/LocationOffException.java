/*
 * Unchecked marker exception with no message, cause or fields; catch it by type or through
 * InternalException.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * Androidの位置情報設定がOFF
 */
public final class LocationOffException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public LocationOffException() {
        super();
    }
}
