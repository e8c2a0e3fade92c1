/*
 * Unchecked marker exception with no message, cause or fields; catch it by type or through
 * InternalException.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * 指定のタイマーが存在しない
 */
public final class TimerNotExistException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public TimerNotExistException() {
        super();
    }
}
