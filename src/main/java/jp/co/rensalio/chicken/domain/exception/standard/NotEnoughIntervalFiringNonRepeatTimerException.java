/*
 * Unchecked marker exception with no message, cause or fields; callers catch it by type or through
 * the InternalException base.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * 設定したい発動間隔が短い例外
 */
public final class NotEnoughIntervalFiringNonRepeatTimerException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public NotEnoughIntervalFiringNonRepeatTimerException() {
        super();
    }
}
