/*
 * Unchecked marker exception without message or cause; catch it by type or through the
 * InternalException base.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * 無効な日時
 */
public final class InvalidTimeException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public InvalidTimeException() {
        super();
    }
}
