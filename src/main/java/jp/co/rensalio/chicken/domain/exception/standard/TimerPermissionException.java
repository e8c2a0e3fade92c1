/*
 * Unchecked marker exception without message or cause; catch it by type or through the
 * InternalException base.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * タイマーの権限がない
 */
public final class TimerPermissionException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public TimerPermissionException() {
        super();
    }
}
