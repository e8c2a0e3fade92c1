/*
 * Unchecked marker exception with no message, cause or fields; catch it by its type or through
 * InternalSharingException.
 */
package jp.co.rensalio.chicken.domain.exception.sharing;

/**
 * タイムアウト例外
 */
public final class SharingTimeoutDataException extends InternalSharingException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SharingTimeoutDataException() {
        super();
    }
}
