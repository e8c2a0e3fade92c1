/*
 * Unchecked marker exception without message or cause; catch it by type or through
 * InternalException with the other standard exceptions.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * チキンにタイマーの空きがない例外
 */
public final class NoTimerVacancyOnChickenException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public NoTimerVacancyOnChickenException() {
        super();
    }
}
