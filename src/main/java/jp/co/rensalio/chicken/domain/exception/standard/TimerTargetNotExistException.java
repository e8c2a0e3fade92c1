/*
 * Unchecked marker exception with no message, cause or fields; callers catch it by type or through
 * InternalException.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * タイマーの対象が存在しない例外
 */
public final class TimerTargetNotExistException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public TimerTargetNotExistException() {
        super();
    }

}
