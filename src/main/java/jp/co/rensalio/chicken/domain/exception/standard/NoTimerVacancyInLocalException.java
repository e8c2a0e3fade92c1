/*
 * Unchecked marker exception with no message, cause or fields; catch it by type or through the
 * InternalException base.
 */
package jp.co.rensalio.chicken.domain.exception.standard;

/**
 * ローカルにタイマーの空きがない例外
 */
public final class NoTimerVacancyInLocalException extends InternalException {
    //==============================================================================================
    // constructor
    //----------------------------------------------------------------------------------------------
    public NoTimerVacancyInLocalException() {
        super();
    }
}
