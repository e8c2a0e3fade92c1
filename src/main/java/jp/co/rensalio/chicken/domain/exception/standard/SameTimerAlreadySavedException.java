/*
 * Unchecked marker exception with no message, cause or fields; catch it by type or through
 * InternalException.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * 既に同じタイマーが存在する例外
 */
public final class SameTimerAlreadySavedException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public SameTimerAlreadySavedException() {
        super();
    }
}
