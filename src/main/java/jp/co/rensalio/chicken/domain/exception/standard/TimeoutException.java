/*
 * Unchecked marker exception without message or cause; catch it by type or through
 * InternalException.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * 消耗時間が設定時間を超えた
 */
public final class TimeoutException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public TimeoutException() {
        super();
    }
}
